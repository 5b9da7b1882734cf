/*
 * Reacts to the Generar Asiento checkbox by calling updateEntryFields, which enables or disables
 * the concept and counterpart fields; SQL errors go to the dialog's logError.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GenerateAccountListener implements ChangeListener {

	final RealizationDialog owner;

	GenerateAccountListener(RealizationDialog owner) {
		this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent ev2) {
		try {
			if (false)
				throw (SQLException) null;
			owner.updateEntryFields();
		} catch (SQLException e) { owner.logError(e); }
	}
}
