/*
 * Writes the owning ImagePanel's current bytes to the file in one call. Any failure, including
 * null data, is rethrown as a RuntimeException with the original message and stack trace.
 */
package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

class ImageSaver implements Runnable 
{
	final File file;
	final ImagePanel owner;

	ImageSaver(ImagePanel owner, File file) 
	{
		this.owner = owner;
		this.file = file;
	}

	@Override
	public void run() 
	{
		OutputStream out = null;

		try {
			out = new FileOutputStream(file);
			out.write(owner.data, 0, owner.data.length);
		} catch (Throwable e) {
			RuntimeException ex = new RuntimeException(e.getMessage());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Throwable ignore) {
			}
		}
	}
}
