/*
 * Holds one SET assignment: the target column's position and an expression, which apply evaluates
 * on the current row and writes into the new row.
 */
package app.ui;

import java.util.ArrayList;

class ColumnAssignment {
    ColumnAssignment(TableDef tDef, String colName, ArrayList elts) {
        colIndex  = tDef.columnIndexOf(colName);
        assignee  = new SelectItem(tDef,elts);
    }
    final void apply(Record currRec, Record newRec) {
        newRec.assignValue(colIndex,
                            assignee.evaluate(currRec));
    }
    private final int           colIndex;
    private final SelectItem assignee;
}
