/*
 * Field bound to a LookupDialog: a search fills the form's data Row, then the foreign key lookups
 * rerun and a CodeTextField holder's validators run.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.Holder;

class BoundField extends BaseField {

	LookupDialog table;
	private boolean allowNull;
	final RecordFrame form;

	BoundField(RecordFrame form, String name, NavigationKeys actions, 
		SortedCursor table, Row data, LookupDialog reportTable, boolean allowNull, String filter) {
		// A null filter falls back to the dialog's own where clause.
		super(form, name, actions, true, false, true, table, reportTable.getDescription(),
			data, reportTable.getSelectedRow(),
			reportTable.getColumnValue(name), reportTable.getGridWhereClause(),
			filter == null ? reportTable.getWhereClause() : filter);
		this.form = form;
		this.table = reportTable;
		this.allowNull = allowNull;
	}

	@Override
	public void loadValue() throws SQLException {
		super.loadValue();
		// Lookups run before validation, so dependent fields are already filled when the
		// validators look at them.
		form.runChecks();
		afterLookup();
	}

	@Override
	public void runFifth() throws SQLException {
		// While the search runs, the dialog uses the group key as its where clause and then gets
		// back the clause it had; a null group key leaves the clause alone.
		String oldFilter = getGroupKey();
		String newFilter = table.getWhereClause();
		if (oldFilter != null) table.setWhereClause(oldFilter);
		table.search(getName(), getData(), allowNull);
		if (oldFilter != null) table.setWhereClause(newFilter);
		if (table.isAccepted()) {
			form.refreshAll();
			afterLookup();
		}
	}

	void afterLookup() {
		Holder holder = getData().holderOf(getName());
		if (holder instanceof CodeTextField)
			((CodeTextField)holder).runValidators(false);
	}

	@Override
	public void runSeventh() {
		Row data = getData();
		String where = table.getKeyForCriteria(data);
		form.getApp().runForm(where, data);
	}

}
