/*
 * Grid refresh listener that recomputes the sum of the selected collections whenever the grid
 * refreshes.
 */
package app.ui;

class CollectionAssignmentTotalUpdater implements Runnable
{
   final CollectionsPanel p;
   
   CollectionAssignmentTotalUpdater(CollectionsPanel p)
   {
      this.p = p;
   }
   
   @Override
   public void run()
   {
      p.updateTotal();
   }
}
