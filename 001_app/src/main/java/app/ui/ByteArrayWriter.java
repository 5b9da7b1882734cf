/*
 * Encodes values into a growable byte array in the layout ByteArrayReader reads: big-endian
 * integers, a scale byte plus an 8-byte unscaled long for decimals, and one byte per char with a
 * NUL terminator for strings. Each write reserves room through grow first, then advances count,
 * the number of valid bytes. Callers take the result with toByteArray, or with getBuffer plus
 * size, and can reuse the writer after reset. Rejected values throw IOException undeclared.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

public final class ByteArrayWriter extends OutputStream implements ValueWriter {

    /**
     * Replaced by a larger copy in grow; bytes past count are stale.
     */
    private byte[] buffer;
    /**
     * Number of valid bytes, which is also the index of the next write.
     */
    private int count;

    public ByteArrayWriter() {
        this(32);
    }

    public ByteArrayWriter(int initialLength) {
        buffer = new byte[initialLength];
    }

    /**
     * Returns the internal array itself, valid only up to size(); a later grow replaces it.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return count;
    }

    /**
     * Can truncate, or expose bytes already in the array up to its length; the assert runs only
     * with assertions enabled.
     */
    public void setSize(int newsize) {
        assert newsize <= buffer.length;
        this.count = newsize;
    }

    public void reset() {
        count = 0;
    }

    /**
     * An empty writer returns one shared zero-length array instead of allocating a new one.
     */
    public byte[] toByteArray() {
        if (count == 0) {
            return EMPTY_BYTES;
        }
        byte[] b = new byte[count];
        System.arraycopy(buffer, 0, b, 0, count);
        return b;
    }

    @Override
    public void write(int b) {
        int newcount = count + 1;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        buffer[count] = (byte) b;
        count = newcount;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // Returns before any check when len is 0; otherwise arraycopy enforces the bounds of b.
        if (len == 0) {
            return;
        }

        int newcount = count + len;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        System.arraycopy(b, off, buffer, count, len);
        count = newcount;
    }

    @Override
    public void writeByte(int value) {
        write(value);
    }

    @Override
    public void writeRange(byte[] b, int off, int len) {
        write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean value) {
        write(value ? 1 : 0);
    }

    @Override
    public void writeShort(int value) {
        // Keeps only the low 16 bits, so 0x12345 writes 0x23 0x45.
        int newcount = count + 2;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        buffer[count++] = (byte) (value >> 8);
        buffer[count++] = (byte) (value);
    }

    @Override
    public void writeInt(int value) {
        int newcount = count + 4;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        buffer[count++] = (byte) (value >> 24);
        buffer[count++] = (byte) (value >> 16);
        buffer[count++] = (byte) (value >> 8);
        buffer[count++] = (byte) (value);
    }

    @Override
    public void writeLong(long value) {
        int newcount = count + 8;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        buffer[count++] = (byte) (value >> 56);
        buffer[count++] = (byte) (value >> 48);
        buffer[count++] = (byte) (value >> 40);
        buffer[count++] = (byte) (value >> 32);
        buffer[count++] = (byte) (value >> 24);
        buffer[count++] = (byte) (value >> 16);
        buffer[count++] = (byte) (value >> 8);
        buffer[count++] = (byte) (value);
    }

    @Override
    public void writeDecimal(BigDecimal value) {
        try {
            // Room for all 9 bytes is reserved before validation, so a rejected value can still
            // enlarge the array but leaves count unchanged.
            int newcount = count + 9;
            if (newcount > buffer.length) {
                grow(newcount);
            }
            int scale = value.scale();
            BigInteger bi = value.unscaledValue();
            // A scale above 16 or an unscaled value longer than 63 bits throws IOException.
            // Example: 123.45 writes scale byte 2, then 12345 as 8 bytes.
            if (scale <= 16 && bi.bitLength() < 64) {
                long val = bi.longValue();
                buffer[count++] = (byte) scale;
                buffer[count++] = (byte) (val >> 56);
                buffer[count++] = (byte) (val >> 48);
                buffer[count++] = (byte) (val >> 40);
                buffer[count++] = (byte) (val >> 32);
                buffer[count++] = (byte) (val >> 24);
                buffer[count++] = (byte) (val >> 16);
                buffer[count++] = (byte) (val >> 8);
                buffer[count++] = (byte) (val);
            } else {
                throw new IOException();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Scale -1 writes the 9-byte form with its scale. Any other scale writes only the unscaled
     * long and needs the value's own scale to match, without rescaling: 1.50 with scale 2 writes
     * 150, while 1.5 with scale 2 throws IOException.
     */
    @Override
    public void writeDecimalScaled(BigDecimal value, int scale) {
        try {
            if (scale == -1) {
                writeDecimal(value);
                return;
            }
            int vscale = value.scale();
            BigInteger bi = value.unscaledValue();
            if (vscale <= 16 && bi.bitLength() < 64) {
                if (vscale != scale) {
                    throw new IOException();
                }
                writeLong(bi.longValue());
                return;
            }
            throw new IOException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void writeChar(int value) {
        write(AsciiCharBuffer.toAscii(value));
    }

    /**
     * Room for every char plus the terminator is reserved once, so the per-char writes never grow
     * the array; each char becomes one byte through AsciiCharBuffer.toAscii.
     */
    @Override
    public void writeString(String value) {
        int len = value.length();
        int newcount = count + len + 1;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        for (int i = 0; i < len; i++) {
            writeChar(value.charAt(i));
        }
        buffer[count++] = 0;
    }

    /**
     * A fixedLength of 0 writes a terminated string. Otherwise a value longer than fixedLength
     * throws IOException and no padding is written: "AB" with 5 writes three bytes, and "ABCDE"
     * writes five with no terminator.
     */
    @Override
    public void writeStringN(String value, int fixedLength) {
        try {
            if (fixedLength == 0) {
                writeString(value);
                return;
            }

            int len = value.length();
            if (len <= fixedLength) {
                int newcount = count + fixedLength;
                if (newcount > buffer.length) {
                    grow(newcount);
                }
                for (int i = 0; i < len; i++) {
                    writeChar(value.charAt(i));
                }
                if (len < fixedLength) {
                    buffer[count++] = 0;
                }
                return;
            }

            throw new IOException();

        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The bytes stay in memory, so there is nothing to pass on; declared without the IOException
     * of OutputStream.
     */
    @Override
    public void flush() {
    }

    /**
     * See {@link #flush}: a byte array holds no resource, so closing leaves the bytes readable.
     */
    @Override
    public void close() {
    }

    private void grow(int newlength) {
        // Takes double the length or the needed size, whichever is larger: 32 grown for 40 becomes
        // 64, and grown for 100 becomes 100.
        byte[] ndata = new byte[Math.max(buffer.length << 1, newlength)];
        System.arraycopy(buffer, 0, ndata, 0, count);
        buffer = ndata;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // Lets callers write throw rethrow(th) so the branch ends for the compiler, while a
        // checked IOException passes through undeclared.
        throw (T) th;
    }

    private static final byte[] EMPTY_BYTES = new byte[0];
}
