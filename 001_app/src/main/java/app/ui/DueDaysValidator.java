/*
 * Checks the due-days text of a PaymentMethodForm as a background task, and reports a bad list by
 * throwing an SQLException. Blank text is not checked.
 */
package app.ui;

import java.sql.SQLException;
import java.util.StringTokenizer;

class DueDaysValidator extends BackgroundTask {
   final PaymentMethodForm owner;

   DueDaysValidator(PaymentMethodForm paymentMethodForm, MessageHandler appContext) {
      super(appContext);
      this.owner = paymentMethodForm;
   }

   // The due days must be a strictly ascending, comma separated list of integers.
   @Override
   public void perform() throws SQLException {
      String text = this.owner.dueDays.getNonBlankText();
      if(text != null) {
         // previous starts at -1, so the first value must be 0 or more. For example, "0, 30, 60"
         // passes, "30, 30" fails on the second token, and "-5" fails at once.
         int previous = -1;
         // StringTokenizer returns no empty tokens, so "30,,60" is read as 30 then 60.
         StringTokenizer tokenizer = new StringTokenizer(text, ",");

         while(tokenizer.hasMoreTokens()) {
            boolean invalid = false;

            try {
               // trim lets spaces around commas through. A token that is not a number, or is
               // outside the int range, raises NumberFormatException, which becomes the same
               // error.
               int days = Integer.valueOf(tokenizer.nextToken().trim()).intValue();
               if(previous < days) {
                  previous = days;
               } else {
                  invalid = true;
               }
            } catch (NumberFormatException e) {
               invalid = true;
            }

            if(invalid) {
               throw new SQLException("Los días de vencimiento deben ser una secuencia ascendente de números separados por comas.");
            }
         }
      }

   }
}
