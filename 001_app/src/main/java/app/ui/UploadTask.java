package app.ui;

import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tarea para descargar el documento seleccionado en un fichero.
 */
class UploadTask extends BackgroundTask {

	UploadTask(DocumentForm owner, MessageHandler errorReportListener, File file) {
		super(errorReportListener);
		this.owner = owner;
		this.file = file;
	}

	@Override
	public void perform() throws SQLException {
		owner.openConnection();
		// La consulta abierta portará el tamaño y el BLOB del fichero
		ResultSet result = owner.queryFileRow();
		int size = result.getInt(DocumentForm.FILESIZE_PARAM);
		InputStream inputStream = result.getBinaryStream(DocumentForm.FILEBLOB_PARAM);
		// Writes to the file the user chose; openAfter is false, so the file is not opened.
		new Thread(new FileTransfer(owner, inputStream, file, size, false)).start();
	}

	private DocumentForm owner;
	private File file;

}
