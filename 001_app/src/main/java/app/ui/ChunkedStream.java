/*
 * Carries a byte stream over a DataReader/DataWriter pair in flow-controlled chunks. The sending
 * side is built with an InputStream and runs pump. Pump writes each block as tag 27, a length and
 * the bytes, then waits until the peer sends a 27 back. The receiving side is built with no stream
 * and gets a ChunkInputStream from asInputStream, which reads those chunks and sends that 27. A
 * tag 10 on the way carries the peer's error, which is rethrown here.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public final class ChunkedStream {

	private final InputStream input;
	
	public ChunkedStream() {
		this.input = null;
	}

	public ChunkedStream(InputStream input) {
		this.input = input;
	}
	
	@SneakyThrows
	public void pump(DataReader reader, DataWriter writer) {
		// read on a non-empty array returns at least one byte or -1, so every chunk length sent is
		// positive, as the receiver asserts; the input is closed even when a write or the peer's
		// error ends the loop.
		final byte[] buf = new byte[12288];
		try {
			int n;
			while ((n = input.read(buf)) != -1) {
				// marca de trozo, longitud y datos
				writer.writeByte(27);
				writer.writeInt(n);
				writer.writeRange(buf, 0, n);
				writer.flush();
				skipChunks(reader);
			}
			// longitud -1: fin de stream
			writer.writeByte(27);
			writer.writeInt(-1);
			writer.flush();
		} finally {
			input.close();
		}
	}
	
	public InputStream getInput() {
		assert input != null;
		return input;
	}

	public InputStream asInputStream(DataReader reader, DataWriter writer) {
		return input == null ? new ChunkInputStream(reader, writer) : input;
	}
	
	static void skipChunks(DataReader reader) throws IOException {
		int tag;
		// leer hasta la marca de trozo
		while ((tag = reader.readTag()) != 27) {
			if (tag == 10) { // excepción recibida
				throw readError(reader);
			}
			if (tag != 0) {
				throw new IOException("Dato inesperado: " + tag);
			}
		}
	}

	// err
	
	private static IOException readError(DataReader reader) {
		final String message = reader.readString();
		final int frameCount = reader.readShort();
		final StackTraceElement[] stackTrace = new StackTraceElement[frameCount];
		for (int i = 0; i < frameCount; ++i) {
			final String className = reader.readString();
			final String methodName = reader.readString();
			String fileName = reader.readString();
			final int lineNumber = reader.readShort();
			// An empty name is stored as null, the value StackTraceElement takes for an unknown
			// file.
			if (fileName.length() == 0) {
				fileName = null;
			}
			stackTrace[i] = new StackTraceElement(className, methodName, fileName, lineNumber);
		}
		final IOException error = new IOException(message);
		final StackTraceElement[] existing = error.getStackTrace();
		// The remote frames come first and the local ones follow, so the trace reads from the
		// peer's failure down to where this side received it.
		final StackTraceElement[] combined = new StackTraceElement[frameCount + existing.length];
		System.arraycopy(stackTrace, 0, combined, 0, frameCount);
		System.arraycopy(existing, 0, combined, frameCount, existing.length);
		error.setStackTrace(combined);
		return error;
	}
}
