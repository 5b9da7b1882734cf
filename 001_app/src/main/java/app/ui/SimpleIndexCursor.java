package app.ui;

import lib.util.BitArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Selecciona las filas utilizando solamente el índice primario de columnas.
 */

public final class SimpleIndexCursor extends SelectCursor {

    /*----------------------------------------------------------------------------------------------------
     | PRIVATE MEMBERS
     |--------------------------------------------------------------------------------------------------*/

    // underlying table index and tree index
    private TableWriter indexDefinition;
    /**
     * reset positions this scanner on its first entry, and release advances it.
     */
    private BatchCounter cursor;
    private KeyDefinition keySpec;

    // first advance flag
    private boolean firstAdvance;

    /*----------------------------------------------------------------------------------------------------
     | CONSTRUCTOR
     |--------------------------------------------------------------------------------------------------*/

    /**
     * Iterates over all the tree index.
     */

    public SimpleIndexCursor(WeakReference moreRows, boolean limitOne, boolean isLive, boolean cacheable,
                                                     ArrayList tables, HashMap tableMap, HashMap bitMasks,
                                                     ArrayList selectList, SelectItem searchCondition, HashMap indexGroups) {
        super(moreRows, limitOne, isLive, cacheable, tables, tableMap, bitMasks, selectList, searchCondition, indexGroups);

        // only uses the primary index
        indexDefinition = (TableWriter) tableMap.get(mainTableName);
        cursor = indexDefinition.newScanner();
        keySpec = indexDefinition.getSchema().getPrimaryIndex().getColumns();
        reset();

    }

    /*----------------------------------------------------------------------------------------------------
     | IMPLEMENTATION OF BaseCursor ABSTRACT METHODS
     |--------------------------------------------------------------------------------------------------*/

    @Override
    public void reset() {

        // restore cursor position to first row
        super.reset();

        // skip advance once
        firstAdvance = true;

        // initialize the scanner at the index's first position
        cursor.fetchCount();

    }

    @Override
    public void close() {
        // Only the first call closes the base. Afterwards isExhausted reports true.
        if (cursor != null) {
            cursor = null;
            super.close();
        }
    }

    @Override
    public boolean isExhausted() {
        return cursor == null || cursor.isExhausted();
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
        if (!cursor.hasCount()) {
            return;
        }

        // retrieve the bit mask for the main table
        BitArray bitMask = (BitArray)indexes.get(mainTableName);

        // iterate over index and table until EOF or END marker
        while (hasMoreRows()) {

            // advance to next bundle/row in the tree-index
            if (firstAdvance) {
                firstAdvance = false;
            } else {
                cursor.advance();
            }

            // stop scanning upon reaching the end of index
            if (!cursor.hasCount()) {
                return;
            }

            // open the table for the given key
            Record record = null;
            LockHandle lockHandle = null;

            try {

                // retrieve the value from index and lock it (optionally)
                int indexCount = cursor.getCount();
                record = indexDefinition.getRowInto(indexCount, bitMask);

                // if the row key has to be locked...
                if (lockRequired && record != null) {

                    // The row is locked by its primary key, built from the row and its count, then
                    // read again under the lock. If it vanished, the row is skipped and the
                    // finally block releases the lock.
                    KeyRecord keyRow = new KeyRecord(keySpec, indexCount, record);

                    // lock the row by its primary key
                    lockHandle = indexDefinition.lockRow(cacheable, keyRow);

                    // re-read the row through the locked key
                    record = indexDefinition.findRowInto(keyRow, bitMask);

                }
                if (record == null) {
                    continue;
                }

                // transfer lock ownership
                if (lockHandle != null) {
                    // The context now owns the lock. Nulling the handle keeps the finally block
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

        // Reached only when hasMoreRows ends the loop. Reaching the end of the scanner returns
        // without it.
        setChanged(false);

    }


}
