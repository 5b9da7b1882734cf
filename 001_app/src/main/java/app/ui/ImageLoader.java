/*
 * Reads a whole file into a byte array and passes it to the owning ImagePanel. Only after that
 * succeeds does it store the file name in the result holder.
 */
package app.ui;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import lib.util.SimpleHolder;

class ImageLoader implements Runnable 
{
	final File file;
	final SimpleHolder result;
	final ImagePanel owner;

	ImageLoader(ImagePanel owner, File file, SimpleHolder result) 
	{
		this.owner = owner;
		this.file = file;
		this.result = result;
	}

	@Override
	public void run() 
	{
		InputStream in = null;

		try {
			byte[] data = new byte[(int) file.length()];
			in = new FileInputStream(file);
			int pos = 0;

			// read may return fewer bytes than asked for, so it loops; a result below 1 means the
			// file ended before its reported length.
			while (pos < data.length) {
				int bytesRead = in.read(data, pos, data.length - pos);

				if (bytesRead < 1) {
					throw new EOFException(file.toString());
				}

				pos += bytesRead;
			}

			owner.set(data);
			result.set(file.getName());
		} catch (Throwable e) {
			// Any failure is rethrown unchecked, with the same message and stack trace.
			RuntimeException ex = new RuntimeException(e.getMessage());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Throwable ignore) {
			}
		}
	}
}
