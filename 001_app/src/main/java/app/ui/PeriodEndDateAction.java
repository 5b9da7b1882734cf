/*
 * When the forecast period is 0, copies the start date into the end date; any other period leaves
 * the end date as it is.
 */
package app.ui;

class PeriodEndDateAction extends BackgroundTask {

   PeriodEndDateAction(final ForecastForm form, final MessageHandler appContext) {
      super(appContext);
      owner = form;
   }

   @Override
   public void perform() {
      if ((int)owner.periodField.get() == 0) {
         owner.endDateField.set(owner.startDateField.get());
      }
   }

   final ForecastForm owner;
}
