/*
 * Links a row's key fields to a stored procedure that fills in the rest of the row. The
 * constructor attaches a LookupValidator to each key CodeTextField and disables every non-key
 * component. lookup() then loads the record or clears the non-key fields. A successful load reruns
 * every other lookup in grid.rowFilters, and grid.pendingRefresh keeps that cascade from
 * recursing.
 */
package app.ui;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JComponent;

import lib.util.Holder;

class DependentLookup {

	DependentLookup(
		GridPanel grid,
		String[] keyNames,
		Row searchingRecord,
		String procedure,
		String lookupName) {
		this.grid = grid;
		keySet = new HashSet();
		keys = keyNames;
		record = searchingRecord;
		this.procedure = procedure;
		this.lookupName = lookupName;
		for (int i = 0; i < keys.length; ++i) {
			keySet.add(keys[i]);
			// Only the last key's validator is marked required, so a miss while an earlier key is
			// being entered raises no error.
			boolean isLastKey = i + 1 == keys.length;
			Holder value = record.holderOf(keys[i]);
			if (value instanceof CodeTextField) {
				CodeTextField code = (CodeTextField)value;
				code.addValidator(
					new LookupValidator(this, grid, isLastKey)
				);
			}
		}
		// Row columns are 1-based and run through getColumnCount inclusive.
		for (
			int i = 1, count = this.record.getColumnCount();
			i <= count;
			++i
			) if (!keySet.contains(this.record.getColumnName(i))) {
			Holder holder = record.holderAt(i);
			if (holder instanceof JComponent)
				((JComponent)holder).setEnabled(false);
		}
	}

	private boolean hasEmptyKey() {
		for (int i = 0; i < keys.length; ++i)
			if (record.isNullByName(keys[i]))
				return true;
		return false;
	}

	private void clearOtherFields() {
		for (int i = 1, count = record.getColumnCount(); i <= count; ++i)
			if (!keySet.contains(record.getColumnName(i)))
				record.setValue(i, (Object)null);
	}

	final boolean lookup() throws SQLException {
		// An incomplete key counts as success: it only clears the dependent fields, so partly
		// typed keys are not rejected.
		if (hasEmptyKey()) {
			clearOtherFields();
			return true;
		}
		if (FormHelper.loadRecord(grid.getConnection(), procedure, keys, record)) {
			propagate();
			return true;
		}
		else {
			clearOtherFields();
			return false;
		}
	}

	private void propagate() throws SQLException {
		// The flag stops lookups started here from propagating again, and the finally block resets
		// it even when a nested lookup throws.
		if (grid.rowFilters != null && !grid.pendingRefresh)
			try {
				grid.pendingRefresh = true;
				for (DependentLookup lookup : (ArrayList<DependentLookup>)grid.rowFilters) {
					if (lookup != this)
						lookup.lookup();
				}
			}
			finally {
				grid.pendingRefresh = false;
			}
	}

	String lookupName;

	private HashSet keySet;
	private String[] keys;
	private Row record;
	private String procedure;
	final GridPanel grid;

}
