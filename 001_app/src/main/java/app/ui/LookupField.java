/*
 * Opens a lookup dialog for one CodeTextField of a row and copies the chosen criteria back. While
 * the field has focus, LookupFocusListener points the context's fifth action at this field's
 * listener.
 */
package app.ui;

import java.awt.event.ActionListener;

class LookupField {

	LookupField(
		GridPanel grid,
		String fieldName,
		Row searchingRecord,
		String lookupName,
		boolean isLookupInColumn) {
		this.grid = grid;
		name = fieldName;
		record = searchingRecord;
		catalog = grid.findTable(lookupName);
		searchAll = isLookupInColumn;
		listener = new LookupActionListener(this, grid);
		((CodeTextField)record.holderOf(name))
			.addFocusListener(
				new LookupFocusListener(this, grid)
			);
	}

	/**
	 * A rejected dialog or null criteria leaves the row untouched. Otherwise the copy is followed
	 * by the field's validators, including any LookupValidator added by DependentLookup.
	 */
	final void doSearch() {
		catalog.search(name, record, searchAll);
		if (!catalog.isAccepted())
			return;
		Row criteria = catalog.getCriteria();
		if (criteria == null)
			return;
		record.copyFrom(criteria);
		((CodeTextField)record.holderOf(name)).runValidators(true);
	}

	ActionListener listener;

	private Row record;
	private String name;
	private boolean searchAll;
	private LookupDialog catalog;
	final GridPanel grid;

}
