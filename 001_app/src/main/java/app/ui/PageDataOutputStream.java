/*
 * Writes values in order into a page chain through the owning PageData's pageBuffer, using the
 * same layouts PageDataInputStream reads. switchPage loads the first page's link and starts
 * writing after the 4-byte header. When a page fills, advancePage writes it out and moves to the
 * linked page, or allocates a new page and links it in when the chain ends. close zero-fills the
 * rest of the last page, ends the chain there and frees any old chain pages that were not reused,
 * so rewriting shorter data shrinks the chain. Checked errors are rethrown unchecked.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.IntBuffer;

/**
 * Acceso a los datos en el motor de almacenamiento de las páginas a través de los flujos de escritura.
 */
public final class PageDataOutputStream extends OutputStream implements ValueWriter {
    /**
     * Page being written; 0 means no page is open, and then close and flush do nothing.
     */
    private int currentPage;
    /**
     * Link of the current page in the chain being overwritten; 0 means the chain has to grow.
     */
    private int nextPage;
    private static final boolean assertionsDisabled = !PageFile.class.desiredAssertionStatus();
    final PageData structure;

    public PageDataOutputStream(PageData structure) {
        super();
        this.structure = structure;
    }

    void switchPage(int page) {
        if (assertionsDisabled || !this.structure.flushing) {
            if (!assertionsDisabled && page <= 0) {
                throw new AssertionError();
            } else {
                // headerBuffer holds 4 bytes, so only the link is read, with the file made
                // writable first; the rest of the page is replaced by what gets written.
                this.structure.readData(page, this.structure.headerBuffer, true);
                // The link is read through pageBuffer because both buffers share the same bytes.
                this.nextPage = this.structure.pageBuffer.getInt(0);
                this.currentPage = page;
                this.structure.pageBuffer.rewind();
                this.structure.pageBuffer.position(4);
            }
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Writes out the full page and returns the data space of the next one. At the end of the chain
     * a new page is allocated and its number stored as the link before the page is written. For
     * example, a full page 3 with link 0 gets link 7 if 7 is allocated, is written, and writing
     * goes on in 7 with nextPage still 0.
     */
    private int advancePage() {
        if (this.nextPage == 0) {
            int newPage = this.structure.pageFile.allocatePage();
            this.structure.pageBuffer.putInt(0, newPage);
            ++this.structure.allocatedPages;
            this.structure.writePage(this.currentPage, this.structure.pageBuffer);
            this.currentPage = newPage;
        } else {
            // In an existing chain the old next page is reused, and its own link is loaded for the
            // following step.
            this.structure.writePage(this.currentPage, this.structure.pageBuffer);
            this.structure.readData(this.nextPage, this.structure.headerBuffer, false);
            this.currentPage = this.nextPage;
            this.nextPage = this.structure.pageBuffer.getInt(0);
        }

        this.structure.pageBuffer.rewind();
        this.structure.pageBuffer.position(4);
        return this.structure.pageBuffer.remaining();
    }

    @Override
    public void write(int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        if (this.currentPage == 0) {
            return;
        }
        // Link 0 makes this page the end of the chain.
        this.structure.pageBuffer.putInt(0, 0);

        // Zeroes the unused rest of the page rather than writing bytes left in the shared buffer
        // from earlier pages.
        for (int remaining = this.structure.pageBuffer.remaining(); remaining > 0; --remaining) {
            this.structure.pageBuffer.put((byte) 0);
        }

        this.structure.writePage(this.currentPage, this.structure.pageBuffer);
        // Old chain pages after this one are no longer used and are freed. For example, with chain
        // 3 → 8 → 11 and data that fits in 3 and 8, page 11 is freed.
        if (this.nextPage != 0) {
            this.structure.freeChain(this.nextPage);
        }

        this.currentPage = 0;
    }

    /**
     * Stores the current page with what has been written so far. The position is kept, so writing
     * goes on in the same page, and close rewrites it at the end.
     */
    @Override
    public void flush() {
        if (this.currentPage == 0) {
            return;
        }
        // The channel path of writePage rewinds the buffer, so the position is saved and restored.
        int position = this.structure.pageBuffer.position();
        this.structure.writePage(this.currentPage, this.structure.pageBuffer);
        this.structure.pageBuffer.position(position);
    }

    @Override
    public void writeByte(int value) {
        if (!this.structure.pageBuffer.hasRemaining()) {
            this.advancePage();
        }

        this.structure.pageBuffer.put((byte) value);
    }

    @Override
    public void writeRange(byte[] bytes, int offset, int length) {
        int n;
        while (length > 0) {
            if ((n = Math.min(length, this.structure.pageBuffer.remaining())) == 0) {
                n = Math.min(length, this.advancePage());
            }

            this.structure.pageBuffer.put(bytes, offset, n);
            offset += n;
            length -= n;
        }

    }

    @Override
    public void writeBoolean(boolean value) {
        this.writeByte(value ? 1 : 0);
    }

    @Override
    public void writeShort(int value) {
        // Split values go out one byte at a time, high byte first, so readShort can rebuild them
        // across pages.
        if (this.structure.pageBuffer.remaining() >= 2) {
            this.structure.pageBuffer.putShort((short) value);
        } else {
            this.writeByte(value >> 8);
            this.writeByte(value);
        }
    }

    @Override
    public void writeInt(int value) {
        if (this.structure.pageBuffer.remaining() >= 4) {
            this.structure.pageBuffer.putInt(value);
        } else {
            this.writeByte(value >> 24);
            this.writeByte(value >> 16);
            this.writeByte(value >> 8);
            this.writeByte(value);
        }
    }

    @Override
    public void writeLong(long value) {
        // Same high-byte-first split as writeShort, over 8 bytes.
        if (this.structure.pageBuffer.remaining() >= 8) {
            this.structure.pageBuffer.putLong(value);
        } else {
            this.writeByte((int) (value >> 56));
            this.writeByte((int) (value >> 48));
            this.writeByte((int) (value >> 40));
            this.writeByte((int) (value >> 32));
            this.writeByte((int) (value >> 24));
            this.writeByte((int) (value >> 16));
            this.writeByte((int) (value >> 8));
            this.writeByte((int) value);
        }
    }

    @Override
    public void writeDecimal(BigDecimal decimal) {
        try {
            int scale = decimal.scale();
            BigInteger unscaled = decimal.unscaledValue();
            // longValue is used only when bitLength is below 64, where it is exact.
            long longValue = unscaled.longValue();
            // Same 9-byte layout that readDecimal expects. Scales above 16 or unscaled values
            // longer than 63 bits fail.
            if (scale <= 16 && unscaled.bitLength() < 64) {
                if (this.structure.pageBuffer.remaining() >= 9) {
                    this.structure.pageBuffer.put((byte) scale);
                    this.structure.pageBuffer.putLong(longValue);
                } else {
                    this.writeByte(scale);
                    this.writeLong(longValue);
                }
            } else {
                throw new IOException();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * With -1 the scale is stored as in writeDecimal. Otherwise only the unscaled long is written,
     * and the scale must match exactly, so 1.5 (scale 1) with expected scale 2 fails instead of
     * being rescaled.
     */
    @Override
    public void writeDecimalScaled(BigDecimal decimal, int expectedScale) {
        try {
            if (expectedScale == -1) {
                this.writeDecimal(decimal);
            } else {
                int scale = decimal.scale();
                BigInteger unscaled = decimal.unscaledValue();
                if (scale <= 16 && unscaled.bitLength() < 64) {
                    if (scale != expectedScale) {
                        throw new IOException();
                    }

                    this.writeLong(unscaled.longValue());
                } else {
                    throw new IOException();
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void writeChar(int ch) {
        this.writeByte(AsciiCharBuffer.toAscii(ch));
    }

    @Override
    public void writeString(String text) {
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            this.writeChar(text.charAt(index));
        }

        // Zero terminator that readString stops at.
        this.writeByte(0);
    }

    @Override
    public void writeStringN(String text, int maxLength) {
        try {
            // maxLength 0 means no limit.
            if (maxLength == 0) {
                this.writeString(text);
                return;
            }

            int length;
            if ((length = text.length()) > maxLength) {
                throw new IOException();
            }

            for (int index = 0; index < length; ++index) {
                this.writeChar(text.charAt(index));
            }

            // A full field gets no terminator; for example, with 4, text abcd takes 4 bytes and ab
            // takes 3. Longer text has already failed above.
            if (length < maxLength) {
                this.writeByte(0);
            }

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Mirror of readInts: whole ints go in through an IntBuffer view whose position is separate,
     * so pageBuffer is moved on by hand. An int that would span pages goes through writeInt, and a
     * full page triggers advancePage before a new view is made.
     */
    public void writeInts(int[] values, int count) {
        int index = 0;
        IntBuffer view = this.structure.pageBuffer.asIntBuffer();

        int n;
        for (; count > 0; count -= n) {
            n = Math.min(count, view.remaining());
            if (n == 0) {
                if (this.structure.pageBuffer.hasRemaining()) {
                    this.writeInt(values[index++]);
                    --count;
                } else {
                    this.advancePage();
                }

                view = this.structure.pageBuffer.asIntBuffer();
                n = Math.min(count, view.remaining());
            }

            view.put(values, index, n);
            this.structure.pageBuffer.position(this.structure.pageBuffer.position() + n * 4);
            index += n;
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
