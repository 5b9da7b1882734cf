/*
 * Manages a file of fixed-size pages. Page 0 is a header holding two marker shorts, the page size,
 * the page count, and the free-list head and count; the other pages are handed to PageData
 * structures. The file is opened on demand: acquire, called by openStructure, opens it for the
 * first user, and release writes the header and closes the file when the last user leaves. Freed
 * pages form a list of blocks kept one at a time in buffer, each stored in its own head page. With
 * a journal, pages that existed at open are read and written through JournalFile, and checkpoint
 * copies them back into the file. Most operations hold lock.
 */
package app.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;

/**
 * Fichero paginado con diario de cambios opcional y lista de páginas libres.
 */
public final class PageFile {
    private final File file;
    /**
     * Null means no journal; otherwise changes to existing pages go through it.
     */
    private final File journalFile;
    /**
     * Users that acquired the file; the file stays open while this is above 0.
     */
    private int openCount;
    private RandomAccessFile randomAccessFile;
    private FileChannel channel;
    /**
     * Mode the file was first opened in, reused by acquire when reopening.
     */
    private String accessMode;
    boolean writable;
    /**
     * Set by the first change and cleared by writeHeader; while it is set, later changes skip the
     * checks in ensureWritable.
     */
    private boolean headerDirty;
    /**
     * Keeps two checkpoints from running at once.
     */
    private boolean checkpointing;
    private JournalFile journal;
    final int pageSize;
    private int pageCount;
    /**
     * Page count when the file was opened or created; only pages below it go through the journal,
     * and later pages go straight to the file.
     */
    private int originalPageCount;
    final HashSet openStructureIds = new HashSet();
    final Object lock = new Object();
    /**
     * Free page that holds the current free-list block; 0 means the list is empty.
     */
    private int freeListHead;
    private int freeListCount;
    /**
     * Current free-list block: slot 0 links to the previous head page, and slots 1 to
     * freeListCount hold free page numbers.
     */
    private final ByteBuffer buffer;
    private final IntBuffer freeListView;
    private final int freeListCapacity;

    public PageFile(File file, int pageSize) throws IOException {
        this(file, pageSize, null);
    }

    public PageFile(File file, int pageSize, File journalFile) throws IOException {
        this.file = file;
        this.journalFile = journalFile;
        // Page size 0 means open an existing file and take the size from its header; any other
        // size creates a new file.
        if (pageSize == 0) {
            this.pageSize = openExistingFile();
            try {
                checkFileSize();
            } catch (IOException ex) {
                // The file is closed before the error is passed on.
                closeFile();
                throw ex;
            }
        } else {
            this.pageSize = pageSize;
            createFile();
        }

        this.buffer = ByteBuffer.allocateDirect(this.pageSize);
        this.freeListView = this.buffer.asIntBuffer();
        // Slot 0 holds the link, so a 4096-byte page, for example, holds 1024 ints and 1023 free
        // entries.
        this.freeListCapacity = this.freeListView.limit() - 1;
        if (this.freeListHead > 0) {
            // Loads the current free-list block from its head page.
            this.readPage(this.freeListHead, this.buffer);
        } else {
            assert this.freeListCount == 0;
        }

        // The file stays closed until the first acquire.
        this.closeFile();
    }

    private void createFile() throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("No se ha podido crear: " + file);
        } else {
            assert randomAccessFile == null && channel == null;
            writable = true;
            accessMode = "rw";
            randomAccessFile = new RandomAccessFile(file, accessMode);
            channel = randomAccessFile.getChannel();
            assert pageSize > 0;
            // A new file holds only the header page.
            originalPageCount = pageCount = 1;
            headerDirty = true;
            writeHeader();
        }
    }

    private int openExistingFile() throws IOException {
        assert randomAccessFile == null && channel == null;
        writable = file.canWrite();
        accessMode = writable ? "rw" : "r";
        randomAccessFile = new RandomAccessFile(file, accessMode);
        channel = randomAccessFile.getChannel();
        return readHeader();
    }

    private int readHeader() throws IOException {
        randomAccessFile.seek(0L);
        short marker = randomAccessFile.readShort();
        // The marker checks run only with assertions enabled.
        assert marker == 3028;

        marker = randomAccessFile.readShort();
        assert marker == 1;
        int storedPageSize = randomAccessFile.readInt();
        originalPageCount = pageCount = randomAccessFile.readInt();
        freeListHead = randomAccessFile.readInt();
        freeListCount = randomAccessFile.readInt();
        return storedPageSize;
    }

    /**
     * Compares the file length with pageCount pages; for example, 10 pages of 4096 bytes expect
     * 40960. Without a journal the length must match exactly. An existing journal is applied first
     * and the length is checked again. With a journal configured but absent, extra bytes are cut
     * off and a short file fails.
     */
    private void checkFileSize() throws IOException {
        long length = randomAccessFile.length();
        long expected = pageOffset(pageCount);
        if (journalFile == null) {
            if (length != expected) {
                throw new IOException("El tama\u00f1o del fichero es incorrecto: " + length + " != " + expected);
            }
        } else if (journalFile.exists()) {
            openJournal();
            applyJournal();
            if (randomAccessFile.length() != pageOffset(pageCount)) {
                throw new IOException("El tama\u00f1o del fichero es incorrecto: " + randomAccessFile.length() + " != " + pageOffset(pageCount));
            }
        } else if (length > expected) {
            randomAccessFile.setLength(expected);
        } else if (length < expected) {
            throw new IOException("El fichero est\u00e1 truncado: " + length + " < " + expected);
        }

    }

    public void checkpoint() throws IOException {
        synchronized (lock) {
            // A checkpoint starts only when none is running and a journal file exists. The flag is
            // set under the lock and cleared in the finally block even if applying fails.
            if (!checkpointing && journalFile != null && journalFile.exists()) {
                checkpointing = true;
            } else {
                return;
            }
        }

        try {
            // acquire reopens the file and its journal if they are closed. release with id 0 drops
            // the count without touching structure ids and closes the file if no one else holds
            // it.
            acquire();
            try {
                if (journal != null) {
                    applyJournal();
                }
            } finally {
                release(0, false);
            }
        } finally {
            synchronized (lock) {
                checkpointing = false;
            }
        }

    }

    private void applyJournal() throws IOException {
        // Counts pages for the progress line, which is printed at most once a second.
        int written = 1;
        String progressLabel = "Check Point... ";
        long lastReport = System.currentTimeMillis();
        int total = journal.count();
        ByteBuffer pageBuffer = ByteBuffer.allocateDirect(pageSize);
        int index;
        synchronized (lock) {
            index = journal.firstIndex();
        }

        // Each journal index is a page number whose stored page is written at that page's offset,
        // following nextIndex until it returns a negative value.
        while (index >= 0) {
            if (System.currentTimeMillis() - lastReport > 1000L) {
                lastReport = System.currentTimeMillis();
                System.out.println(progressLabel + written + " / " + total);
            }

            synchronized (lock) {
                if (!journal.fillPage(index, pageBuffer)) {
                    throw new IOException();
                }

                pageBuffer.rewind();
                channel.write(pageBuffer, pageOffset(index));
                // A partial write fails.
                if (pageBuffer.hasRemaining()) {
                    throw new IOException();
                }

                index = journal.nextIndex(index);
                ++written;
            }
        }

        synchronized (lock) {
            channel.force(true);
            // The header is read again because page 0 may have been among the copied pages.
            readHeader();
            journal.discard();
            journal = null;
        }
    }

    private void writeHeader() throws IOException {
        if (headerDirty) {
            // The in-memory free-list block is written to its head page before the header that
            // points to it.
            if (freeListHead > 0) {
                writePage(freeListHead, buffer);
            }

            long length = randomAccessFile.length();
            long expected = pageOffset(pageCount);
            // The file is grown to cover every allocated page, including pages not yet written.
            if (length < expected) {
                randomAccessFile.setLength(expected);
            }

            // A whole zeroed page, since writePage fails unless pageSize bytes are stored.
            ByteBuffer header = ByteBuffer.allocate(pageSize);
            header.putShort((short) 3028);
            header.putShort((short) 1);
            header.putInt(pageSize);
            header.putInt(pageCount);
            header.putInt(freeListHead);
            header.putInt(freeListCount);
            writePage(0, header);
            headerDirty = false;
        }
    }

    public void flush() throws IOException {
        synchronized (lock) {
            // Does nothing while the file is closed; the journal is synced after the file is
            // forced.
            if (channel != null) {
                writeHeader();
                channel.force(true);
                if (journal != null) {
                    journal.sync();
                }
            }

        }
    }

    /**
     * Copies the journal pages into the file and discards the journal, so the file alone holds the
     * checkpoint. It runs after the transaction log has been truncated. A closed file is reopened
     * by checkpoint while the journal is applied.
     */
    public void sync() throws IOException {
        synchronized (lock) {
            if (channel != null) {
                writeHeader();
                channel.force(true);
            }
        }
        checkpoint();
    }

    public void setPageCount(int count) throws IOException {
        // Resets the file to count pages with an empty free list; both counts become count and the
        // header is marked for writing.
        randomAccessFile.setLength(pageOffset(count));
        pageCount = count;
        originalPageCount = count;
        freeListCount = 0;
        freeListHead = 0;
        headerDirty = true;
    }

    private void ensureWritable() {
        try {
            // Only the first change after a header write runs these checks: a read-only file
            // fails, and a configured journal is opened if none is open.
            if (!headerDirty) {
                if (!writable) {
                    throw new IOException("Read Only Database");
                }

                headerDirty = true;
                if (journal == null && journalFile != null) {
                    assert !journalFile.exists();

                    openJournal();
                }
            }

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private long pageOffset(int page) {
        // Long arithmetic keeps large offsets from overflowing; for example, page 600000 of 4096
        // bytes lies past the int range.
        return (long) page * (long) pageSize;
    }

    void release(int structureId, boolean direct) throws IOException {
        synchronized (lock) {
            assert openCount > 0;

            --openCount;
            // Id 0 and direct structures were never registered, so they are not removed.
            if (structureId != 0 && !direct) {
                if (!openStructureIds.remove(structureId)) {

                    throw new AssertionError();
                }
            }

            // The last user writes the header and closes the file.
            if (openCount == 0) {
                writeHeader();
                closeFile();
            }
        }

        // The journal is handled after the lock is dropped; releaseJournal takes the lock again on
        // each pass.
        releaseJournal();
    }

    private void closeFile() throws IOException {
        if (channel != null) {
            channel.close();
            channel = null;
        }

        randomAccessFile.close();
        randomAccessFile = null;
    }

    private void releaseJournal() throws IOException {
        // Repeats, taking the lock on each pass, until a user holds the file again, the journal is
        // gone, or isDone reports true and the journal is closed.
        while (true) {
            synchronized (lock) {
                if (openCount > 0 || journal == null) {
                    return;
                }

                assert openCount == 0;

                if (journal.isDone()) {
                    journal.close();
                    journal = null;
                }
            }
        }
    }

    private void openJournal() throws FileNotFoundException {
        assert journal == null;

        journal = new JournalFile(journalFile, pageSize);
    }

    final int allocatePage() {
        synchronized (lock) {
            ensureWritable();
            int page;
            // Free pages are reused first; otherwise the next page past the end is handed out. For
            // example, with 5 pages and an empty list, page 5 is returned and the count becomes 6.
            // The file is not grown here; writeHeader or a page write extends it.
            if (isFreeListEmpty()) {
                page = pageCount++;
            } else {
                page = popFreePage();
            }

            return page;
        }
    }

    void writePage(int page, ByteBuffer data) {
        try {
            synchronized (lock) {
                int written;
                // Pages that existed at open go to the journal while one is open; the count
                // returned by either path must be a full page.
                if (page < originalPageCount && journal != null) {
                    written = journal.readPage(page, data);
                } else {
                    data.rewind();
                    written = channel.write(data, pageOffset(page));
                }

                if (written != pageSize) {
                    throw new IOException();
                }

            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private void readPage(int page, ByteBuffer data) {
        boolean forWrite = false;
        readPageData(false, page, data, forWrite);
    }

    final void readPageData(boolean direct, int page, ByteBuffer data, boolean forWrite) {
        try {
            synchronized (lock) {
                if (forWrite) {
                    ensureWritable();
                }

                assert page > 0;

                // Direct reads skip the journal. Otherwise a page the journal holds is served from
                // it, and any other page is read from the file.
                if (!direct && page < originalPageCount && journal != null && journal.fillPage(page, data)) {
                    return;
                }

                data.rewind();
                channel.read(data, pageOffset(page));
                // A short read, such as one past the end of the file, fails.
                if (data.hasRemaining()) {

                    throw new IOException();
                }

            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private boolean isFreeListEmpty() {
        return freeListCount == 0 && freeListHead == 0;
    }

    final void freePage(int page) {
        synchronized (lock) {
            assert page > 0;

            // A full block is written to its head page, and the freed page becomes the new head
            // with slot 0 linking back. For example, with capacity 1023 and 1023 entries, freeing
            // page 40 saves the block into the old head and starts an empty block in 40.
            if (freeListCount == freeListCapacity) {

                assert freeListHead > 0;
                writePage(freeListHead, buffer);
                freeListView.put(0, freeListHead);

                assert freeListHead != page;

                freeListHead = page;
                freeListCount = 0;
            } else if (freeListHead == 0) {
                assert freeListCount == 0;
                freeListHead = page;
                freeListView.put(0, 0);
            } else {
                freeListView.put(++freeListCount, page);
            }

        }
    }

    private int popFreePage() {
        int page;
        // Takes the last entry of the block. When the block is empty, its head page itself is
        // handed out, and the previous block, which was full when saved, is read back from the
        // linked page.
        if (freeListCount > 0) {
            page = freeListView.get(freeListCount--);
            return page;
        }

        assert freeListHead > 0;
        page = freeListHead;
        freeListHead = freeListView.get(0);
        if (freeListHead == 0) {
            freeListCount = 0;
        } else {
            freeListCount = freeListCapacity;
            readPage(freeListHead, buffer);
        }

        return page;
    }

    private void acquire() {
        try {
            // Sincronizador
            synchronized (lock) {
                ++openCount;
                // The first user reopens a closed file in its original mode, with its journal if
                // the journal file exists.
                if (openCount == 1 && randomAccessFile == null) {
                    assert channel == null;

                    randomAccessFile = new RandomAccessFile(file, accessMode);
                    channel = randomAccessFile.getChannel();
                    if (journalFile != null && journalFile.exists()) {
                        openJournal();
                    }
                }

            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public PageData openStructure(int structureId, boolean direct) {
        // The open count taken here is given back when the structure's flush calls release.
        acquire();
        return new PageData(this, structureId, direct);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
