/*
 * Presents the chunks that ChunkedStream.pump sends as an InputStream. Each chunk is a 27 tag and
 * a length, and its bytes are read from the DataReader in pieces. Once a new chunk's length is
 * known, a 27 is written back on the DataWriter so the sender may go on. A length of -1 ends the
 * stream.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

class ChunkInputStream extends InputStream {

	private DataReader source;
	private DataWriter sink;
	/**
	 * Bytes left in the current chunk; 0 means the next chunk must be fetched, and -1 is the end
	 * state, which stays set.
	 */
	private int remaining;
	private byte[] oneByte = new byte[1];
 
	ChunkInputStream(DataReader source, DataWriter sink) {
		this.source = source;
		this.sink = sink;
	}

	@Override
	public int read() throws IOException {
		return (read(oneByte, 0, 1) == -1) ? -1 : (int) oneByte[0] & 255;
	}

	@Override
	public int read(byte[] buf, int off, int cnt) throws IOException {
		if (fillChunk()) {
			return -1;
		}
		// Reads at most what is left of the chunk; with 12288 left and cnt 8192 it reads 8192 and
		// leaves 4096.
		int n = remaining;
		if (cnt > n) {
			cnt = n;
		}
		source.readBytes(buf, off, cnt);
		remaining = n - cnt;
		return cnt;
	}

	private boolean fillChunk() throws IOException {
		if (remaining > 0) { // hay datos restantes en un chunk anterior
			return false;
		}
		if (remaining == -1) { // fin de stream
			return true;
		}

		// cambio de trozo
		ChunkedStream.skipChunks(this.source);
		if ((remaining = source.readLength()) == -1) { // fin de stream
			return true;
		}

		assert remaining > 0;

		// pedir siguiente chunk
		sink.writeByte(27);
		sink.flush();

		return false;
	}
}
