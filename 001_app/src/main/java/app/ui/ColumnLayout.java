/*
 * Keeps one row layout: the column names in order, a map from each name to its 1-based position,
 * and a weakly cached CSV key that Row uses to share equal layouts.
 */
package app.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.TextUtil;

class ColumnLayout {

    ArrayList columnNames;
    HashMap columnIndex;
    private WeakReference cachedKey;
    private static final boolean assertionsDisabled = !Row.class.desiredAssertionStatus();

    ColumnLayout() {
        columnNames = new ArrayList();
        columnIndex = new HashMap();
    }

    final void addColumn(String s) {
        if (!assertionsDisabled && cachedKey != null) {
            throw new AssertionError();
        }
        columnNames.add(s);
        // The size is read after adding, so the first column maps to 1; a repeated name throws
        // even with assertions off.
        if (columnIndex.put(s, columnNames.size()) != null) {
            throw new AssertionError("Ya existe la columna " + s);
        } else {
            return;
        }
    }

    final String getKey() {
        String s = cachedKey != null ? (String) cachedKey.get() : null;
        if (s == null) {
            s = TextUtil.joinCsv(columnNames);
            cachedKey = new WeakReference(s);
        }
        return s;
    }
}
