/*
 * Refresh listener for the collection browse that recomputes the selection total.
 */
package app.ui;

class TotalUpdateHandler implements Runnable
{
   final CollectionSearchPanel owner;

   TotalUpdateHandler(CollectionSearchPanel o)
   {
      this.owner = o;
   }

   @Override
   public void run()
   {
      owner.updateTotal();
   }
}
