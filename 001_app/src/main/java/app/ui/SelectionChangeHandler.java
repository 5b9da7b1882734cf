/*
 * Cursor listener for the collection browse that refreshes the realization detail fields.
 */
package app.ui;

class SelectionChangeHandler implements Runnable
{
   final CollectionSearchPanel owner;

   SelectionChangeHandler(CollectionSearchPanel o)
   {
      this.owner = o;
   }

   @Override
   public void run()
   {
      owner.loadSelectedDetails();
   }
}
