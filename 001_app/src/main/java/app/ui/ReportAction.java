/*
 * Dialog task that runs the version upgrade on the owner dialog's session and model, passing null.
 */
package app.ui;

import java.sql.SQLException;

class ReportAction extends DbTaskDialog {

	ReportAction(DatabaseUpdateDialog owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	public void execute() throws SQLException {
		VersionUpgrade.update(owner.getSession(), null, owner.model);
	}

	DatabaseUpdateDialog owner;

}
