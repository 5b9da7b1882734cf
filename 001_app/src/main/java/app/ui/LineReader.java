/*
 * Reads a file line by line, either as text through a FileReader or, in binary mode, byte by byte
 * with each byte mapped through CodePageMapper.toLatin1. A line ends at '\n', and carriage returns
 * are dropped wherever they appear. Every exception is rethrown unchanged through rethrow.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class LineReader
{
	private Reader reader;
	private InputStream stream;
	private StringBuilder buffer;
	private boolean eof = false;

	/**
	 * Constructor para leer texto.
	 */

	public LineReader(String path) throws IOException { this(path, false); }

	/**
	 * Constructor para leer datos binarios, convirtiendo cada byte a carácter.
	 */

	public LineReader(String path, boolean binary) throws IOException
	{
		try
		{
			if(binary) stream = new BufferedInputStream(new FileInputStream(path));
			else reader = new BufferedReader(new FileReader(path));
			buffer = new StringBuilder();
		}
		catch(Throwable e) { throw rethrow(e); }
	}

	public String readLine() throws IOException
	{
		try
		{
			// Trace for "ab\n": the first call returns "ab", and the second reaches the end with
			// an empty buffer and returns null. The third call throws EOFException. A last line
			// without '\n' is returned with eof already set, so the next call throws.
			if(eof) throw new EOFException();
			buffer.setLength(0);
			while(true)
			{
				int k = (stream == null ? reader.read() : stream.read());
				if(k == -1) { eof = true; break; }
				if(k == (int)'\n') break;
				if(k == (int)'\r') continue;
				char c;
				if(stream == null) c = (char)k;
				else c = (char)CodePageMapper.toLatin1(k);
				buffer.append(c);
			}
			return (eof && buffer.length() == 0 ? null : buffer.toString());
		}
		catch(Throwable e) { throw rethrow(e); }
	}

	public void closeStreams() throws IOException
	{
		try
		{
			if(reader != null) { reader.close(); reader = null; }
			if(stream != null) { stream.close(); stream = null; }
			buffer = null;
		}
		catch(Throwable e) { throw rethrow(e); }
	}

	// Relanza la excepción sin declararla.

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Declared to return RuntimeException so that callers can write throw rethrow(e) and
		// satisfy flow analysis; it never returns. Because the cast to T is erased, checked
		// exceptions pass through without being declared.
		throw (T)thrown;
	}
}
