/*
 * After the forecast bank field changes, selects Banco ("B") when a bank is set and Caja (null)
 * otherwise.
 */
package app.ui;

class ForecastBankSync extends BackgroundTask {

   ForecastBankSync(final ForecastForm form, final MessageHandler appContext) {
      super(appContext);
      owner = form;
   }

   @Override
   public void perform() {
      owner.managementCombo.set((Object)(owner.bankField.get() == null ? null : "B"));
   }

   final ForecastForm owner;
}
