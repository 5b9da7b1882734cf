package app.ui;

import java.sql.SQLException;

/**
 * A realization date typed in the dialog is copied into the due date, as the emit type change
 * does.
 */
class RealizationDateListener extends BackgroundTask {
	final RealizationDialog owner;

	RealizationDateListener(RealizationDialog owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException {
		owner.applyForeignKeys();
		owner.updateEntryFields();
	}
}
