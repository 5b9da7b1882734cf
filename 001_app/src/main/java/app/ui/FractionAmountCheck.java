/*
 * Validation run for PaymentFractionDialog: the fraction must be non-zero and strictly smaller in
 * absolute value than the original amount. With an original of -100.00, fractions 50.00 and -99.99
 * pass, while 0, 100.00 and -150.00 each raise SQLException.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

class FractionAmountCheck extends BackgroundTask {
  final PaymentsDialog parent;
  final PaymentFractionDialog dialog;

  FractionAmountCheck(PaymentFractionDialog dialog, MessageHandler base,
      PaymentsDialog parent) {
    super(base);
    this.dialog = dialog;
    this.parent = parent;
  }

  @Override
  public void perform() throws SQLException {
    BigDecimal original = dialog.originalAmount.getDecimal();
    BigDecimal fraction = dialog.fractionAmount.getDecimal();
    if (fraction.signum() == 0)
      throw new SQLException("El valor de la fracción no debe ser 0.");
    else if (fraction.abs().compareTo(original.abs()) >= 0)
      throw new SQLException(
          "El valor de la fracción debe ser inferior al del importe original, en valor absoluto.");
  }
}
