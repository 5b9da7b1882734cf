/*
 * Holds one record as an ordered list of named columns addressed from 1; each slot holds a plain
 * value or a Holder that reads and writes pass through. Layouts are shared: the first value read
 * or write, copy or key request interns the layout in a weak cache keyed by its CSV column list,
 * and after that addColumn is no longer allowed. Rows with the same layout can be compared,
 * ordered, hashed and diffed column by column, and rows with different layouts copy values by
 * matching column names.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.WeakHashMap;

import lib.util.Holder;
import lib.util.SimpleHolder;
import lib.util.TextUtil;
import lib.util.ValueEquality;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public final class Row
        implements Comparable {

    private String layoutKey;
    private ColumnLayout layout;
    private XArray values;
    /**
     * Weak keys: an entry lives only while some row or static field holds its key string, and the
     * static key fields below pin the two built-in layouts.
     */
    private static final WeakHashMap layoutCache = new WeakHashMap();
    private static final String codeLayoutKey;
    private static final ColumnLayout codeLayout;
    private static final String nameLayoutKey;
    private static final ColumnLayout codeNameLayout;

    // Shares one layout instance among all rows with the same columns
    private static void internLayout(Row row) {
        String s;
        // Locked so that two rows interning at once agree on one shared layout; a row that is
        // already interned is left alone.
        synchronized (layoutCache) {
            if (row.layoutKey != null) {
                return;
            }
            // Values and names are trimmed because the layout becomes fixed from here on.
            row.values.trimToSize();
            s = row.layoutKey = row.layout.getKey();
            ColumnLayout layout = (ColumnLayout) layoutCache.get(s);
            if (layout == null) {
                layoutCache.put(s, row.layout);
                row.layout.columnNames.trimToSize();
            } else {
                // On a hit the row adopts the cached layout and its exact key string, so the row
                // keeps the cache entry's key reachable.
                s = row.layoutKey = layout.getKey();
                row.layout = layout;
            }
        }
    }

    public Row() {
        layout = new ColumnLayout();
        values = new XArray();
    }

    /**
     * The copy shares the source's layout, interning it first, and takes the values that Holders
     * return rather than the Holders, so it is not bound to the source.
     */
    public Row(Row row) {
        if (row.layoutKey == null) {
            internLayout(row);
        }
        layoutKey = row.layoutKey;
        layout = row.layout;
        int i = layout.columnNames.size();
        values = new XArray(i);
        for (int j = 1; j <= i; j++) {
            values.add(row.getValue(j));
        }
    }

    /**
     * A single argument is split as a CSV list, so new Row("A,B") and new Row("A","B") give the
     * same two columns; no arguments give an empty row.
     */
    public Row(String... as) {
        this();
        if (as.length == 1) {
            String as1[] = TextUtil.splitCsv(as[0]);
            for (String s : as1) {
                addColumn(s);
            }
        } else {
            String as3[] = as;
            int k = as3.length;
            int l = 0;
            while (l < k) {
                addColumn(as3[l]);
                l++;
            }
        }
    }

    /**
     * Binds the two holders as the CODIGO and NOMBRE columns of the pre-interned layout, so
     * setValue writes into them.
     */
    public Row(Holder holder, Holder holder1) {
        this(nameLayoutKey, codeNameLayout);
        setHolder(1, holder);
        setHolder(2, holder1);
    }

    /**
     * Starts from an already interned layout with one null per column.
     */
    private Row(String s, ColumnLayout layout) {
        layoutKey = s;
        this.layout = layout;
        int i = this.layout.columnNames.size();
        values = new XArray(i);
        for (int j = 0; j < i; j++) {
            values.add(null);
        }
    }

    /**
     * Same layout, with every value null.
     */
    public Row emptyCopy() {
        if (layoutKey == null) {
            internLayout(this);
        }
        return new Row(layoutKey, layout);
    }

    @Override
    public String toString() {
        // Unwrapped values joined by a comma and a space; an empty row gives an empty string.
        StringBuilder stringbuilder = new StringBuilder();
        int i = getColumnCount();
        if (i >= 1) {
            stringbuilder.append(getValue(1));
        }
        for (int j = 2; j <= i; j++) {
            stringbuilder.append(", " + getValue(j));
        }

        return stringbuilder.toString();
    }

    public String getLayoutKey() {
        if (layoutKey == null) {
            internLayout(this);
        }
        return layoutKey;
    }

    public String formatColumns(String as[]) {
        if (layoutKey == null) {
            internLayout(this);
        }
        return TextUtil.joinExcluding(layout.columnNames, as);
    }

    /**
     * A new list of unwrapped values, not the raw slots.
     */
    public XArray getValues() {
        int i = values.size();
        XArray xarray = new XArray(i);
        for (int j = 1; j <= i; j++) {
            xarray.add(getValue(j));
        }

        return xarray;
    }

    /**
     * Only allowed before the layout is interned; a given holder becomes the column's slot, so
     * later writes go into it.
     */
    public void addColumn(String s, Holder holder) {
        assert layoutKey == null;
        layout.addColumn(s);
        values.add(holder);
    }

    public void addColumn(String s) {
        addColumn(s, (Holder) null);
    }

    public void clearValues() {
        int i = getColumnCount();
        for (int j = 1; j <= i; j++) {
            setValue(j, (Object) null);
        }

    }

    /**
     * Equal layouts copy by position. Otherwise the loop runs over the row with fewer columns,
     * matching by name and leaving unmatched columns unchanged: with this row A,B,C and the other
     * B,D, only B is copied.
     */
    public void copyFrom(Row row) {
        int i = getColumnCount();
        if (hasSameLayout(row)) {
            for (int k = 1; k <= i; k++) {
                setValue(k, row.getValue(k));
            }

        } else {
            int j = row.getColumnCount();
            if (i < j) {
                for (int l = 1; l <= i; l++) {
                    int i1 = row.getColumnIndex(getColumnName(l));
                    if (i1 >= 1) {
                        setValue(l, row.getValue(i1));
                    }
                }

            } else {
                for (int j1 = 1; j1 <= j; j1++) {
                    int k1 = getColumnIndex(row.getColumnName(j1));
                    if (k1 >= 1) {
                        setValue(k1, row.getValue(j1));
                    }
                }

            }
        }
    }

    /**
     * Each named column must exist in both rows.
     */
    public void copyColumns(Row row, String as[]) {
        String as1[] = as;
        int i = as1.length;
        for (int j = 0; j < i; j++) {
            String s = as1[j];
            setValueByName(s, row.getValueByName(s));
        }

    }

    /**
     * Result-set columns are matched by getColumnName; columns this row lacks are skipped, and
     * columns absent from the result keep their values.
     */
    public void loadFrom(ResultSet resultset)
            throws SQLException {
        ResultSetMetaData resultsetmetadata = resultset.getMetaData();
        int i = resultsetmetadata.getColumnCount();
        for (int j = 1; j <= i; j++) {
            int k = getColumnIndex(resultsetmetadata.getColumnName(j));
            if (k >= 1) {
                setValue(k, resultset.getObject(j));
            }
        }

    }

    public int getColumnCount() {
        return values.size();
    }

    public String getColumnName(int i) {
        return (String) layout.columnNames.get(i - 1);
    }

    /**
     * An unknown name gives 0, which callers treat as not present.
     */
    public int getColumnIndex(String s) {
        Integer integer = (Integer) layout.columnIndex.get(s);
        return integer != null ? ((int) (integer)) : 0;
    }

    /**
     * With assertions off, an unknown name fails when the null Integer is unboxed.
     */
    public int requireColumnIndex(String s) {
        Integer integer = (Integer) layout.columnIndex.get(s);
        assert integer != null : "No existe la columna " + s;
        return ((int) (integer));
    }

    /**
     * Tests the raw slot, so a Holder column is checked as the Holder itself.
     */
    public boolean isInstanceAt(int i, Class type) {
        return type.isInstance(values.get(i - 1));
    }

    public boolean isInstanceOf(String s, Class type) {
        return isInstanceAt(requireColumnIndex(s), type);
    }

    /**
     * A plain value is wrapped in a SimpleHolder that is stored in its slot, so later setValue
     * calls write through that holder.
     */
    public Holder holderAt(int i) {
        Object obj = values.get(i - 1);
        if (!(obj instanceof Holder)) {
            obj = new SimpleHolder(obj);
            values.set(i - 1, obj);
        }
        return (Holder) obj;
    }

    public Holder holderOf(String s) {
        return holderAt(requireColumnIndex(s));
    }

    /**
     * Replaces the slot outright, dropping any earlier holder or value, and does not intern the
     * layout.
     */
    public void setHolder(int i, Holder holder) {
        values.set(i - 1, holder);
    }

    public void setHolderOf(String s, Holder holder) {
        setHolder(requireColumnIndex(s), holder);
    }

    /**
     * Interns the layout on first use, then unwraps a Holder slot.
     */
    public Object getValue(int i) {
        if (layoutKey == null) {
            internLayout(this);
        }
        Object obj = values.get(i - 1);
        if (obj instanceof Holder) {
            obj = ((Holder) obj).get();
        }
        return obj;
    }

    public Object getValueByName(String s) {
        return getValue(requireColumnIndex(s));
    }

    public boolean isNull(int i) {
        return getValue(i) == null;
    }

    public boolean isNullByName(String s) {
        return getValueByName(s) == null;
    }

    public void setValue(int i, Object obj) {
        if (layoutKey == null) {
            internLayout(this);
        }
        // A Holder slot keeps its holder and receives the new value; otherwise the slot is
        // replaced.
        assert !(obj instanceof Holder);
        Object current = values.get(i - 1);
        if (current instanceof Holder) {
            ((Holder) current).set(obj);
        } else {
            values.set(i - 1, obj);
        }
    }

    public void setValueByName(String s, Object obj) {
        setValue(requireColumnIndex(s), obj);
    }

    /**
     * Null or an empty string gives '\0' and a one-character string gives that character; longer
     * strings throw, and values that are not strings fail the cast.
     */
    public char getChar(int i) {
        String s = (String) getValue(i);
        if (s == null) {
            return '\0';
        }
        int j = s.length();
        if (j == 0) {
            return '\0';
        }
        if (j == 1) {
            return s.charAt(0);
        } else {
            throw new AssertionError("El objeto no es un car\341cter");
        }
    }

    public char getCharByName(String s) {
        return getChar(requireColumnIndex(s));
    }

    /**
     * A null column reads as 0.
     */
    public int getInt(int i) {
        Integer integer = (Integer) getValue(i);
        return integer != null ? ((int) (integer)) : 0;
    }

    public int getIntByName(String s) {
        return getInt(requireColumnIndex(s));
    }

    public Integer getInteger(String s) {
        return (Integer) getValue(requireColumnIndex(s));
    }

    public BigDecimal getDecimal(String s) {
        return (BigDecimal) getValue(requireColumnIndex(s));
    }

    /**
     * A null column reads as false.
     */
    public boolean getBoolean(int i) {
        Boolean boolean1 = (Boolean) getValue(i);
        return boolean1 == null ? false : boolean1.booleanValue();
    }

    public boolean getBooleanByName(String s) {
        return getBoolean(requireColumnIndex(s));
    }

    public String getString(int i) {
        return (String) getValue(i);
    }

    public String getStringByName(String s) {
        return (String) getValue(requireColumnIndex(s));
    }

    public XDate getDate(String s) {
        return (XDate) getValue(requireColumnIndex(s));
    }

    /**
     * True when the cursor is open over rows of this row's layout, so the cursor's position can be
     * copied into this row.
     */
    public boolean isBoundTo(SortedCursor cursor) {
        return cursor.isOpen() && cursor.hasLayoutOf(this);
    }

    public boolean hasSameLayout(Row row) {
        return layout == row.layout || layout.columnNames.equals(row.layout.columnNames);
    }

    /**
     * Identity search over the raw slots, so it finds the exact Holder bound to a column.
     */
    public boolean containsHolder(Holder holder) {
        Object obj;
        for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
            obj = iterator.next();
            if (obj == holder) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares raw slots as a set, ignoring order and duplicates: every slot of the other row must
     * equal some slot here.
     */
    public boolean containsAllValues(Row row) {
        HashSet hashset = new HashSet(values);
        Object obj;
        for (Iterator iterator = row.values.iterator(); iterator.hasNext(); ) {
            obj = iterator.next();
            if (!hashset.contains(obj)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hash built from the unwrapped values with factor 31: for the values 1 and 2 it is
        // (31*1+1)*31+2 = 994.
        int i = 1;
        int j = values.size();
        for (int k = 1; k <= j; k++) {
            Object obj = getValue(k);
            i = 31 * i + (obj != null ? obj.hashCode() : 0);
        }

        return i;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Row)) {
            return false;
        }
        Row row = (Row) obj;
        // Layouts match by shared instance or by equal column lists; the values are then compared
        // with ValueEquality.
        if (!hasSameLayout(row)) {
            return false;
        }
        int i = values.size();
        for (int j = 1; j <= i; j++) {
            if (!ValueEquality.equalValues(getValue(j), row.getValue(j))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A null row never matches and the same row always does; both rows need every named column.
     */
    public boolean matchesColumns(Row row, String... s) {
        if (row == null) {
            return false;
        }
        if (row == this) {
            return true;
        }
        String as[] = s;
        int i = as.length;
        for (int j = 0; j < i; j++) {
            String s1 = as[j];
            if (!ValueEquality.equalValues(getValueByName(s1), row.getValueByName(s1))) {
                return false;
            }
        }

        return true;
    }

    public int compareValues(Row row) {
        if (this == row) {
            return 0;
        }
        // Compares column by column until one differs; both values in a column must have the same
        // type, or the cast throws.
        assert hasSameLayout(row);
        int i = values.size();
        int j = 0;
        // Example: (1, "b") against (1, "a") ties on the first column, then "b".compareTo("a")
        // gives 1, so this row sorts after.
        for (int k = 1; k <= i && j == 0; k++) {
            Object value = getValue(k);
            Object otherValue = row.getValue(k);
            if (value == null || otherValue == null) {
                // Nulls sort first
                j = value == null ? otherValue != null ? -1 : 0 : 1;
            } else if (value instanceof Integer) {
                j = ((Integer) value).compareTo((Integer) otherValue);
            } else if (value instanceof String) {
                j = ((String) value).compareTo((String) otherValue);
            } else if (value instanceof Boolean) {
                j = ((Boolean) value).compareTo((Boolean) otherValue);
            } else if (value instanceof BigDecimal) {
                j = ((BigDecimal) value).compareTo((BigDecimal) otherValue);
            } else if (value instanceof XDate) {
                j = ((XDate) value).compareTo((XDate) otherValue);
            } else if (value instanceof XTime) {
                j = ((XTime) value).compareTo((XTime) otherValue);
            } else {
                // Types other than Integer, String, Boolean, BigDecimal, XDate and XTime cannot be
                // ordered.
                throw new AssertionError("Comparaci\363n no definida: " + value.getClass());
            }
        }

        return j;
    }

    /**
     * Names of the columns whose values differ; empty for the same instance.
     */
    public ArrayList diffColumns(Row row) {
        if (this == row) {
            return new ArrayList();
        }
        assert hasSameLayout(row);
        int i = values.size();
        ArrayList arraylist = new ArrayList(i);
        for (int j = 1; j <= i; j++) {
            if (!ValueEquality.equalValues(getValue(j), row.getValue(j))) {
                arraylist.add(getColumnName(j));
            }
        }

        arraylist.trimToSize();
        return arraylist;
    }

    @Override
    public int compareTo(Object obj) {
        // Ordering follows compareValues, so sorted rows must share one layout.
        return compareValues((Row) obj);
    }

    static {
        // Pre-interns the one-column CODIGO layout and the two-column CODIGO, NOMBRE layout; the
        // static key fields keep them in the weak cache.
        codeLayout = new ColumnLayout();
        codeLayout.addColumn("CODIGO");
        codeLayout.columnNames.trimToSize();
        codeLayoutKey = codeLayout.getKey();
        layoutCache.put(codeLayoutKey, codeLayout);
        codeNameLayout = new ColumnLayout();
        codeNameLayout.addColumn("CODIGO");
        codeNameLayout.addColumn("NOMBRE");
        codeNameLayout.columnNames.trimToSize();
        nameLayoutKey = codeNameLayout.getKey();
        layoutCache.put(nameLayoutKey, codeNameLayout);
    }
}
