/*
 * Refresh listener that recomputes the selected-payments total through updateTotal.
 */
package app.ui;

class SumAmountsAction implements Runnable
{
   final PaymentsPanel panel;

   SumAmountsAction (PaymentsPanel c)
   {
      panel = c;
   }

   @Override
   public void run()
   {
      panel.updateTotal();
   }
}
