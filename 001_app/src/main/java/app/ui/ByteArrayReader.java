/*
 * Reads values from a byte array between a movable position and an exclusive limit, both as an
 * InputStream and through typed ValueReader calls. Numbers are big-endian, decimals are a scale
 * plus an unscaled long, and strings are one byte per char ended by a NUL, the layout
 * ByteArrayWriter produces. reset or setBuffer must supply data before reading. Typed reads throw
 * EOFException undeclared when too few bytes remain, while the stream reads return -1.
 */
package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

public final class ByteArrayReader
        extends InputStream
        implements ValueReader  {

    private byte[] buffer;
    /**
     * Exclusive end of valid data, which may be smaller than buffer.length, so reads check it and
     * not the array size.
     */
    private int limit;
    private int position;
    /**
     * Reused by readString and readStringN, each of which clears it before filling it.
     */
    private final AsciiCharBuffer cd;

    public ByteArrayReader() {
        // Limit and position start at 0, so every read reports end of data until reset or
        // setBuffer is called.
        buffer = new byte[32];
        cd = new AsciiCharBuffer();
    }

    public void setBuffer(byte[] buffer) {
        reset(buffer, buffer.length);
    }

    /**
     * The array is kept by reference, not copied, so later changes the caller makes to it are seen
     * by reads; the position restarts at 0.
     */
    public void reset(byte[] buffer, int limit) {
        this.buffer = buffer;
        this.limit = limit;
        this.position = 0;
    }

    @Override
    public int read() {
        // Masking with 0xff gives 0 to 255, which keeps -1 free to mean end of data.
        return position < limit ? (buffer[position++] & 0xff) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }

        if (position >= limit) {
            return -1;
        }

        // Clamps a request that runs past the limit: with position 10, limit 12 and len 5, two
        // bytes are copied and 2 is returned.
        if (position + len > limit) {
            len = limit - position;
        }

        if (len <= 0) {
            return 0;
        }

        System.arraycopy(buffer, position, b, off, len);
        position += len;
        return len;
    }

    @Override
    public long skip(long n) {
        // Same clamping as read; a negative n returns 0 without moving the position.
        if (position + n > limit) {
            n = limit - position;
        }
        if (n < 0) {
            return 0;
        }
        position += n;
        return n;
    }

    /**
     * Reads one unsigned byte like read(), but throws EOFException at the limit instead of
     * returning -1.
     */
    @Override
    public int readTag() {
        try {
            if (position < limit) {
                return buffer[position++] & 0xff;
            }
            throw new EOFException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void readFully(byte[] buffer) {
        readRange(buffer, 0, buffer.length);
    }

    /**
     * Copies only when all length bytes are present; otherwise nothing is consumed and
     * EOFException is thrown.
     */
    @Override
    public void readRange(byte[] buffer, int offset, int length) {
        try {
            int newposition = position + length;
            if (newposition <= limit) {
                System.arraycopy(this.buffer, position, buffer, offset, length);
                position = newposition;
                return;
            }
            throw new EOFException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Any non-zero byte reads as true.
     */
    @Override
    public boolean readBoolean() {
        try {
            if (position < limit) {
                return buffer[position++] != 0;
            }
            throw new EOFException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Bytes 0x01 0x02 give 258, and a high byte of 0x80 or more gives a negative short.
     */
    @Override
    public short readShort() {
        try {
            if (position + 2 <= limit) {
                int h = buffer[position++] & 0xff;
                int l = buffer[position++] & 0xff;
                return (short) ((h << 8) | l);
            }
            throw new EOFException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Big-endian, so bytes 00 00 01 00 give 256.
     */
    @Override
    public int readInt() {
        try {
            if (position + 4 <= limit) {
                int h2 = buffer[position++] & 0xff;
                int h1 = buffer[position++] & 0xff;
                int l2 = buffer[position++] & 0xff;
                int l1 = buffer[position++] & 0xff;
                return (h2 << 24) | (h1 << 16) | (l2 << 8) | l1;
            }
            throw new EOFException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Each byte is masked before it is shifted in, so the sign of a negative byte cannot spread
     * into the higher bits.
     */
    @Override
    public long readLong() {
        try {
            if (position + 8 <= limit) {
                long value;
                value = (long) (buffer[position++] & 0xff);
                value = (value << 8) | (buffer[position++] & 0xff);
                value = (value << 8) | (buffer[position++] & 0xff);
                value = (value << 8) | (buffer[position++] & 0xff);
                value = (value << 8) | (buffer[position++] & 0xff);
                value = (value << 8) | (buffer[position++] & 0xff);
                value = (value << 8) | (buffer[position++] & 0xff);
                value = (value << 8) | (buffer[position++] & 0xff);
                return value;
            }
            throw new EOFException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public BigDecimal readDecimal() throws EOFException {
        // Layout: one signed scale byte then an 8-byte unscaled long, 9 bytes in all. Scale 2
        // with unscaled 12345 gives 123.45.
        if (position + 9 > limit) {
            throw new EOFException();
        }
        // The scale byte is not masked, so it reads as signed, from -128 to 127.
        int scale = buffer[position++];
        long value;
        value = (long) (buffer[position++] & 0xff);
        value = (value << 8) | (buffer[position++] & 0xff);
        value = (value << 8) | (buffer[position++] & 0xff);
        value = (value << 8) | (buffer[position++] & 0xff);
        value = (value << 8) | (buffer[position++] & 0xff);
        value = (value << 8) | (buffer[position++] & 0xff);
        value = (value << 8) | (buffer[position++] & 0xff);
        value = (value << 8) | (buffer[position++] & 0xff);

        return BigDecimal.valueOf(value, scale);
    }

    /**
     * Scale -1 reads the self-describing 9-byte form. Scales 0 to 16 read only an 8-byte unscaled
     * long, so scale 2 with 150 gives 1.50. Any other scale throws IOException.
     */
    @Override
    public BigDecimal readDecimalScaled(int scale) {
        try {
            if (scale < 0) {
                if (scale == -1) {
                    return readDecimal();
                }
            } else if (scale <= 16) {
                return BigDecimal.valueOf(readLong(), scale);
            }
            throw new IOException();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Passes the byte from readTag through AsciiCharBuffer.fromWindows1252, so end of data throws
     * EOFException.
     */
    @Override
    public char readChar() {
        return AsciiCharBuffer.fromWindows1252(readTag());
    }

    /**
     * Reads until a 0 char, which is consumed but not returned; data without that marker ends in
     * EOFException.
     */
    @Override
    public String readString() {
        cd.clear();
        for (;;) {
            char c = readChar();
            if (c == 0) {
                break;
            }
            cd.append(c);
        }
        return cd.toString();
    }

    /**
     * A nonzero fixedLength caps the bytes read. With 5 and data "AB" then 0, three bytes are
     * consumed; with no 0 inside five bytes, all five are returned.
     */
    @Override
    public String readStringN(int fixedLength) {
        if (fixedLength == 0) {
            return readString();
        }

        cd.clear();
        while (fixedLength-- > 0) {
            char c = readChar();
            if (c == 0) {
                break;
            }
            cd.append(c);
        }
        return cd.toString();

    }

    @Override
    public int available() {
        return limit - position;
    }

    /**
     * A byte array holds no resource; closing only drops the reference to the buffer, without
     * the IOException that InputStream declares.
     */
    @Override
    public void close() {
        // Moving to the limit makes every later read return -1 or throw EOFException.
        position = limit;
    }

    /**
     * The position moves by n before it is checked against the limit, and an overrun throws
     * EOFException.
     */
    @Override
    public void skipFully(int n) {
        try {
            position += n;
            if (position > limit) {
                throw new EOFException();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Consumes bytes up to and including the next 0; if none comes before the limit, EOFException
     * is thrown.
     */
    public void skipToNul() throws EOFException {
        while (position < limit) {
            if (buffer[position++] == 0) {
                return;
            }
        }
        throw new EOFException();
    }

    /**
     * Skips a string field and sets no limit. A len of 0 skips a NUL-terminated string; otherwise
     * at most len bytes are skipped, stopping after a 0, so len 4 over "AB" then 0 consumes three
     * bytes. Running out before len bytes or a 0 throws EOFException.
     */
    @Override
    public void setLimit(int len) {
        try {
            if (len == 0) {
                skipToNul();
                return;
            }
            for (; len > 0 && position < limit; len--) {
                if (buffer[position++] == 0) {
                    return;
                }
            }
            if (len > 0) {
                throw new EOFException();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // Callers write throw rethrow(th) so the compiler sees the branch end, while T is inferred
        // as an unchecked type and a checked EOFException or IOException passes through
        // undeclared.
        throw (T) th;
    }
}
