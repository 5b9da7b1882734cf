package app.ui;

import lib.util.BitArray;
import lib.util.Holder;
import lib.util.ValueEquality;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Selecciona las filas utilizando un índice.
 */

public final class IndexScanCursor extends SelectCursor {

    /*----------------------------------------------------------------------------------------------------
     | PRIVATE MEMBERS
     |--------------------------------------------------------------------------------------------------*/

    // lookup keys used as scan boundaries (null when there is no such bound)
    private KeyRecord lowerKeyRow;
    /**
     * lowerKeyRow exists whenever there is an equality filter or a lower bound. upperKeyRow exists
     * only with upper bounds, so an equality-only scan checks its end through lowerKeyRow alone.
     */
    private KeyRecord upperKeyRow;

    // lower/upper boundary specifications, one per key column
    private BoundSpec[] lowerBoundSpecs;
    /**
     * Both arrays have one entry per key column, in key order. An EQUALS spec is stored on both
     * sides of its column.
     */
    private BoundSpec[] upperBoundSpecs;

    // underlying table index and tree index
    private TableWriter indexDefinition;
    private DirectedCursor cursor;
    private TableDef treeIndex;
    private KeyDefinition keySpec;
    private KeyDefinition altKeySpec;
    /**
     * True when every selected main-table column is a key column. release then builds the record
     * from the key without reading the table, unless a lock is needed.
     */
    private boolean fullKeyMatch;

    // iteration direction flags
    private boolean descending;
    /**
     * True when the first key column has no bound. A row outside the bounds then triggers a
     * re-seek instead of ending the scan, because later groups of leading values may match again.
     */
    private boolean noBoundsFilter;
    /**
     * reset already leaves the cursor on the first candidate, so the first loop in release must
     * not move past it.
     */
    private boolean skipFirstAdvance;

    // constraint hashmaps (key:'idx_column_name', value: Object)
    private HashMap equalFilters;
    private HashMap lowerBounds;
    private HashMap upperBounds;


    /*----------------------------------------------------------------------------------------------------
     | CONSTRUCTOR
     |--------------------------------------------------------------------------------------------------*/

    /**
     * Opens a cursor over the given index, bounded by the given filters.
     */

    public IndexScanCursor(WeakReference moreRows, boolean limitOne, boolean isLive, boolean cacheable,
                                                   ArrayList tables, HashMap tableMap, HashMap bitMasks,
                                                   ArrayList selectList, int index, boolean descending,
                                                   SelectItem searchCondition, HashMap equalFilters,
                                                   HashMap lowerBounds, HashMap upperBounds, HashMap indexGroups) {
        super(moreRows, limitOne, isLive, cacheable, tables, tableMap, bitMasks, selectList, searchCondition, indexGroups);

        // initialize local members
        this.equalFilters = equalFilters;
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
        this.descending = descending;

        // store references to main table and tree index
        indexDefinition = (TableWriter) tableMap.get(mainTableName);
        treeIndex = indexDefinition.getSchema();
        keySpec = treeIndex.getKey(index);
        // altKeySpec stays null when the chosen index is the primary one. release then locks
        // through keyRow directly; otherwise it locks through a primary key built from the record.
        if (keySpec != treeIndex.getPrimaryIndex().getColumns()) {
            altKeySpec = treeIndex.getPrimaryIndex().getColumns();
        }

        // initialize key rows
        if (equalFilters.size() > 0 || lowerBounds.size() > 0) {
            lowerKeyRow = new KeyRecord(keySpec);
        }
        if (upperBounds.size() > 0) {
            upperKeyRow = new KeyRecord(keySpec);
        }

        // build link objects for each column
        buildLinks();

        // detect if the selected columns are covered by the index key
        checkSummaryConsistency();

        // open cursor on given index
        cursor = indexDefinition.newCursorOn(index, descending);

        // position the cursor at its initial row
        reset();
    }

    /**
     * An equality filter on a column wins over any range bound on the same column. keySpec needs
     * at least one column, because noBoundsFilter reads entry 0.
     */
    private void buildLinks() {

        int columnCount = keySpec.columnCount();
        lowerBoundSpecs = new BoundSpec[columnCount];
        upperBoundSpecs = new BoundSpec[columnCount];

        for (int colPos = 0; colPos < columnCount; colPos++) {

            // build the lower and upper boundary links
            lowerBoundSpecs[colPos] = new BoundSpec();
            upperBoundSpecs[colPos] = new BoundSpec();

            // check for equal filter on this column
            String columnName = keySpec.columnName(colPos);
            if (equalFilters.containsKey(columnName)) {

                // configure lower bound as EQUALS condition
                lowerBoundSpecs[colPos].kind = BoundSpec.EQUALS;
                lowerBoundSpecs[colPos].value = equalFilters.get(columnName);

                // configure upper bound as EQUALS condition as well
                upperBoundSpecs[colPos].kind = lowerBoundSpecs[colPos].kind;
                upperBoundSpecs[colPos].value = lowerBoundSpecs[colPos].value;

            } else {

                // check if lower bound specified
                if (lowerBounds.containsKey(columnName)) {

                    // register a GREATER/EQ inequality
                    lowerBoundSpecs[colPos].kind = BoundSpec.GREATER_OR_EQUALS;
                    lowerBoundSpecs[colPos].value = lowerBounds.get(columnName);

                }

                // check if upper bound specified
                if (upperBounds.containsKey(columnName)) {

                    // register a LESS/EQ inequality
                    upperBoundSpecs[colPos].kind = BoundSpec.LESS_OR_EQUALS;
                    upperBoundSpecs[colPos].value = upperBounds.get(columnName);

                }

            }

        }

        // detect if there is any filter for the first column of the selected index key
        noBoundsFilter = lowerBoundSpecs[0].kind == BoundSpec.NO_BOUND && upperBoundSpecs[0].kind == BoundSpec.NO_BOUND;

    }

    /**
     * Changes the mask stored in bitMasks, so every later lookup that passes this mask reads the
     * key columns, including findRowInto in release.
     */
    private void checkSummaryConsistency() {

        // check if the selected columns are part of the index key
        ArrayList mainTableList = new ArrayList(selectItems.size());

        BitArray bitMask = (BitArray)indexes.get(mainTableName);
        for (int i = 0; i < bitMask.getBitCount(); i++) {
            if (bitMask.getBit(i)) {
                mainTableList.add(treeIndex.getColumn(i).getName());
            }
        }

        fullKeyMatch = keySpec.coversColumns(mainTableList);

        // set all key column indexes in the bit mask (ensures index-columns are read from disk)
        for (int i = 0; i < keySpec.columnCount(); i++) {
            bitMask.setBit(keySpec.columnIndex(i), true);
        }

    }

    /*----------------------------------------------------------------------------------------------------
     | IMPLEMENTATION OF BaseCursor ABSTRACT METHODS
     |--------------------------------------------------------------------------------------------------*/

    @Override
    public void reset() {

        // restore cursor position to first row
        super.reset();

        // skip the first call to moveNext
        skipFirstAdvance = true;

        // determine cursor's initial position
        KeyRecord keyCount = null;
        // keyCount keeps the first index key, when one was read, so the upper row can take its
        // leading unbounded columns from it below.
        if (lowerKeyRow == null) {

            // position cursor at its first key
            cursor.moveFirst();
            if (cursor.isPositioned()) {
                keyCount = cursor.getCurrent();
            }

        } else {

            // non-unique keys carry a row number: start from the extreme one for the direction
            if (!keySpec.isUnique()) {
                // computeSplit gives Integer.MAX_VALUE for ascending scans and 0 for descending
                // ones. The upper row uses the opposite pair through bindIndexes.
                lowerKeyRow.setRecNo(computeSplit());
            }

            // initialize the lower left boundary row
            for (int i = 0; i < lowerBoundSpecs.length; i++) {

                // process special cases for initial positioning
                Object boundValue;
                if (lowerBoundSpecs[i].kind == BoundSpec.NO_BOUND) {

                    // assign the extreme possible value for this column
                    boundValue = getUpperBoundValue(i);

                } else {

                    // use current value as initial value
                    boundValue = lowerBoundSpecs[i].value;

                }

                // Bound values may be Holder objects. They are unwrapped on each reset, so a reset
                // takes whatever the holder contains at that moment.
                if (boundValue instanceof Holder) {
                    boundValue = ((Holder)boundValue).get();
                }

                lowerKeyRow.setValue(i, boundValue);

            }

            // With the first column unbounded, the leading unbounded columns are seeded from the
            // first key in the index, so the seek starts in its first group.
            if (noBoundsFilter) {

                // get first record pointer
                cursor.moveFirst();
                if (cursor.isPositioned()) {

                    // read the first index bundle
                    keyCount = cursor.getCurrent();

                    // copy the leading unbounded columns from the first key
                    for (int i = 0; i < lowerBoundSpecs.length && lowerBoundSpecs[i].kind == BoundSpec.NO_BOUND; i++) {
                        lowerKeyRow.setValue(i, keyCount.getValue(i));
                    }

                }

            }

            // Seeks the lower row or the next key. Afterwards every unbounded column, trailing
            // ones included, holds the found key's value until syncBoundRows resets the trailing
            // ones.
            cursor.seekNeighbor(lowerKeyRow, true);
            if (cursor.isPositioned()) {

                // re-read the bundle and recover its value
                KeyRecord keyRow = cursor.getCurrent();

                // copy every unbounded column from the found key
                for (int i = 0; i < lowerBoundSpecs.length; i++) {
                    if (lowerBoundSpecs[i].kind == BoundSpec.NO_BOUND) {
                        lowerKeyRow.setValue(i, keyRow.getValue(i));
                    }
                }

            }

        }

        // initialize right and left bound indexes
        if (upperKeyRow != null) {

            // if the row key doesn't identify the row uniquely, fill out with max/min row pointer
            if (!keySpec.isUnique()) {
                upperKeyRow.setRecNo(bindIndexes());
            }

            // initialize the upper right boundary row
            for (int i = 0; i < upperBoundSpecs.length; i++) {

                // process special case for range scanning
                Object boundValue;
                if (upperBoundSpecs[i].kind == BoundSpec.NO_BOUND) {

                    // assign the extreme possible value for this column
                    boundValue = getLowerBoundValue(i);

                } else {

                    // use current value as initial value
                    boundValue = upperBoundSpecs[i].value;

                }

                if (boundValue instanceof Holder) {
                    boundValue = ((Holder)boundValue).get();
                }

                upperKeyRow.setValue(i, boundValue);

            }

            // if the first key column has no bound, copy the leading columns from the first key
            if (noBoundsFilter && keyCount != null) {

                // initialize remaining columns with their first value
                for (int i = 0; i < upperBoundSpecs.length && upperBoundSpecs[i].kind == BoundSpec.NO_BOUND; i++) {
                    upperKeyRow.setValue(i, keyCount.getValue(i));
                }

            }

        }

    }

    /**
     * Only the first call clears the cursor and closes the base. Later calls do nothing, and
     * isExhausted reports true from then on.
     */
    @Override
    public void close() {
        if (cursor != null) {
            cursor = null;
            super.close();
        }
    }

    @Override
    public boolean isExhausted() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public void release() throws IOException {

        // determine if a row-level lock has to be obtained from the index
        boolean lockRequired = limitOne && !isLive;
        if (lockRequired) {
            getContext().flushPending();
        }

        // initialize the workspace and scanner
        rewind();
        if (!cursor.isPositioned()) {
            return;
        }

        // retrieve the bit mask for the main table
        BitArray bitMask = (BitArray)indexes.get(mainTableName);
        // Set when a row fails the bounds but noBoundsFilter allows matches further on. The next
        // iteration then re-seeks from this key instead of calling moveNext.
        boolean loopAgain = false;

        // iterate over index and table until EOF or END marker
        while (hasMoreRows()) {

            // advance to next bundle/row in the tree-index
            if (skipFirstAdvance) {
                skipFirstAdvance = false;
            } else if (!loopAgain) {
                cursor.moveNext();
            }
            if (!cursor.isPositioned()) {
                return;
            }

            // current key row
            KeyRecord keyRow = cursor.getCurrent();

            // update the boundary dependent rows
            syncBoundRows(keyRow);

            if (loopAgain) {

                // reset loop flag
                loopAgain = false;
                // Stays true until keyRow is shown not to precede lowerKeyRow. It decides whether
                // a second seek on lowerKeyRow follows the first one.
                boolean invalidKeyColumns = true;

                // re-position cursor on current node, or (if not possible) on next node
                KeyRecord keySeek = new KeyRecord(keySpec);
                if (lowerKeyRow != null) {

                    // compare full key row with the lower row from G/L criteria
                    int order = compareRows(keyRow, lowerKeyRow);
                    if (order >= 0) {
                        invalidKeyColumns = false;
                    }

                    // consolidate the columns position according to the hash-table values
                    for (int i = 0; i < lowerBoundSpecs.length; i++) {

                        // skip columns without boundaries, or advance if the current key row are equals up to here
                        if (lowerBoundSpecs[i].kind == BoundSpec.NO_BOUND || order < 0) {
                            keySeek.setValue(i, lowerKeyRow.getValue(i));
                        } else {
                            keySeek.setValue(i, getLowerBoundValue(i));
                        }
                    }

                } else {

                    // check if the key row is <= upper right row
                    assert upperKeyRow != null;
                    invalidKeyColumns = false;
                    assert compareRows(keyRow, upperKeyRow) >= 0;

                    // consolidate the columns position according to the hash-table values
                    for (int i = 0; i < upperBoundSpecs.length; i++) {

                        // skip columns without boundaries
                        if (upperBoundSpecs[i].kind == BoundSpec.NO_BOUND) {
                            keySeek.setValue(i, upperKeyRow.getValue(i));
                        } else {
                            keySeek.setValue(i, getLowerBoundValue(i));
                        }

                    }

                }

                // re-position the cursor on the seek key or the immediate next one
                cursor.seekNeighbor(keySeek, true);
                if (!cursor.isPositioned()) {
                    return;
                }
                keyRow = cursor.getCurrent();
                syncBoundRows(keyRow);

                // ensure keyRow >= lowerKeyRow for G/L filters
                if (invalidKeyColumns && compareRows(keyRow, lowerKeyRow) < 0) {

                    // reposition cursor at first record not less than specified key
                    cursor.seekNeighbor(lowerKeyRow, true);
                    if (!cursor.isPositioned()) {
                        return;
                    }
                    keyRow = cursor.getCurrent();
                    syncBoundRows(keyRow);

                }

            }

            // open the table for the given key (or scan) to compare with the search condition
            Record record = null;
            LockHandle lockHandle = null;

            try {

                // if the selected columns are all in the index key, build the record from the key alone
                if (fullKeyMatch && !lockRequired) {

                    // build a minimal record and put whole key values (the searchCondition will refer only to this values)
                    record = new Record(treeIndex);
                    // Only key columns are filled and the rest of the record stays unset, which is
                    // why this path requires fullKeyMatch.
                    for (int i = 0; i < lowerBoundSpecs.length; i++) {
                        record.setValue(keySpec.columnIndex(i), keyRow.getValue(i), false);
                    }

                } else {

                    // if the row key has to be locked and there isn't a dedicated key for locking...
                    if (lockRequired && altKeySpec == null) {

                        // lock the row by its key
                        lockHandle = indexDefinition.lockRow(cacheable, keyRow);

                    }

                    // get a record from the table using the given key-row
                    record = indexDefinition.findRowInto(keyRow, bitMask);

                    // lock the row through the alternative key and re-read it
                    if (lockRequired && lockHandle == null && record != null) {
                        // For a secondary index, the row is locked by its primary key, built from
                        // the record and the key's row number, and then read again under that
                        // lock.
                        KeyRecord altKeyRow = new KeyRecord(altKeySpec, keyRow.getRecNo(), record);
                        lockHandle = indexDefinition.lockRow(cacheable, altKeyRow);
                        record = indexDefinition.findRowInto(altKeyRow, bitMask);
                    }

                }
                if (record == null) {
                    // A row that vanished is skipped. The finally block releases any lock taken
                    // for it, and the next iteration calls moveNext.
                    continue;
                }

                // evaluate the row against the EQ filter
                if (lowerKeyRow != null) {

                    // check the equality prefix of the lower bound
                    boolean anyFilter = false;
                    // Walks the key columns from the first. Leading unbounded columns were copied
                    // from keyRow by syncBoundRows, so the check lands on the equality prefix. A
                    // mismatch ends the scan, or re-seeks when noBoundsFilter is set.
                    int i = 0, j = lowerBoundSpecs.length;
                    while (i < j) {

                        // stop earlier if we already applied some filter and there is not any more
                        int bound = lowerBoundSpecs[i].kind;
                        // && binds tighter than ||, so this stops at any GREATER_OR_EQUALS column,
                        // or at an unbounded column once a bounded one was seen.
                        if (anyFilter && bound == BoundSpec.NO_BOUND || bound == BoundSpec.GREATER_OR_EQUALS) {
                            break;
                        }

                        // more filters to consider...
                        if (bound != BoundSpec.NO_BOUND) {
                            anyFilter = true;
                        }

                        // verify if the current key value matches the search criteria
                        if (valuesEqual(lowerKeyRow.getValue(i), keyRow.getValue(i))) {
                            i++;
                        } else if (noBoundsFilter) {
                            loopAgain = true;
                            break;
                        } else {
                            return;
                        }

                    }

                    // re-seek on the next iteration
                    if (loopAgain) {
                        continue;
                    }

                    // evaluate the lower bound
                    if (compareRows(keyRow, lowerKeyRow) < 0) {
                        if (noBoundsFilter) {
                            loopAgain = true;
                            continue;
                        } else {
                            return;
                        }
                    }

                }

                // if the upper boundary is defined
                if (upperKeyRow != null) {

                    // verify if the boundary doesn't include G/L filters
                    if (lowerKeyRow == null) {

                        // evaluate each part of the composite key
                        boolean anyFilter = false;
                        // Reached only without equality filters and lower bounds, since either one
                        // creates lowerKeyRow.
                        int i = 0, j = upperBoundSpecs.length;
                        while (i < j) {

                            // verify if this part is part of a range query
                            int bound = upperBoundSpecs[i].kind;
                            if (anyFilter && bound == BoundSpec.NO_BOUND || bound == BoundSpec.LESS_OR_EQUALS) {
                                break;
                            }

                            // more filters to consider
                            if (bound != BoundSpec.NO_BOUND) {
                                anyFilter = true;
                            }

                            // verify if the current key value matches the search criteria
                            if (valuesEqual(upperKeyRow.getValue(i), keyRow.getValue(i))) {
                                i++;
                            } else if (noBoundsFilter) {
                                loopAgain = true;
                                break;
                            } else {
                                return;
                            }

                        }

                        // re-seek on the next iteration
                        if (loopAgain) {
                            continue;
                        }

                    }

                    // evaluate upper bound
                    if (compareRows(keyRow, upperKeyRow) > 0) {
                        if (noBoundsFilter) {
                            loopAgain = true;
                            continue;
                        } else {
                            return;
                        }
                    }

                }

                // transfer lock ownership
                if (lockHandle != null) {
                    // The context now owns the lock. Clearing the handle keeps the finally block
                    // from releasing it.
                    getContext().pushUndo(lockHandle);
                    lockHandle = null;
                }

                // accept the current row (advance the reader to the next row)
                advanceRow(record);

            } finally {
                if (lockHandle != null) {
                    lockHandle.release();
                }
            }

        }

        // Reached only when hasMoreRows ends the loop. The early returns leave the changed flag as
        // it was.
        setChanged(false);

    }

    // like string compare, but case insensitive
    private boolean valuesEqual(Object leftValue, Object rightValue) {

        // Strings match ignoring case, so "abc" equals "ABC" in the equality prefix. Other values
        // go to ValueEquality.
        if (leftValue instanceof String && rightValue instanceof String) {
            String leftString = (String)leftValue;
            String rightString = (String)rightValue;
            return leftString.compareToIgnoreCase(rightString) == 0;
        }

        return ValueEquality.equalValues(leftValue, rightValue);

    }

    /**
     * Leading unbounded columns take the current row's values, and trailing unbounded columns go
     * back to their extreme value. Unbounded columns between bounded ones stay untouched. Example
     * with specs NO, EQ, NO, NO: column 0 is copied, columns 3 and 2 are reset, and column 1 keeps
     * its bound.
     */
    private void syncBoundRows(KeyRecord row) {

        // update the concrete column values
        if (lowerKeyRow != null) {

            // copy the leading unbounded columns from the row
            int i;
            for (i = 0; i < lowerBoundSpecs.length && lowerBoundSpecs[i].kind == BoundSpec.NO_BOUND; i++) {
                lowerKeyRow.setValue(i, row.getValue(i));
            }

            // reset the trailing unbounded columns to their extreme value
            for (int j = lowerBoundSpecs.length - 1; j > i && lowerBoundSpecs[j].kind == BoundSpec.NO_BOUND; j--) {
                lowerKeyRow.setValue(j, getUpperBoundValue(j));
            }

        }

        if (upperKeyRow != null) {

            // copy the leading unbounded columns from the row
            int i;
            for (i = 0; i < upperBoundSpecs.length && upperBoundSpecs[i].kind == BoundSpec.NO_BOUND; i++) {
                upperKeyRow.setValue(i, row.getValue(i));
            }

            // reset the trailing unbounded columns to their extreme value
            for (int j = upperBoundSpecs.length - 1; j > i && upperBoundSpecs[j].kind == BoundSpec.NO_BOUND; j--) {
                upperKeyRow.setValue(j, getLowerBoundValue(j));
            }

        }

    }

    /**
     * The sign is kept for descending scans and flipped for ascending ones. For example,
     * compareWith returning 1 gives 1 descending and -1 ascending.
     */
    private int compareRows(KeyRecord row1, KeyRecord row2) {
        int diff = row1.compareWith(row2);
        return descending ? diff: -diff;
    }

    private Object getLowerBoundValue(int i) {

        // get the column referred and determine if the ascending option is the same as cursor's direction
        IndexColumn column = keySpec.getColumn(i);
        // When scan direction and column order agree (false ^ true, or true ^ false), this returns
        // null and getUpperBoundValue returns the type's default value. When they differ, the two
        // results swap.
        if (descending ^ column.isAscending()) {
            return null;
        }

        // get the type for this column and return its first possible value
        return column.columnType().getDefaultValue();

    }

    private Object getUpperBoundValue(int i) {

        // get the column referred and determine if the ascending option is the same as cursor's direction
        IndexColumn column = keySpec.getColumn(i);
        if (descending ^ column.isAscending()) {
            return column.columnType().getDefaultValue();
        }

        return null;

    }

    // get the maximum or minimum row pointer value for the index bundle, according the cursor's direction
    private int bindIndexes() {
        return descending ? Integer.MAX_VALUE : 0;
    }

    // the start position of the index depends on the direction of the iteration flag
    private int computeSplit() {
        return descending ? 0 : Integer.MAX_VALUE;
    }


}
