/*
 * Field verifier that runs a DependentLookup. A miss is an error only for a required key with a
 * lookup name, and any SQLException is shown and rejects the input.
 */
package app.ui;

import java.sql.SQLException;

class LookupValidator extends FieldVerifier {

	LookupValidator(DependentLookup lookup, GridPanel grid, boolean required) {
		this.lookup = lookup;
		this.grid = grid;
		this.required = required;
	}

	@Override
	public boolean verifyInput() {
		try {
			if (!lookup.lookup() && required && lookup.lookupName != null)
				throw new SQLException("No se ha encontrado: " + lookup.lookupName);
		}
		catch (SQLException e) {
			BaseFrame.printError(lookup.grid.gridPanel, e);
			return false;
		}
		return true;
	}

	final DependentLookup lookup;
	final boolean required;
	final GridPanel grid;

}
