/*
 * Rejects a payment split whose fraction is zero, or is not smaller in absolute value than the
 * original amount, by throwing an SQLException.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

class PaymentSplitValidator extends BackgroundTask {
	final RemesaDialog owner;
	final PaymentSplitDialog dialog;

	PaymentSplitValidator(PaymentSplitDialog dialog, MessageHandler ctx, RemesaDialog owner) {
		super(ctx);
		this.dialog = dialog;
		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException {
//error if fraction is illegal
		BigDecimal o = dialog.amountField.getDecimal();
		BigDecimal f = dialog.splitAmountField.getDecimal();
		if (f.signum() == 0) {
			throw new SQLException("El valor de la fracción no debe ser 0.");
		} else if (f.abs().compareTo(o.abs()) >= 0) {
			throw new SQLException("El valor de la fracción debe ser inferior al del importe original, en valor absoluto.");
		}
	}
}
