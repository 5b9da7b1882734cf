/*
 * Runs a second lookup from the owner dialog's current row and folds the chosen row back into the
 * owner's search criteria. keyColumns name columns in the owner's row and pair by position with
 * columnNames, which are the columns of the row passed to the target dialog.
 */
package app.ui;

class RowLoader {

    private String keyColumns[];
    private String columnNames[];
    private Object defaults[];
    private LookupDialog target;
    private static final boolean assertionsDisabled = !LookupDialog.class.desiredAssertionStatus();
    final LookupDialog owner;

    RowLoader(LookupDialog lookupdialog, String as[], String as1[], LookupDialog lookupdialog1, Object aobj[]) {
        owner = lookupdialog;
        if (!assertionsDisabled && as.length != as1.length) {
            throw new AssertionError();
        }
        keyColumns = as;
        columnNames = as1;
        target = lookupdialog1;
        // An empty defaults array is treated as no defaults.
        if (aobj != null && aobj.length > 0) {
            defaults = aobj;
        }
    }

    final void load() {
        Row row = owner.grid.copyCurrentRow();
        if (row == null) {
            return;
        }
        Row row1 = new Row(columnNames);
        int i = 0;
        for (int j = 0; j < keyColumns.length; j++) {
            Object keyValue = row.getValueByName(keyColumns[j]);
            // A null key value falls back to the default at the same position, when there is one.
            if (keyValue == null && defaults != null && j < defaults.length) {
                keyValue = defaults[j];
            }
            row1.setValue(j + 1, keyValue);
        }
        // The target searches on the last column name; nothing changes unless the user accepts.
        target.search(columnNames[columnNames.length - 1], row1, false);
        if (!target.accepted) {
            return;
        }
        owner.lastCriteria = new Row(owner.getColumnValues(owner.grid.getCurrentFieldName()));
        row1.copyFrom(target.grid.copyCurrentRow());
        // i ends as the highest position of any key column in the new criteria, or 0 if none
        // appear: with criteria EMPRESA, SERIE, NUMERO and key SERIE it is 2, so EMPRESA comes
        // from the current row and SERIE from the chosen one.
        for (int k = 0; k < keyColumns.length; k++) {
            int i1 = owner.lastCriteria.getColumnIndex(keyColumns[k]);
            if (i < i1) {
                i = i1;
            }
        }
        // Columns before the last key column keep the values of the current row
        for (int l = i - 1; l > 0; l--) {
            owner.lastCriteria.setValue(l, row.getValueByName(owner.lastCriteria.getColumnName(l)));
        }
        for (int j1 = 0; j1 < keyColumns.length; j1++) {
            int k1 = owner.lastCriteria.getColumnIndex(keyColumns[j1]);
            if (k1 != 0) {
                owner.lastCriteria.setValue(k1, row1.getValue(j1 + 1));
            }
        }
        // Records the column and flags the owner to load with the new criteria.
        owner.searchColumn = owner.grid.getCurrentFieldName();
        owner.needsLoad = true;
    }
}
