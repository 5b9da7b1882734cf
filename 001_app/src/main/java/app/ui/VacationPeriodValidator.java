/*
 * Checks a vacation period given by four integer fields: an all-empty period is accepted, a partly
 * filled one is rejected, and each start and end day is checked against its month. Failures are
 * SQLExceptions with a Spanish message, and focus is sent back to the start day before the
 * exception is rethrown.
 */
package app.ui;

import java.sql.SQLException;

class VacationPeriodValidator extends BackgroundTask {
   private IntegerField startDay;
   private IntegerField endDay;
   private IntegerField startMonth;
   private IntegerField endMonth;
   final ClientList owner;

   VacationPeriodValidator(ClientList owner, MessageHandler context, IntegerField startDay, IntegerField startMonth, IntegerField endDay, IntegerField endMonth) {
      super(context);
      this.owner = owner;
      this.startDay = startDay;
      this.startMonth = startMonth;
      this.endDay = endDay;
      this.endMonth = endMonth;
   }

   /**
    * The day must be at least 1 and no more than its month's length; February allows 28, so day 29
    * with month 2 is rejected.
    */
   private void validateDayMonth(int day, int month) throws SQLException {
      if(day < 1) {
         throw new SQLException("El día no debe ser menor que 1.");
      } else {
         switch(month) {
         case 1:
         case 3:
         case 5:
         case 7:
         case 8:
         case 10:
         case 12:
            if(day > 31) {
               throw new SQLException("El día no debe ser mayor que 31.");
            }
            break;
         case 2:
            if(day > 28) {
               throw new SQLException("El día no debe ser mayor que 28.");
            }
            break;
         case 4:
         case 6:
         case 9:
         case 11:
            if(day > 30) {
               throw new SQLException("El día no debe ser mayor que 30.");
            }
            break;
         // Any month outside 1 to 12, such as 0 or 13, is rejected here.
         default:
            throw new SQLException("El mes debe estar comprendido entre 1 y 12");
         }

      }
   }

   @Override
   public void perform() throws SQLException {
      try {
         if(this.startDay.get() == null && this.startMonth.get() == null && this.endDay.get() == null && this.endMonth.get() == null) {
            return;
         }

         // Reached only when at least one of the four fields is set, so any null here means a
         // partial period.
         if(this.startDay.get() == null || this.startMonth.get() == null || this.endDay.get() == null || this.endMonth.get() == null) {
            throw new SQLException("Para definir un periodo vacacional es necesario indicar el día y el mes del inicio y del fin.");
         }

         this.validateDayMonth(this.startDay.getValue().intValue(), this.startMonth.getValue().intValue());
         this.validateDayMonth(this.endDay.getValue().intValue(), this.endMonth.getValue().intValue());
      } catch (SQLException e) {
         // Focus is requested later, and the exception still propagates so that the caller sees
         // the failure.
         UiHelper.requestFocusLater(this.startDay);
         throw e;
      }

   }
}
