/*
 * Stores records in a random-access file as a 4-byte big-endian length that counts itself,
 * followed by the payload. A record is built in three steps: beginRecord, then writes through the
 * returned writer into a memory buffer, then endRecord, which writes it at the end of the file.
 * readRecord reads one back from a known position into a reader that is reused on every call.
 */
package app.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class RecordFile {

	private final RandomAccessFile file;
	private final FileChannel channel;
	
	private static volatile boolean syncDisabled = false;

	public RecordFile(File file) throws FileNotFoundException {
		this.file = new RandomAccessFile(file, "rw");
		this.channel = this.file.getChannel();
	}

	public long length() throws IOException {
		return file.length();
	}

	public long position() throws IOException {
		return file.getFilePointer();
	}

	private long recordStart;
	private final ByteArrayWriter writeBuffer = new ByteArrayWriter(512);
	private final BinaryDataWriter recordWriter = new BinaryDataWriter(writeBuffer);
	private final ByteArrayReader recordBuffer = new ByteArrayReader();
	private final StreamValueReader recordReader = new StreamValueReader(recordBuffer);

	public BinaryDataWriter beginRecord() throws IOException {
		assert writeBuffer.size() == 0;

		recordStart = file.length();
		// reservar la cabecera de longitud
		writeBuffer.setSize(4);
		return recordWriter;
	}

	public void endRecord() throws IOException {
		assert recordStart == file.length();

		// The size includes the 4 reserved header bytes, so a 10-byte payload is stored with
		// header 14; the 8388608 cap applies to that total.
		final int length = writeBuffer.size();
		if (length > 8388608) {
			throw new IOException("Registro demasiado grande: " + length);
		}
		final byte[] buf = writeBuffer.getBuffer();
		buf[0] = (byte) (length >> 24);
		buf[1] = (byte) (length >> 16);
		buf[2] = (byte) (length >> 8);
		buf[3] = (byte) (length);

		file.seek(recordStart);
		file.write(buf, 0, length);
		writeBuffer.reset();
	}

	public StreamValueReader readRecord(long position) throws IOException {
		file.seek(position);
		final int length = file.readInt() - 4;
		// Borrows the write buffer's array when it is large enough, so this must not run between
		// beginRecord and endRecord; a stored length of 4, an empty payload, gives 0 here and is
		// rejected.
		byte[] buf = writeBuffer.getBuffer();
		if ((length <= 0) || (length > 8388608)) {
			throw new IOException("Tama\u00f1o de registro incorrecto: " + length);
		}
		if (buf.length < length) {
			buf = new byte[length];
		}
		file.readFully(buf, 0, length);
		recordBuffer.reset(buf, length);
		return recordReader;
	}

	public void sync() throws IOException {
		// The flag is static, so it turns forcing on or off for every open file at once.
		if (!syncDisabled) {
			channel.force(true);
		}
	}

	public static void setSyncDisabled(boolean state) {
		syncDisabled = state;
	}

	public static boolean isSyncDisabled() {
		return syncDisabled;
	}

	public void close() throws IOException {
		channel.close();
		file.close();
	}
}
