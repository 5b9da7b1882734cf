package app.ui;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;
import db.jdbc.SQLWorkerProcedure;
import lib.util.BitArray;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Obtiene un cursor sobre las filas retornadas por la función
 * 'next' del resultSet específicado.
 */

public final class ProcedureResultCursor extends BaseCursor {

    /*----------------------------------------------------------------------------------------------------
     | MEMBERS
     |--------------------------------------------------------------------------------------------------*/

    // procedure-specific configuration variables
    private SQLResultSetProcedure resultSet;
    /**
     * Entry i describes column i + 1, since the row type and SQLRow count columns from 1.
     */
    private ColumnType[] columnDescriptors;

    // local data conversion and buffering variables
    private boolean hasTypeMismatch;
    private boolean hasLobColumns;
    /**
     * buffer, bufferWriter and nullBitmap exist only for non-streamed cursors, and rowArrayBuffer
     * only for streamed ones.
     */
    private ByteArrayWriter buffer;
    private BinaryDataWriter bufferWriter;
    private BitArray nullBitmap;
    private SQLRow currentRow;

    // buffer usage and auto-tuning variables
    private long rowLimitHint = 0;
    /**
     * Compared against buffer.size() by shouldFetchAdaptive. It starts at 0 and is clamped to
     * 1024..16384 on the first check.
     */
    private int chunkSize = 0;
    private int rowsSent = 0;
    private ObjectQueue rowArrayBuffer;

    // state flags for streaming and fetching
    private boolean firstChunk = true;
    private boolean exhausted = false;


    /*----------------------------------------------------------------------------------------------------
     | CONSTRUCTOR
     |--------------------------------------------------------------------------------------------------*/

    public ProcedureResultCursor(boolean streamed, SQLRowType expectedType, SQLResultSetProcedure prc) {

        // initialize parent class
        super(streamed);
        this.resultSet = prc;
        SQLRowType returnedType = resultSet.getReturnRowType();

        // verify the return type is defined
        if (returnedType == null) {
            throw new DbException("No se ha definido el tipo de retorno del procedimiento almacenado " + prc);
        }
        // Reference comparison, so a distinct but equivalent row type object still counts as a
        // mismatch.
        this.hasTypeMismatch = returnedType != expectedType;

        // allocate and configure column proxies
        int columnCount = returnedType.getColumnCount();
        this.columnDescriptors = new ColumnType[columnCount];
        for (int i = 0; i < columnCount; i++) {

            // get the SQL type of the associated jdbc column
            int sqlType = returnedType.getType(i + 1);

            // create a virtual column
            columnDescriptors[i] = ColumnType.forSqlType(sqlType);

            // determine if there are any LOB columns
            if (sqlType == Types.BLOB) {
                // Only Types.BLOB sets the flag. It forces level 1, and it makes rows carry
                // chunked streams.
                hasLobColumns = true;
            }

        }

        // initialize the buffer object
        if (streamed) {
            this.rowArrayBuffer = new ObjectQueue();
        } else {
            this.nullBitmap = new BitArray(columnCount);
            this.buffer = new ByteArrayWriter();
            this.bufferWriter = new BinaryDataWriter(buffer);
        }

    }


    /*----------------------------------------------------------------------------------------------------
     | MUTATOR METHODS
     |--------------------------------------------------------------------------------------------------*/

    @Override
    public final void setLevel(int level) {

        // if the data requires large-blocks, the packet granularity has to be made in LEVEL 1
        super.setLevel(hasLobColumns ? 1 : level);

    }


    /*----------------------------------------------------------------------------------------------------
     | IMPLEMENTATION OF ABSTRACT METHODS
     |--------------------------------------------------------------------------------------------------*/

    @Override
    public void close() {
        if (resultSet != null) {
            resultSet = null;
            columnDescriptors = null;
            buffer = null;
            bufferWriter = null;
            nullBitmap = null;
        }
    }

    @Override
    public boolean isExhausted() {
        // Always false. The end of the rows travels as the exhausted flag written by step.
        return false;
    }

    /**
     * Informa si los tipo de filas especificado para el cursor difiere del definido en el procedimiento.
     *
     * @return {@code true} si el tipo en el procedimiento no es idéntico a los de las filas declarado, {@code false} si
     * ambos tipos coinciden.
     */

    public boolean needsConversion() {
        return hasTypeMismatch;
    }

    @Override
    public void serialize(DataWriter output) {

        // write the packet kind at start
        output.writeByte(7);

        // write true if the data requires large-block transference (BLOB columns)
        output.writeBoolean(hasLobColumns);

        // write the name for the virtual catalog containing the remote query
        output.writeString("PROCEDURE_SQL");

        // write the number of columns first
        output.writeShort(columnDescriptors.length);
        SQLRowType returnedType = resultSet.getReturnRowType();
        for (int i = 1; i <= columnDescriptors.length; i++) {
            output.writeString(returnedType.getName(i));
        }

        // write column kinds
        for (ColumnType metaColumn : columnDescriptors) {
            output.writeShort(metaColumn.getKind());
        }

        // write column SQL types
        output.writeByte(9);
        for (ColumnType metaColumn : columnDescriptors) {
            output.writeShort(metaColumn.getSqlType());
        }

        // write column lengths
        for (ColumnType metaColumn : columnDescriptors) {
            output.writeShort(metaColumn.getLength());
        }

    }


    /**
     * Runs at the start of each release, so rowsSent and the buffers cover only the rows fetched
     * by that call, and the timing window restarts.
     */
    private void resetState() {
        currentRow = null;
        firstChunk = true;
        exhausted = false;
        rowsSent = 0;
        if (buffer != null) {
            buffer.reset();
        }
        if (rowArrayBuffer != null) {
            rowArrayBuffer.clear();
        }
    }

    @Override
    public void step(DataReader input, DataWriter output) {

        if (isStreamed()) {

            // assert that all rows have been queued
            assert rowsSent == rowArrayBuffer.size();

            // write the packet header and the end of set flag at start
            output.writeByte(8);
            output.writeBoolean(exhausted);

            // write the queued rows
            output.writeRaw(rowArrayBuffer);

        } else if (getLevel() == 1) {

            // assert: there is at most one row on the buffer
            boolean rowBuffered = rowsSent == 1;
            assert rowBuffered || rowsSent == 0;

            // write the packet header and the end of set flag at start
            output.writeByte(8);
            output.writeBoolean(exhausted);

            // set rows-sent flag and write the row if available
            output.writeBoolean(rowBuffered);
            if (rowBuffered) {
                writeRowValues(input, output);
            }

        } else {

            // write the packet header and the end of set flag at start
            output.writeByte(8);
            output.writeBoolean(exhausted);

            // write the buffered bytes if any
            int remaining = buffer.size();
            output.writeInt(remaining);
            if (remaining > 0) {
                output.writeRange(buffer.getBuffer(), 0, remaining);
                buffer.reset();
            }

        }

    }

    private boolean shouldFetchMore() {

        // fetch a definite number of rows according to current level
        if (getLevel() > 0) {
            return rowsSent < getLevel();
        }
        else if (isStreamed()) {
            return shouldFetchTimed();
        }
        else {
            return shouldFetchAdaptive();
        }

    }


    /**
     * Determines whether to fetch rows based on time and queue state for streamed cursors.
     *
     * <p>It fetches at least one row immediately (on the first call) and then continues
     * fetching rows only if the queue is empty, or if the time elapsed since the first fetch
     * is less than 10 ms and the row queue size is less than 1024.
     *
     * <p>On the first invocation, it sets {@code firstChunk} to false and updates
     * {@code rowLimitHint} to the current time to mark the start of fetching.
     *
     * @return {@code true} if rows should be fetched; {@code false} otherwise.
     */
    private boolean shouldFetchTimed() {

        // get the current time in milliseconds
        long currentTime = System.currentTimeMillis();

        // calculate the time difference since the start of fetching
        int timeDiff = (int) (currentTime - rowLimitHint);

        // fetch at least one chunk on arrival
        if (firstChunk) {

            // update latest fetch time and return true
            firstChunk = false;
            // Later calls measure from this moment. 500 queued rows at 8 ms continue and at 12 ms
            // stop; 1024 rows stop regardless of time, and an empty queue always continues.
            rowLimitHint = currentTime;
            return true;

        }

        // continue while the queue is empty, or under 10 ms and with less than 1024 rows
        return rowArrayBuffer.isEmpty() || timeDiff < 10 && rowArrayBuffer.size() < 1024;

    }

    /**
     * Determines whether additional rows should be fetched based on adaptive timing heuristics
     * and the current buffer state.
     *
     * <p>This method is used on non-streamed cursors. It adjusts the chunk size according to
     * the time elapsed and the size of the local buffer.
     *
     * <p>On the first invocation, it updates {@code rowLimitHint} to the current time and scales
     * the chunk size by the time elapsed since the previous start of fetching. The chunk
     * size is constrained between 1024 and 16384.
     *
     * <p>For subsequent invocations, it checks if the fetch window (time elapsed) or the current
     * buffer size indicates that more rows should be fetched. If no more rows should be fetched,
     * it may adjust the chunk size downward if the buffer is smaller than the current chunk size.
     *
     * @return {@code true} if additional rows should be fetched; {@code false} otherwise.
     */
    private boolean shouldFetchAdaptive() {

        // obtain the current system time in milliseconds
        long currentTime = System.currentTimeMillis();

        // calculate the time difference since the latest fetch
        int latestDiff = (int)(currentTime - rowLimitHint);

        // initial arrival of rows
        if (firstChunk) {

            // the first chunk is being fetched now
            firstChunk = false;

            // latest window time (in milliseconds)
            rowLimitHint = currentTime;

            // constraint the window interval to minimum 100 ms
            if (latestDiff < 100) {
                // Keeps the divisor at 100 or more, so scaling multiplies chunkSize by 10 at most
                // before the clamp.
                latestDiff = 100;
            }

            // clamp the current chunk size
            if (chunkSize < 1024) {
                chunkSize = 1024;
            } else if (chunkSize > 16384) {
                chunkSize = 16384;
            }

            // scale the chunk size according to the response speed
            chunkSize = chunkSize * 1000 / latestDiff;
            // The interval runs from the previous first check, so quicker calls get bigger chunks.
            // chunkSize 4096 over 200 ms gives 20480, clamped to 16384; over 2000 ms it gives
            // 2048.
            if (chunkSize < 1024) {
                chunkSize = 1024;
            } else if (chunkSize > 16384) {
                chunkSize = 16384;
            }

            return true;

        }

        // keep loading while the buffer is empty, or within one second and under the chunk size
        int bufferSize = buffer.size();
        // && binds tighter than ||. An empty buffer always loads; otherwise loading needs both
        // under 1000 ms since the first check and less than chunkSize buffered.
        boolean loadMore = bufferSize == 0 || latestDiff < 1000 && bufferSize < chunkSize;

        // if loading stops while the chunk size is larger than the buffer
        if (!loadMore && chunkSize > bufferSize) {

            // decrease chunk size according current buffer size
            chunkSize = bufferSize;
            // Example: with chunkSize 8192, loading stopped at 3000 gives 3000, and stopping at
            // 500 gives 1024 after the clamp.
            if (chunkSize < 1024) {
                chunkSize = 1024;
            } else if (chunkSize > 16384) {
                chunkSize = 16384;
            }

        }

        return loadMore;

    }

    @Override
    public void release() {

        // if there is not any more rows to fetch, stop it
        if (exhausted) {
            return;
        }

        try {

            // reset stream-dependent working variables
            resetState();

            // fetch rows while the current policy allows it
            while (shouldFetchMore()) {

                // get current row from the concrete procedure type
                currentRow = resultSet instanceof SQLWorkerProcedure ?
                    ((SQLWorkerProcedure)resultSet).nextWorker() :
                    resultSet.next();

                // stop if we ran out of records
                if (currentRow == null) {
                    // Rows already fetched in this call stay buffered, and step sends them
                    // together with the end flag.
                    exhausted = true;
                    return;
                }

                // assert procedure type and the actual row type match before send
                if (currentRow.getType() != resultSet.getReturnRowType()) {
                    throw new SQLException("El tipo de la fila devuelta por la función 'next' debe ser el definido como 'ReturnRowType'");
                }

                // append the current row to writable locations
                if (isStreamed()) {

                    // read from array-based sources
                    copyRowToBuffer();

                } else if (getLevel() != 1) {

                    // if the output is a byte-array append the byte sequence
                    writeRowValues(null, bufferWriter);

                }

                // register sent row as transferred
                rowsSent++;

            }

        } catch (AssertionError ae) {
            throw new DbException(ae);
        } catch (Exception ex) {
            throw new DbException(ex);
        }

    }


    /*----------------------------------------------------------------------------------------------------
     | PRIVATE HELPER METHODS
     |--------------------------------------------------------------------------------------------------*/

    private void copyRowToBuffer() {

        // read a buffered array or create a new one with length obtained from ColumnType array
        Object[] rowContent = (Object[])rowArrayBuffer.takeLast();
        if (rowContent == null) {
            rowContent = new Object[columnDescriptors.length];
        } else {
            assert rowContent.length == columnDescriptors.length;
        }

        // copy current row content
        currentRow.copyTo(rowContent);

        // wrap BLOB values so they can be transferred in chunks
        if (hasLobColumns) {
            for (int i = 0; i < columnDescriptors.length; i++) {
                if (columnDescriptors[i].getSqlType() == Types.BLOB && rowContent[i] != null) {
                    rowContent[i] = new ChunkedStream((InputStream) rowContent[i]);
                }
            }
        }

        // buffer the row
        rowArrayBuffer.add(rowContent);

    }


    /**
     * Layout: a bitmap with a set bit for each non-null column, then the non-null values in column
     * order, then the content of each BLOB stream. input is null when called from release.
     */
    private void writeRowValues(DataReader input, DataWriter output) {

        // set a bit for every non-null column
        for (int i = 0; i < columnDescriptors.length; i++) {
            nullBitmap.setBit(i, currentRow.get(i + 1) != null);
        }

        // send bit mask to determine what columns are null and what columns aren't
        output.writeBuffer(nullBitmap);

        // collect the BLOB streams of this row
        ArrayList chunks = hasLobColumns ? new ArrayList() : null;
        for (int i = 0; i < columnDescriptors.length; i++) {

            // obtain the value of the associated column
            Object value = currentRow.get(i + 1);
            if (value == null) {
                continue;
            }

            // get the proper column and type for the associated column
            ColumnType metaColumn = columnDescriptors[i];

            // wrap BLOB values in a ChunkedStream and keep it in the collection
            if (metaColumn.getSqlType() == Types.BLOB) {
                // chunks is non-null here, since a BLOB column always sets hasLobColumns.
                chunks.add(value = new ChunkedStream((InputStream) value));
            }

            // write the value according its column-type format
            metaColumn.writeValue(output, value);

        }

        // if there is a large object, pump it completely before returning
        if (hasLobColumns) {
            for (Object chunk : chunks) {
                ((ChunkedStream) chunk).pump(input, output);
            }
        }

    }



}
