/*
 * Checks a fraction before the split and reports a failure as an SQLException carrying a message.
 * A zero fraction fails. So does any fraction whose absolute value is not below the original's.
 * With an original of -50.00, a fraction of 20.00 passes, while 50.00 or -50.00 fails.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

class FractionValidator extends BackgroundTask
{
   final CollectionExecutionWindow owner;
   final FractionDialog dialog;

   FractionValidator
      (FractionDialog d, MessageHandler h,
       CollectionExecutionWindow o)
   {
      super(h);
      this.dialog = d;
      this.owner = o;
   }

   @Override
   public void perform()
   throws SQLException
   {
      BigDecimal originalAmount = dialog.originalAmountField.getDecimal();
      BigDecimal amount = dialog.fractionField.getDecimal();
      if (amount.signum() == 0)
      {
	 throw new SQLException
	    ("El valor de la fracci\u00f3n no debe ser 0.");
      }
      if (amount.abs().compareTo(originalAmount.abs()) >= 0)
      {
	 throw new SQLException
	    ("El valor de la fracci\u00f3n debe ser inferior" +
	     " al del importe original, en valor absoluto.");
      }
   }
}
