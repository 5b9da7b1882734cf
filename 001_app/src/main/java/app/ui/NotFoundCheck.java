/*
 * A validator for the last key field of a ChildLink. It runs an ExistsProbe and, when no row is
 * found, clears dependent values unless the link is a SubTable.
 */
package app.ui;

import java.sql.SQLException;

class NotFoundCheck extends FieldVerifier {
	NotFoundCheck(ChildLink block) {
		this.block = block;
	}

	@Override
	public boolean verify(boolean closing) {
		final boolean exists[] = new boolean[1];
		try {
			new ExistsProbe(this, block.form.getOutput(), exists).execute();
		} catch (SQLException e) {
			block.form.printError(e);
			return false;
		}
		if (!exists[0]) {
			if (!(block instanceof SubTable))
				block.refreshDependents(block.notFoundMessage != null);
			// Rejects only when closing and a not-found message is set, after showing it; a probe
			// failure is printed and also rejects.
			if (closing && block.notFoundMessage != null) {
				Dialogs.showMessage(block.form.window(), "Error", "No se ha encontrado: " + block.notFoundMessage,
						"Aceptar", Dialogs.ERROR);
				return false;
			}
		}
		return true;
	}

	final ChildLink block;
}
