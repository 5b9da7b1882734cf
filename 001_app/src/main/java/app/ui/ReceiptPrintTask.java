/*
 * Background task that reruns the realization dialog's foreign-key lookups, reaching the dialog
 * through the CounterpartAccountListener that created it.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class ReceiptPrintTask extends BackgroundTask {

	final CounterpartAccountListener owner;

	ReceiptPrintTask(CounterpartAccountListener owner, PrintStream asyncErr) {
		super(asyncErr);

		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException { owner.owner.runForeignKeys(); }
}
