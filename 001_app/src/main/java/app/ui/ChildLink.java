/*
 * Ties a group of key columns in a Row to a database read that fills the row's other fields.
 * pendingValues holds the snapshot of the last read. checkChanges compares values with that
 * snapshot on keys and on fields to decide whether to read again. readRows then refreshes both
 * from FormHelper.loadRecord. Key CodeTextFields get validators that call back into this link, and
 * the busy flag stops checkChanges from starting a read while one is running.
 */
package app.ui;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.Holder;
import lib.util.TextUtil;
import lib.util.UnwrappingHolder;

class ChildLink {
	/**
	 * pendingValues must exist before resolveTargets and syncValues set its holders; hasDetails
	 * chooses between sharing every holder and installing key validators.
	 */
	ChildLink(DataForm form, String specifierList, Row vector, String filter, String missingMessage, boolean hasDetails) {
		this.form = form;
		busy = false;
		columnSpec = specifierList;
		keyColumns = TextUtil.splitCsv(columnSpec);
		fieldNames = TextUtil.splitCsv(vector.formatColumns(keyColumns));
		allFieldNames = fieldNames;
		values = vector;
		this.filter = filter.trim();
		notFoundMessage = missingMessage;
		initPending();
		resolveTargets();
		bindComponents();
		if (hasDetails)
			syncValues();
		else
			bindNavigation();
	}

	/**
	 * Drops from fieldNames every field whose holder is a FallbackHolder, while allFieldNames
	 * keeps the full list. With none dropped, the snapshot is built from values; otherwise it gets
	 * the key columns, then the kept fields. For example, key k and fields a,b with b a fallback
	 * give columns k,a.
	 */
	private void initPending() {
		ArrayList selected = new ArrayList();
		for (int i = 0; i < fieldNames.length; i++) {
			String name = fieldNames[i];
			if (!values.isInstanceOf(name, FallbackHolder.class))
				selected.add(name);
		}

		if (fieldNames.length == selected.size())
			pendingValues = new Row(values);
		else {
			fieldNames = (String[]) selected.toArray(new String[selected.size()]);
			pendingValues = new Row();
			for (int i = 0; i < keyColumns.length; i++)
				pendingValues.addColumn(keyColumns[i]);

			for (int i = 0; i < fieldNames.length; i++)
				pendingValues.addColumn(fieldNames[i]);

		}
	}

	/**
	 * Columns count from 1. Each snapshot column whose holder in values is an UnwrappingHolder
	 * shares that holder. Only if every entry of allFieldNames is unwrapping are all columns
	 * shared through syncValues.
	 */
	private void resolveTargets() {
		for (int i = 1; i <= pendingValues.getColumnCount(); i++) {
			String colName = pendingValues.getColumnName(i);
			if (values.isInstanceOf(colName, UnwrappingHolder.class))
				pendingValues.setHolder(i, values.holderOf(colName));
		}

		if (allFieldNames.length > 0) {
			boolean allUnwrapping = true;
			String allFieldNames[] = ChildLink.this.allFieldNames;
			int i = 0;
			for (int j = allFieldNames.length; i < j; i++) {
				String allFn = allFieldNames[i];
				if (!values.isInstanceOf(allFn, UnwrappingHolder.class)) {
					allUnwrapping = false;
					break;
				}
			}

			if (allUnwrapping)
				syncValues();
		}
	}

	private void bindComponents() {
		// A SubTable gives a null value to holders the form does not yet track. Other links make
		// their fields read-only and disable those that are components.
		if (this instanceof SubTable) {
			for (int i = 0; i < fieldNames.length; i++) {
				String name = fieldNames[i];
				Holder holder = values.holderOf(name);
				if (!form.pendingValues.containsKey(holder))
					form.setDefaultValue(holder, ((Object) (null)));
			}

		} else {
			for (int i = 0; i < fieldNames.length; i++) {
				String name = fieldNames[i];
				Holder holder = values.holderOf(name);
				if (holder instanceof JComponent)
					form.setComponentEnabled((JComponent) holder, false);
			}

		}
	}

	/**
	 * Makes each snapshot column use the holder of the same name in values.
	 */
	private void syncValues() {
		for (int i = 1; i <= pendingValues.getColumnCount(); i++) {
			String name = pendingValues.getColumnName(i);
			pendingValues.setHolder(i, values.holderOf(name));
		}

	}

	/**
	 * Every key column must exist in values at index 1 or more, or an AssertionError is thrown.
	 * CodeTextField keys become uppercase. The one at the highest column index gets the
	 * NotFoundCheck and the rest a RefreshBinding; with keys at columns 2 and 5, column 5 gets it.
	 * Keys that are not CodeTextFields get no validator.
	 */
	private void bindNavigation() {
		int maxColumn = 0;
		CodeTextField lastComp = null;
		for (int i = 0; i < keyColumns.length; i++) {
			String name = keyColumns[i];
			int columnIndex = values.getColumnIndex(name);
			if (columnIndex < 1)
				throw new AssertionError("No existe la columna " + name);
			Holder holder = values.holderAt(columnIndex);
			if (holder instanceof CodeTextField) {
				((CodeTextField) holder).setUppercase(true);
				// Tracks the CodeTextField key with the highest column index.
				if (maxColumn < columnIndex) {
					maxColumn = columnIndex;
					lastComp = (CodeTextField) holder;
				}
			}
		}

		FieldVerifier nfl = createReadListener();
		RefreshBinding frl = new RefreshBinding(this);
		for (int i = 0; i < keyColumns.length; i++) {
			String colName = keyColumns[i];
			Holder fieldValue = values.holderOf(colName);
			if (fieldValue instanceof CodeTextField) {
				CodeTextField ref = (CodeTextField) fieldValue;
				ref.addValidator(fieldValue == lastComp ? nfl : frl);
			}
		}

	}

	private FieldVerifier createReadListener() {
		return new NotFoundCheck(this);
	}

	/**
	 * True when any key value is null; with no key columns it is false.
	 */
	private boolean hasMissingKeys() {
		for (int i = 0; i < keyColumns.length; i++) {
			String colName = keyColumns[i];
			Object colValue = values.getValueByName(colName);
			if (colValue == null)
				return true;
		}

		return false;
	}

	/**
	 * Clears this link, then every other link of the form that is not a SubTable and lacks a key.
	 */
	final void refreshDependents(boolean hasValues) {
		reloadValues(hasValues);
		ArrayList links = form.childLinks;
		for (Iterator i = links.iterator(); i.hasNext();) {
			ChildLink link = (ChildLink) i.next();
			if (link != this && !(link instanceof SubTable) && link.hasMissingKeys())
				link.reloadValues(hasValues);
		}

	}

	/**
	 * Nulls each field in values and copies values into the snapshot. When hasValues is set and
	 * all keys are present, the snapshot's keys are nulled too, so afterwards the keys differ from
	 * values while the fields still match.
	 */
	private void reloadValues(boolean hasValues) {
		for (int i = 0; i < fieldNames.length; i++) {
			String columnName = fieldNames[i];
			assert !values.isInstanceOf(columnName, DefaultFallbackHolder.class);
			values.setValueByName(columnName, ((Object) (null)));
		}

		pendingValues.copyFrom(values);
		if (hasValues && !hasMissingKeys()) {
			for (int i = 0; i < keyColumns.length; i++) {
				String colName = keyColumns[i];
				pendingValues.setValueByName(colName, ((Object) (null)));
			}

		}
	}

	/**
	 * Refreshes when a key is missing or when exactly one of the two comparisons, keys or fields,
	 * matches the snapshot.
	 */
	final void refreshIfChanged() {
		if (hasMissingKeys() || values.matchesColumns(pendingValues, keyColumns) ^ values.matchesColumns(
				pendingValues, fieldNames))
			refreshDependents(true);
	}

	/**
	 * Returns false while busy, so no nested read starts. Both comparisons are taken before any
	 * copy: if keys and fields both differ, the snapshot is resynced and the result is false.
	 * Otherwise the result is true when exactly one matches, or, with no fields, when the keys
	 * differ. New keys over unchanged fields therefore give true.
	 */
	protected boolean checkChanges() {
		boolean changed;
		if (busy)
			changed = false;
		else if (hasMissingKeys()) {
			refreshDependents(false);
			changed = false;
		} else {
			boolean sameKeyColumns = values.matchesColumns(pendingValues, keyColumns);
			boolean sameValueColumns = values.matchesColumns(pendingValues, fieldNames);
			if (!sameKeyColumns && !sameValueColumns)
				pendingValues.copyFrom(values);
			if (fieldNames.length == 0)
				changed = !sameKeyColumns;
			else
				changed = sameKeyColumns ^ sameValueColumns;
		}
		if (!changed)
			notifyDependents(false);
		return changed;
	}

	/**
	 * Reads only after checkChanges reports a change. A failed read clears dependents unless this
	 * link is a SubTable, then throws when a not-found message is set; busy is reset in finally
	 * even then.
	 */
	final void save() throws SQLException {
		if (!checkChanges())
			return;
		try {
			busy = true;
			if (!readRows()) {
				if (!(this instanceof SubTable))
					refreshDependents(notFoundMessage != null);
				if (notFoundMessage != null)
					throw new SQLException("No se ha encontrado: " + notFoundMessage);
			}
		} finally {
			busy = false;
		}
	}

	/**
	 * Unlike save, it returns the read result instead of throwing and clears dependents for a
	 * SubTable too. It calls form.saveChildLinks while busy still makes this link's checkChanges
	 * return false.
	 */
	final boolean saveIfPossible() throws SQLException {
		if (!checkChanges())
			return true;
		boolean loaded;
		try {
			busy = true;
			loaded = readRows();
			if (!loaded)
				refreshDependents(notFoundMessage != null);
			form.saveChildLinks();
		} finally {
			busy = false;
		}
		return loaded;
	}

	/**
	 * Reads into a copy; values take the result only when loadRecord returns true. The read counts
	 * as loaded, and updates the snapshot, only if values then match the copy on keys and fields.
	 */
	private boolean readRows() throws SQLException {
		Row newValues = new Row(values);
		boolean loaded = false;
		if (FormHelper.loadRecord(form.getConnection(), filter, keyColumns, newValues, orderBy, params)) {
			values.copyFrom(newValues);
			if (values.matchesColumns(newValues, keyColumns) && values.matchesColumns(newValues, fieldNames)) {
				pendingValues.copyFrom(newValues);
				loaded = true;
			}
		}
		notifyDependents(loaded);
		return loaded;
	}

	/**
	 * dependents may be null. After a load every dependent's snapshot copies its values; otherwise
	 * only dependents with editable keys are resynced.
	 */
	private void notifyDependents(boolean loaded) {
		if (dependents != null) {
			for (Iterator i = dependents.iterator(); i.hasNext();) {
				WeakReference ref = (WeakReference) i.next();
				ChildLink link = (ChildLink) ref.get();
				if (loaded || link.isKeyEditable())
					link.pendingValues.copyFrom(link.values);
			}

		}
	}

	/**
	 * True when the link has no fields or every key holder is a FallbackHolder.
	 */
	private boolean isKeyEditable() {
		if (fieldNames.length == 0)
			return true;
		for (int i = 0; i < keyColumns.length; i++) {
			String name = keyColumns[i];
			if (!(values.holderOf(name) instanceof FallbackHolder))
				return false;
		}

		return true;
	}

	protected String columnSpec;
	protected String keyColumns[];
	protected String fieldNames[];
	protected String allFieldNames[];
	protected String filter;
	protected String orderBy;
	protected String notFoundMessage;
	protected Row values;
	protected Row pendingValues;
	ArrayList dependents;
	ArrayList params;
	private volatile boolean busy;
	final DataForm form;

}
