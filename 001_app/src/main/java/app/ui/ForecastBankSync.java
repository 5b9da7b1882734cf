package app.ui;

/**
 * Any bank selects Banco ("B"), and an empty bank selects Caja (null).
 */
class ForecastBankSync extends BackgroundTask {

   ForecastBankSync(final ForecastForm form, final AppContext appContext) {
      super(appContext);
      owner = form;
   }

   @Override
   public void execute() {
      owner.managementCombo.set((Object)(owner.bankField.get() == null ? null : "B"));
   }

   final ForecastForm owner;
}
