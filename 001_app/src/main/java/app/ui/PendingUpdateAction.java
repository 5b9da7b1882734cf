/*
 * Runs the COBROS_A_PENDIENTE stored procedure for the current collection's CODIGO and commits.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class PendingUpdateAction extends BackgroundTask {

	final CollectionEditor parent;

	PendingUpdateAction(CollectionEditor parent, MessageHandler outer) {
		super(outer);
		this.parent = parent;
	}

	@Override
	public void perform() throws SQLException {
		PreparedStatement s = parent.getConnection().prepareStatement("CALL COBROS_A_PENDIENTE (?)");
		try {
			s.setObject(1, parent.getRecord().getValueByName("CODIGO"));
			s.executeUpdate();
		} finally {
			s.close();
		}
		// Reached only when the update succeeds, because an exception from executeUpdate skips the
		// commit.
		parent.getConnection().commit();
	}
}
