/*
 * Holder bound to the bank lookup's CUENTA column: when the lookup stores a non-null account while
 * the counterpart field is enabled, it copies the account there and reruns the dialog's lookups in
 * a background task.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.SimpleHolder;

class CounterpartAccountListener extends SimpleHolder {

	final RealizationDialog owner;

	CounterpartAccountListener(RealizationDialog owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void set(Object bankAccountId) {

		super.set(bankAccountId);

		if (bankAccountId != null && owner.counterpartField.isEnabled()) {
			try {
				if (false)
					throw (SQLException) null;
				owner.counterpartField.set(bankAccountId);
				new ReceiptPrintTask(this, owner.getOutput()).execute();
			} catch (SQLException e) { owner.logError(e); }
		}
	}
}
