/*
 * Background task that opens the document's dedicated transfer connection, reads the stored file
 * size, content stream and name, and starts a thread that copies the content into a new temporary
 * file.
 */
package app.ui;

import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

class DownloadTask extends BackgroundTask {

	DownloadTask(DocumentForm owner, MessageHandler errorReportListener) {
		super(errorReportListener);
		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException {
		owner.openConnection();
		ResultSet result = owner.queryFileRow();
		int size = result.getInt(DocumentForm.FILESIZE_PARAM);
		InputStream inputStream = result.getBinaryStream(DocumentForm.FILEBLOB_PARAM);
		// The temporary file keeps the stored name's extension, so the file can be opened by its
		// type.
		File file = owner.createTempFile(result.getString(DocumentForm.FILENAME_PARAM));
		new Thread(new FileTransfer(owner, inputStream, file, size, true)).start();
	}

	private DocumentForm owner;

}
