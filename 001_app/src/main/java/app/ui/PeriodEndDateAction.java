package app.ui;

class PeriodEndDateAction extends BackgroundTask {

   PeriodEndDateAction(final ForecastForm form, final AppContext appContext) {
      super(appContext);
      owner = form;
   }

   @Override
   public void execute() {
      // A period of 0 makes the end date equal to the start date.
      if ((int)owner.periodField.get() == 0) {
         owner.endDateField.set((Object) owner.startDateField.get());
      }
   }

   final ForecastForm owner;
}
