package app.ui;

import java.awt.EventQueue;
import java.sql.SQLException;

import lib.util.Holder;

/**
 * Binds a field to a lookup. The first constructor looks up a single field; the second lets a
 * source field fill a target field through a second lookup. Each instance registers itself in
 * form.fieldBindings.
 */
class FieldBinding extends BaseField {

	FieldBinding(DataForm form, String fieldName, NavigationKeys grid, SortedCursor controller, Row fields, LookupDialog lookup,
			boolean lookupIsFallback, String overrideDefault) {
		// The lookup filter applies only when there is no override and the fields are not
		// form.savedRecord. With no override and savedRecord, no filter is passed.
		super(form, fieldName, grid, true, false, true, controller, lookup.getDescription(), fields, lookup.getSelectedRow(), lookup.getColumnValue(fieldName),
				lookup.getGridWhereClause(), overrideDefault == null && fields != form.original ? lookup.getWhereClause() : overrideDefault);
		this.form = form;
		this.lookup = lookup;
		strict = lookupIsFallback;
		secondLookup = null;
		required = false;
		sourceRecord = fields;
		this.fieldName = fieldName;
		form.fieldBindings.add(this);
	}

	FieldBinding(DataForm form, String sourceFieldName, String targetFieldName, NavigationKeys grid, SortedCursor controller,
			Row sourceFields, LookupDialog sourceLookup, boolean sourceLookupIsFallback, Row targetFields, LookupDialog targetLookup,
			boolean targetFieldRequired) {
		// The target filter is dropped when the target fields are form.savedRecord.
		super(form, targetFieldName, grid, true, true, true, controller, targetLookup.getDescription(), targetFields, targetLookup
				.getSelectedRow(), targetLookup.getColumnValue(targetFieldName), targetLookup.getGridWhereClause(), targetFields == form.original ? null :
				targetLookup.getWhereClause());
		this.form = form;
		lookup = sourceLookup;
		strict = sourceLookupIsFallback;
		secondLookup = targetLookup;
		required = targetFieldRequired;
		targetRecord = targetFields;
		sourceRecord = sourceFields;
		fieldName = sourceFieldName;
		this.targetFieldName = targetFieldName;
		form.fieldBindings.add(this);
	}

	@Override
	public void loadValue() throws SQLException {
		super.loadValue();
		// Compared by identity with form.emptyKey, not by equals.
		boolean emptyField = getData() == form.keyRecord;
		// Only moving over the form's own rows positions the form (also when they are the target of
		// a second lookup, as the series of a register); another table's code just takes the value.
		boolean lookupMode = form.isLookupMode() && (emptyField || sourceRecord == form.record || targetRecord == form.record);
		System.out.println("Buscando...");
		// An empty key in lookup mode leaves edit mode and restores the record from savedRecord
		// before syncing and reloading.
		if (emptyField && lookupMode) {
			form.window().getCurrentTable().setEditMode(false);
			form.record.copyFrom(form.original);
			form.saveChildLinks();
			form.reloadRecord();
		} else {
			form.saveChildLinks();
			// The form moved is made current first, as Escape back to it does: its detail grid left
			// current would keep its own query (LookupShowTask) and show the rows of the record before.
			if (lookupMode) {
				form.window().setCurrentTable(form);
				form.loadRecord();
			}
		}
		// The table load is queued on the event thread under a new WaitOverlay, which
		// DeferredLoadTask releases when it finishes.
		if (emptyField || lookupMode) {
			form.runAfterActions();
			WaitOverlay mutex = new WaitOverlay(form.getApplication());
			Runnable task = new DeferredLoadTask(this, mutex);
			EventQueue.invokeLater(task);
		} else
			afterLookup();
	}

	@Override
	public void runFifth() throws SQLException {
		// A group key replaces the lookup filter only when there is no second lookup; the original
		// filter is put back after choose returns.
		String convert = secondLookup == null ? getGroupKey() : null;
		String convertString = lookup.getWhereClause();
		if (convert != null)
			lookup.setWhereClause(convert);
		lookup.search(fieldName, sourceRecord, strict);
		if (convert != null)
			lookup.setWhereClause(convertString);
		if (lookup.isAccepted()) {
			// In lookup mode with no target record, an empty or controller-bound value ends the
			// search; otherwise rows refresh and the field mark is cleared.
			if (form.isLookupMode() && targetRecord == null && (getData() == form.keyRecord || getData().isBoundTo(
					form.controller)))
				form.reloadRecord();
			else {
				form.reloadRecord();
				afterLookup();
			}
		}
	}

	@Override
	public void runSixth() throws SQLException {
		secondLookup.search(targetFieldName, targetRecord, required);
		if (secondLookup.isAccepted()) {
			// Same rule as runFifth, applied to the target field's lookup.
			if (form.isLookupMode() && (getData() == form.keyRecord || getData().isBoundTo(form.controller)))
				form.reloadRecord();
			else {
				form.reloadRecord();
				afterLookup();
			}
		}
	}

	@Override
	public void runSeventh() {
		// The lookup's form shows the source record, unless it is the form's own window.
		String code = lookup.getKeyForCriteria(sourceRecord);
		FormWindow w = form.getApplication().getForm(code);
		if (w != form.window())
			w.query(sourceRecord);
	}

	/**
	 * Clears the mark only when the holder is a CodeTextField; other holders are left unchanged.
	 */
	void afterLookup() {
		Holder field = sourceRecord.holderOf(fieldName);
		if (field instanceof CodeTextField)
			((CodeTextField) field).setMarked(false);
	}

	final DataForm form;
	LookupDialog lookup;
	private LookupDialog secondLookup;
	private Row sourceRecord;
	Row targetRecord;
	private String fieldName;
	private String targetFieldName;
	private boolean strict;
	private boolean required;
}
