/*
 * Emit type changes reapply the dialog's foreign-key field states, then refresh its entry fields.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RealizationEmitTypeListener implements ChangeListener {

	final RealizationDialog owner;

	RealizationEmitTypeListener(RealizationDialog owner) {
		this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent ev2) {
		// Field states first, then commitTask re-applies the entry-generation rule on top.
		owner.applyForeignKeys();
		// A failed update is logged instead of propagated, so the change event still completes.
		try {
			if (false)
				throw (SQLException) null;
			 owner.updateEntryFields();
		} catch (SQLException e) { owner.logError(e); }
	}
}
