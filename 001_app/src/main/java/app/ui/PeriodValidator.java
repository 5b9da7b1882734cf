/*
 * Rejects a forecast period of 0 unless the periodicity is "D" (Días): Mensual with period 0 fails
 * with an SQLException, while Días with period 0 passes.
 */
package app.ui;

import java.sql.SQLException;

class PeriodValidator extends BackgroundTask {

   PeriodValidator(final ForecastForm form, final MessageHandler appContext) {
      super(appContext);
      owner = form;
   }

   @Override
   public void perform() throws SQLException {
      if ((int)owner.periodField.get() == 0 && !owner.periodicityCombo.get().equals("D")) {
         throw new SQLException("El periodo s\u00f3lo puede ser 0 cuando la periodicidad es 'd\u00edas'.");
      }
   }

   final ForecastForm owner;
}
