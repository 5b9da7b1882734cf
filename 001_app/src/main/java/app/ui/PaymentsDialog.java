/*
 * Holds the accounting parameters and the payments panel. session is set first because the panel's
 * constructor reads it.
 */
package app.ui;

public class PaymentsDialog extends DbAction
{
   AccountingParams session;
   PaymentsPanel panel;

   public PaymentsDialog (Application f, AccountingParams session)
   {
      super (f, "Realizaci\u00f3n de Pagos");
      this.session = session;
      panel = new PaymentsPanel (this);
   }
}
