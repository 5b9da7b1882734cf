/*
 * After the payment's bank field changes, selects Banco ("B") when a bank is set and Caja (null)
 * otherwise; app is only stored.
 */
package app.ui;

class PaymentBankSync extends BackgroundTask {

   PaymentBankSync(final PaymentsForm _owner, final MessageHandler appContext, final PagosFrame _app) {
      super(appContext);
      owner = _owner;
      app = _app;
   }

   @Override
   public void perform() {
      owner.managementCombo.set((Object)(owner.bankField.get() == null ? null : "B"));
   }

   final PagosFrame app;
   final PaymentsForm owner;
}
