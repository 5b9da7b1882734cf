/*
 * Gives one stored structure, identified by a page number, access to a PageFile. It allocates and
 * frees pages through the file, counts them, and hands out a single reader and writer that share
 * one direct page-sized buffer. Pages form chains: the first 4 bytes of each page hold the next
 * page number, and 0 ends the chain. Pages allocated here are remembered until their first read,
 * so that read yields an empty link without reading the file. The constructor registers a
 * non-direct id with the file, and flush releases the file once.
 */
package app.ui;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Estructuras de acceso a los datos y en particular al motor de almacenamiento para las páginas.
 */
public final class PageData {
    /**
     * Set once by flush; allocate, freeChain and both streams assert it is still false, so the
     * structure is not used after release.
     */
    boolean flushing;
    private final boolean direct;
    private final int structureId;
    int allocatedPages;
    private final PageDataOutputStream outputStream;
    private final PageDataInputStream inputStream;
    private final StreamValueReader typedReader;
    private final BinaryDataWriter typedWriter;
    /**
     * Pages allocated by this structure that have not been read yet; readData answers them with a
     * zero link instead of reading the file.
     */
    private final Set newPages;
    final ByteBuffer pageBuffer;
    /**
     * Shares pageBuffer's bytes but is limited to 4 bytes in the constructor, so a read through it
     * fetches only the next-page link, which then shows in pageBuffer too.
     */
    final ByteBuffer headerBuffer;
    private static final boolean assertionsDisabled = !PageFile.class.desiredAssertionStatus();
    final PageFile pageFile;

    PageData(PageFile file, int id, boolean isDirect) {

        this.pageFile = file;
        this.outputStream = new PageDataOutputStream(this);
        this.inputStream = new PageDataInputStream(this);
        this.typedReader = new StreamValueReader(this.inputStream);
        this.typedWriter = new BinaryDataWriter(this.outputStream);
        this.newPages = new HashSet();
        this.pageBuffer = ByteBuffer.allocateDirect(this.pageFile.pageSize);
        this.headerBuffer = this.pageBuffer.duplicate();
        // Id 0 asks for a new structure, which needs allocate, and allocate is refused for direct
        // structures.
        if (!assertionsDisabled && id == 0 && isDirect) {
            throw new AssertionError();
        } else {
            this.direct = isDirect;
            this.headerBuffer.limit(4);
            // For a new structure, the first allocated page becomes its id.
            this.structureId = id == 0 ? this.allocate() : id;
            synchronized (file.lock) {
                // Only one non-direct PageData per id may be open at a time; direct ones are not
                // registered.
                if (!isDirect && !file.openStructureIds.add(this.structureId)) {
                    throw new AssertionError("S\u00f3lo se puede acceder a una estructura de datos con un objeto de PageFile.Data");
                }
            }

        }
    }

    public int getStructureId() {
        return this.structureId;
    }

    public int getDataSize() {
        return this.pageFile.pageSize - 4;
    }

    final void readData(int page, ByteBuffer data, boolean forWrite) {
        if (!assertionsDisabled && page <= 0) {
            throw new AssertionError();
        } else {
            // remove makes this one-shot: only the first read of a new page skips the file and
            // finds link 0, and later reads go to the file.
            if (!this.direct && this.newPages.remove(page)) {
                data.putInt(0, 0);
            } else {
                this.pageFile.readPageData(this.direct, page, data, forWrite);
            }

        }
    }

    final void writePage(int page, ByteBuffer data) {
        if (!assertionsDisabled && page <= 0) {
            throw new AssertionError();
        } else {
            this.pageFile.writePage(page, data);
        }
    }

    public int allocate() {
        if (!assertionsDisabled && (this.flushing || this.direct)) {
            throw new AssertionError();
        } else {
            int page = this.pageFile.allocatePage();
            this.newPages.add(page);
            ++this.allocatedPages;
            return page;
        }
    }

    /**
     * Walks the chain from page, reading each link before freeing that page, until link 0. For
     * example, chain 5 → 9 → 0 frees 5 and 9 and lowers allocatedPages by 2; passing 0 frees
     * nothing.
     */
    public void freeChain(int page) {
        if (!assertionsDisabled && (this.flushing || this.direct)) {
            throw new AssertionError();
        } else {
            while (page != 0) {
                // forWrite makes the file writable first, as freeing changes the free list.
                this.readData(page, this.headerBuffer, true);
                int next = this.headerBuffer.getInt(0);
                this.pageFile.freePage(page);
                --this.allocatedPages;
                page = next;
            }

        }
    }

    /**
     * Both writers share one output stream, so opening either restarts writing at the given page
     * and drops the place of any earlier writer.
     */
    public PageDataOutputStream openWriter(int page) {
        if (!assertionsDisabled && this.direct) {
            throw new AssertionError();
        } else {
            this.outputStream.switchPage(page);
            return this.outputStream;
        }
    }

    public BinaryDataWriter openTypedWriter(int page) {
        if (!assertionsDisabled && this.direct) {
            throw new AssertionError();
        } else {
            this.outputStream.switchPage(page);
            return this.typedWriter;
        }
    }

    /**
     * The reader and the writer work in the same pageBuffer, so only one of them can be in use at
     * a time.
     */
    public PageDataInputStream openReader(int page) {
        this.inputStream.seekPage(page);
        return this.inputStream;
    }

    public StreamValueReader openTypedReader(int page) {
        this.inputStream.seekPage(page);
        return this.typedReader;
    }

    public int getAllocatedPages() {
        return this.allocatedPages;
    }

    public void setAllocatedPages(int count) {
        this.allocatedPages = count;
    }

    public boolean isWritable() {
        return this.pageFile.writable;
    }

    public void reset() {
        this.allocatedPages = 2;
        this.newPages.clear();
    }

    /**
     * Only the first call releases the file; since flushing stays set, the structure cannot
     * allocate or stream afterwards.
     */
    public void flush() throws IOException {
        if (!this.flushing) {
            this.flushing = true;
            this.pageFile.release(this.structureId, this.direct);
        }

    }
}
