/*
 * Table cursor listener that refreshes the realization fields for the current payment.
 */
package app.ui;

class PaymentSelectionAction implements Runnable
{
   final PaymentsPanel panel;

   PaymentSelectionAction (PaymentsPanel c)
   {
      panel = c;
   }

   @Override
   public void run()
   {
      panel.loadSelectedPayment();
   }
}
