/*
 * Reads values in order across a chain of pages held in the owning PageData's pageBuffer. loadPage
 * reads a page, keeps its link in nextPage and places the position after the 4-byte header. When
 * the buffer runs out, reading goes on from nextPage, and reaching link 0 throws EOFException
 * unchecked. Multi-byte values use the buffer's big-endian getters when enough bytes remain, and
 * are otherwise built byte by byte across the page boundary. Strings are one byte per character,
 * ended by a zero byte.
 */
package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.IntBuffer;

/**
 * Acceso a los datos en el motor de almacenamiento de las páginas a través de los flujos de lectura.
 */
public final class PageDataInputStream extends InputStream implements ValueReader {
    /**
     * Link read from the header of the loaded page; 0 means that page ends the chain.
     */
    private int nextPage;
    private final AsciiCharBuffer textBuffer = new AsciiCharBuffer();
    private static final boolean assertionsDisabled = !PageFile.class.desiredAssertionStatus();
    final PageData structure;

    public PageDataInputStream(PageData structure) {
        super();
        this.structure = structure;
    }

    final void seekPage(int page) {
        if (!assertionsDisabled && this.structure.flushing) {
            throw new AssertionError();
        } else {
            this.loadPage(page);
        }
    }

    /**
     * Loads page into pageBuffer, keeps its link and returns the data bytes left after the 4-byte
     * header, which is pageSize − 4 with the buffer's full limit.
     */
    private int loadPage(int page) {
        try {
            // Link 0 means the chain has ended, so a read past the last page fails with
            // EOFException.
            if (page == 0) {
                throw new EOFException();
            } else {
                this.structure.readData(page, this.structure.pageBuffer, false);
                this.nextPage = this.structure.pageBuffer.getInt(0);
                this.structure.pageBuffer.rewind();
                this.structure.pageBuffer.position(4);
                return this.structure.pageBuffer.remaining();
            }
        } catch (Throwable ex) {
            // Checked exceptions are rethrown without wrapping, past the throws clause of the
            // interface.
            throw sneakyThrow(ex);
        }
    }

    @Override
    public int read() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        // With no link left, a read past the current page ends in EOFException.
        nextPage = 0;
    }

    /**
     * Bytes left in the current page; the following pages of the chain are not counted.
     */
    @Override
    public int available() {
        return structure.pageBuffer.remaining();
    }

    @Override
    public int readTag() {
        ensureData();
        // Masks to 0..255 so the byte is unsigned.
        return structure.pageBuffer.get() & 255;
    }

    @Override
    public void readFully(byte[] bytes) {
        readRange(bytes, 0, bytes.length);
    }

    @Override
    public void readRange(byte[] bytes, int offset, int length) {
        // Copies what the current page holds and loads the next page when it runs dry. For
        // example, 10 bytes wanted with 3 left copies 3, loads the next page and copies 7.
        int n;
        while (length > 0) {
            if ((n = Math.min(length, structure.pageBuffer.remaining())) == 0) {
                n = Math.min(length, loadPage(nextPage));
            }
            structure.pageBuffer.get(bytes, offset, n);
            offset += n;
            length -= n;
        }
    }

    @Override
    public boolean readBoolean() {
        ensureData();
        return structure.pageBuffer.get() != 0;
    }

    @Override
    public short readShort() {
        // A value split across pages is built from single bytes, high byte first, matching
        // getShort's big-endian order. For example, 0x12 at a page end and 0x34 on the next page
        // give 0x1234.
        return structure.pageBuffer.remaining() >= 2 ? structure.pageBuffer.getShort() : (short) ((readTag() << 8) + readTag());
    }

    @Override
    public int readInt() {
        return structure.pageBuffer.remaining() >= 4 ? structure.pageBuffer.getInt() : (readTag() << 24) | (readTag() << 16) | (readTag() << 8) | readTag();
    }

    @Override
    public long readLong() {
        return structure.pageBuffer.remaining() >= 8 ? structure.pageBuffer.getLong() :
                ((long) readTag() << 56)
                | ((long) readTag() << 48)
                | ((long) readTag() << 40)
                | ((long) readTag() << 32)
                | ((long) readTag() << 24)
                | ((long) readTag() << 16)
                | ((long) readTag() << 8)
                | (long) readTag();
    }

    @Override
    public BigDecimal readDecimal() {
        int scale;
        long unscaledValue;
        // The 9 bytes are a signed scale byte and then the 8-byte unscaled value; for example,
        // scale 2 and 12345 give 123.45.
        if (this.structure.pageBuffer.remaining() >= 9) {
            scale = this.structure.pageBuffer.get();
            unscaledValue = this.structure.pageBuffer.getLong();
        } else {
            scale = (byte) this.readTag();
            unscaledValue = this.readLong();
        }

        return BigDecimal.valueOf(unscaledValue, scale);
    }

    @Override
    public BigDecimal readDecimalScaled(int scale) {
        try {
            // -1 means the scale is stored with the value. 0 to 16 means only the unscaled long is
            // stored and the caller supplies the scale. Any other scale fails with IOException.
            if (scale == -1) {
                return this.readDecimal();
            } else if (scale >= 0 && scale <= 16) {
                return BigDecimal.valueOf(this.readLong(), scale);
            } else {
                throw new IOException();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public char readChar() {
        return AsciiCharBuffer.fromWindows1252(this.readTag());
    }

    @Override
    public String readString() {
        this.textBuffer.clear();

        char ch;
        // Bytes are read up to a zero byte, which ends the string and is not added.
        while ((ch = this.readChar()) != 0) {
            this.textBuffer.append(ch);
        }

        return this.textBuffer.toString();
    }

    @Override
    public String readStringN(int maxLength) {
        if (maxLength == 0) {
            return this.readString();
        } else {
            this.textBuffer.clear();

            // A field of maxLength characters needs no terminator, so reading stops after
            // maxLength bytes or at a zero byte. For example, with 3, text abc takes 3 bytes and
            // ab takes 3 including its zero.
            while (maxLength-- > 0) {
                char ch;
                if ((ch = this.readChar()) == 0) {
                    break;
                }

                this.textBuffer.append(ch);
            }

            return this.textBuffer.toString();
        }
    }

    @Override
    public void skipFully(int count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLimit(int limit) {
        throw new UnsupportedOperationException();
    }

    // Carga la página siguiente si ya no quedan datos en el buffer
    private void ensureData() {
        if (!structure.pageBuffer.hasRemaining()) {
            loadPage(nextPage);
        }
    }

    public void readInts(int[] values, int count) {
        int index = 0;
        // Whole ints are copied through an IntBuffer view that starts at the buffer's position.
        // The view keeps its own position, so pageBuffer is moved forward by hand after each copy.
        IntBuffer view = structure.pageBuffer.asIntBuffer();

        int n;
        for (; count > 0; count -= n) {
            n = Math.min(count, view.remaining());
            // Fewer than 4 bytes left means an int spans two pages and goes through readInt. No
            // bytes left loads the next page. In either case a new view is made on the current
            // position.
            if (n == 0) {
                if (structure.pageBuffer.hasRemaining()) {
                    values[index++] = this.readInt();
                    --count;
                } else {
                    this.ensureData();
                }

                view = structure.pageBuffer.asIntBuffer();
                n = Math.min(count, view.remaining());
            }

            view.get(values, index, n);
            structure.pageBuffer.position(structure.pageBuffer.position() + n * 4);
            index += n;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
