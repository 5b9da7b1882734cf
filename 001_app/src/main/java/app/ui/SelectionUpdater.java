/*
 * Grid cursor listener that copies the newly current row into the totals panel.
 */
package app.ui;

class SelectionUpdater implements Runnable
{
   final CollectionsPanel p;
   
   SelectionUpdater(CollectionsPanel p)
   {
      this.p = p;
   }
   
   @Override
   public void run()
   {
      p.showCurrentRow();
   }
}
