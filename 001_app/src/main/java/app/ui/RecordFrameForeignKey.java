/*
 * Links the key columns of a source Row to a stored procedure that fills the remaining data
 * columns. The constructor derives the data names, drops DefaultFallbackHolder columns, adds
 * NotFoundChecker validators to CodeTextField keys and disables the data components. The changes
 * Row snapshots the last loaded state; needsLoad compares it with values, and load or execute call
 * the procedure while busy blocks re-entry.
 */
package app.ui;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;

import lib.util.DefaultFallbackHolder;
import lib.util.Holder;
import lib.util.TextUtil;

// Foreign key lookup that fills the dependent fields from the key fields.

class RecordFrameForeignKey {

	String[] keyNames;
	private String[] dataNames, loadNames;
	String procName, notFoundMessage;
	Row values, changes;
	private boolean busy;

	RecordFrameForeignKey(RecordFrame form, String foreignKeys, Row source, String procName,
		String notFoundMessage) {
		this.form = form;
		busy = false;
		keyNames = TextUtil.splitCsv(foreignKeys);
		dataNames = TextUtil.splitCsv(source.formatColumns(keyNames));
		loadNames = dataNames;
		values = source;
		this.procName = procName;
		this.notFoundMessage = notFoundMessage;
		ArrayList list = new ArrayList();
		for (String name : dataNames) {
			if (!source.isInstanceOf(name, DefaultFallbackHolder.class))
				list.add(name);
		}
		// With no fallback columns, the snapshot copies the whole source; otherwise it holds only
		// the key and remaining data columns.
		if (dataNames.length == list.size()) {
			changes = new Row(source);
		} else {
			dataNames = (String[])list.toArray(new String[list.size()]);
			loadNames = dataNames;
			changes = new Row();
			for (String name : keyNames) changes.addColumn(name);
			for (String name : dataNames) changes.addColumn(name);
		}
		for (int i = 0; i < keyNames.length; i++) {
			// Only the last key's validator may show the not-found dialog.
			boolean last = i + 1 == keyNames.length;
			Holder holder = values.holderOf(keyNames[i]);
			if (!(holder instanceof CodeTextField)) continue;
			((CodeTextField)holder).setUppercase(true);
			((CodeTextField)holder).addValidator(
				new NotFoundChecker(this, form, last));
		}
		for (int i = 0; i < dataNames.length; i++) {
			Holder holder = values.holderOf(dataNames[i]);
			if (!(holder instanceof JComponent)) continue;
			JComponent component = (JComponent)holder;
			component.setEnabled(false);
		}
	}

	private boolean hasMissingKeys() {
		for (String name : keyNames) {
			if (values.getValueByName(name) == null) return true;
		}
		return false;
	}

	private void clearValues() {
		for (String name : dataNames) {
			assert !values.isInstanceOf(name, DefaultFallbackHolder.class);
			values.setValueByName(name, null);
		}
		changes.copyFrom(values);
		// With a message and all keys present, nulling the keys in the snapshot makes the next
		// needsLoad retry: the keys then differ while the null data still matches.
		if (notFoundMessage != null && !hasMissingKeys()) {
			for (String name : keyNames)
				changes.setValueByName(name, null);
		}
	}

	private boolean needsLoad() {
		if (busy) return false;
		if (hasMissingKeys()) {
			clearValues();
			return false;
		}
		boolean keysMatch = values.matchesColumns(changes, keyNames);
		boolean dataMatches = values.matchesColumns(changes, loadNames);
		if (!keysMatch && !dataMatches) changes.copyFrom(values);
		// Loads when exactly one side changed; if both keys and data differ, the snapshot adopts
		// the current values and nothing loads.
		return keysMatch ^ dataMatches;
	}

	final void load() throws SQLException {
		if (!needsLoad()) return;
		try {
			busy = true;
			if (callProcedure()) return;
			clearValues();
			// A miss clears the data, and only with a not-found message does it fail with
			// SQLException.
			if (notFoundMessage == null) return;
			throw new SQLException("No se ha encontrado: " + notFoundMessage);
		} finally {
			busy = false;
		}
	}

	boolean execute() throws SQLException {
		boolean found = true;
		if (needsLoad()) {
			try {
				busy = true;
				if (!callProcedure()) {
					found = false;
					clearValues();
				}
				// The other keys rerun, while busy keeps this key from reloading itself and the
				// frame's checking flag stops nesting.
				RecordFrameForeignKey.this.form.runChecks();
			} finally {
				busy = false;
			}
		}
		return found;
	}

	private boolean callProcedure() throws SQLException {
		Row data = new Row(values);
		// The procedure fills a copy; the snapshot is updated only when the keys and data then
		// match the loaded row.
		if (!FormHelper.loadRecord(form.getConnection(), procName, keyNames,
			data)) return false;
		values.copyFrom(data);
		if (!values.matchesColumns(data, keyNames) ||
			!values.matchesColumns(data, dataNames))
			return false;
		changes.copyFrom(data);
		return true;
	}

	final RecordFrame form;
}
