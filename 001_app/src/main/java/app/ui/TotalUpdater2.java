package app.ui;

/**
 * Grid refresh listener that recomputes the total of the selected rows.
 */
class TotalUpdater2 implements Runnable
{
   final CollectionsPanel p;
   
   TotalUpdater2(CollectionsPanel p)
   {
      this.p = p;
   }
   
   @Override
   public void run()
   {
      p.updateTotal();
   }
}
