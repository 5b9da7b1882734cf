package app.ui;

import db.jdbc.ConnectionFactory;
import lib.util.BitArray;
import lib.util.PlatformUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

/**
 * Compresi&oacute;n y copia de la base de datos.
 * <p>
 * Crea un fichero comprimido GZIP con el siguiente formato:
 * <pre>
 * Cadena <i>BD4_BACKUP</i>. Cabecera del fichero.
 * Entero 4. Identificador de versi&oacute;n.
 * Cadena <i>BD4_SCRIPT</i>. Etiqueta de secci&oacute;n.
 * 		Entero. N&uacute;mero de comandos SQL.
 * 		    Cadena. Comando SQL.
 * 		    ...
 * Cadena <i>BD4_USERS</i>. Etiqueta de secci&oacute;n (opcional).
 * 		Entero. N&uacute;mero de comandos SQL.
 * 		    Cadena. Comando SQL.
 * 		    ...
 * Cadena <i>SYS.PROCEDURES</i> (opcional).
 * 		Entero. N&uacute;mero de procedimientos almacenados.
 * 			Cadena. Nombre procedimiento.
 * 			Entero. Longitud en bytes del CLASSFILE.
 * 			Bytes. Datos CLASSFILE
 * 			...
 * Cadena <i>SYS.TABLES</i>.
 * 		Entero. N&uacute;mero de tablas
 * 			Cadena. Nombre tabla.
 * 			Entero. N&uacute;mero de filas a continuaci&oacute;n.
 * 				Fila.
 * 				...
 * 			...
 * </pre>
 * <p>
 * Si la base de datos entra en modo checkpoint al iniciar la copia (ver
 * {@link #isCheckpointMode}) se conserva el directorio WAL indicado, que puede
 * depurarse con {@link #deleteOldWal}; en caso contrario se bloquean las tablas.
 */
public class DatabaseBackup {
	private Connection connection;
	private String progressPrefix;
	private File backupFile;
	private File walDir;
	private boolean includeProcedures;
	private boolean checkpointMode;
	private ByteArrayWriter chunkBuffer = new ByteArrayWriter(1024 * 256);
	private BinaryDataWriter output;
	/**
	 * Commands are first written to chunkBuffer, so their count is known before the section header
	 * and count are written. writeSection then copies the buffer and resets it for the next
	 * section.
	 */
	private BinaryDataWriter scriptOutput = new BinaryDataWriter(chunkBuffer);
	private LinkedList tables;
	private long lastReportTime;
	/**
	 * Volatile so that a cancel from another thread is seen by the running loops.
	 */
	private volatile boolean running = true;

	public DatabaseBackup(Connection connection, File saveFile) {
		this(connection, saveFile, null, true);
	}
	
	public DatabaseBackup(Connection connection, File saveFile, File walDir) {
		this(connection, saveFile, walDir, true);
	}
	
	public DatabaseBackup(Connection connection, File saveFile, boolean includeProcedures) {
		this(connection, saveFile, null, includeProcedures);
	}

	private DatabaseBackup(Connection connection, File saveFile, File walDir, boolean includeProcedures) {
		this.connection = connection;
		backupFile = saveFile;
		this.walDir = walDir;
		this.includeProcedures = includeProcedures;
	}

	public void backup() throws IOException, SQLException {
		openOutput();
		// Stays true until the file is closed successfully. Any exception, including the cancel
		// exception below or a failing close, closes the output again and deletes the partial
		// backup file.
		boolean close = true;
		try {
			checkpointOrLock();
			writeHeader();
			writeScript();
			writeUsers();
			writeProcedures();
			writeTables();
			// Each step returns early or stops its loop once running is false, so a cancelled
			// backup reaches this point and throws. The finally block then discards the file.
			if (!running)
				throw new SQLException("Se ha cancelado el proceso de copia de seguridad.");
			output.close();
			close = false;
		} finally {
			if (close) {
				output.close();
				backupFile.delete();
			}
		}
	}

	private void openOutput() throws IOException, SQLException {
		if (!running)
			return;
		String dbUrl = connection.getMetaData().getURL();
		final int pos = dbUrl.lastIndexOf('/');
		progressPrefix = dbUrl.substring(pos + 1);
		progressPrefix = "Salvando: " + progressPrefix + " - ";
		output = new BinaryDataWriter(new GZIPOutputStream(new FileOutputStream(backupFile)));
	}

	private void checkpointOrLock() throws IOException, SQLException {
		if (!running)
			return;
		final Statement s = connection.createStatement();
		try {
			reportProgress("Check Point...");
			// A nonzero update count from CHECKPOINT selects checkpoint mode. Otherwise the tables are
			// locked and walDir is cleared, which makes deleteOldWal do nothing.
			checkpointMode = (s.executeUpdate("CHECKPOINT") != 0);
			if (checkpointMode) {
				reportProgress("Check Point Mode...");
				s.executeUpdate("SET CHECKPOINT MODE");
			} else {
				reportProgress("Bloqueando tablas...");
				s.executeUpdate("LOCK TABLE * IN SHARED MODE");
				walDir = null;
			}
		} finally {
			s.close();
		}
		// Columns are read only after checkpointing or locking, so the schema matches the data
		// that is copied.
		tables = SchemaDumper.readColumns(connection, new KeyStateMap());
	}

	/**
	 * Escribe la cabecera del fichero donde se guardar&aacute; la copia de seguridad.
	 */
	private void writeHeader() {
		if (!running)
			return;
		output.writeString("BD4_BACKUP");
		// Must match the version expected by whatever reads the file.
		output.writeInt(4); // ID Versión.
	}

	/**
	 * Escribe la secci&oacute;n con la etiqueta "BD4_SCRIPT" y el n&uacute;mero de comandos SQL seguido por los mismos.
	 */
	private void writeScript() throws IOException, SQLException {
		if (!running)
			return;
		final String msg = progressPrefix + "BD4_SCRIPT" + "... ";
		reportProgress(msg);
		final Statement st = connection.createStatement();
		int numCommands = 0;
		try {
			ResultSet res = st.executeQuery("GET DATABASE SCRIPT");
			while (running && res.next()) {
				scriptOutput.writeString(res.getString(1));
				numCommands++;
				if (shouldReportProgress()) {
					reportProgress(msg + numCommands);
				}
			}
		} finally {
			st.close();
		}
		writeSection("BD4_SCRIPT", numCommands);
	}

	/**
	 * Escribe la secci&oacute;n "BD4_USERS"; s&oacute;lo si se est&aacute; conectado como DBA
	 * con una URL local (sin puerto ni servidor).
	 */
	private void writeUsers() throws IOException, SQLException {
		if (!running)
			return;
		final DatabaseMetaData d = connection.getMetaData();
		final String url = d.getURL();
		final String prefix = "jdbc:bd4://";
		final boolean b = ("DBA".equals(d.getUserName())
				&& (url.startsWith(prefix) && url.indexOf(':', prefix.length()) == -1));
		if (b) {
			reportProgress(progressPrefix + "BD4_USERS" + "... ");
			final int numCommands = SchemaDumper.dumpSchema(connection, scriptOutput);
			// BD4_USERS is left out when there are no commands, while BD4_SCRIPT is always
			// written, even with a count of 0.
			if (numCommands > 0) {
				writeSection("BD4_USERS", numCommands);
			}
		}
	}

	private void writeSection(String header, int numCommands) {
		// Escribe cabecera al fichero.
		output.writeString(header);
		output.writeInt(numCommands);
		// Copia los comandos del buffer al fichero de salida.
		output.writeRange(chunkBuffer.getBuffer(), 0, chunkBuffer.size());
		chunkBuffer.reset();
	}

	private void writeProcedures() throws IOException, SQLException {
		if (!running || !includeProcedures)
			return;
		final String msg = progressPrefix + "SYS.PROCEDURES" + "... ";
		reportProgress(msg);
		Statement st = connection.createStatement();
		try {
			ResultSet res = st.executeQuery("SELECT COUNT FROM SYS.PROCEDURES");
			res.next();
			int n = res.getInt(1);
			int procedureCount =0;
			// With no procedures, the SYS.PROCEDURES tag is not written at all.
			if (n == 0) {
				st.close();
				return;
			}
			output.writeString("SYS.PROCEDURES");
			output.writeInt(n);
			res = st.executeQuery("SELECT NAME,CLASSFILE FROM SYS.PROCEDURES ORDER BY NAME");

			while (running && res.next()) {
				procedureCount++;
				if (shouldReportProgress()) {
					reportProgress(msg + procedureCount + " / " + n);
				}
				byte[] classFile = res.getBytes("CLASSFILE");
				output.writeString(res.getString("NAME"));
				output.writeInt(classFile.length);
				output.writeBytes(classFile);
			}
			st.close();
			// A changed count is reported only when the loop ran to completion. A cancelled loop is
			// handled by backup instead.
			if (running && n != procedureCount)
				throw new SQLException("Durante la realizaci\u00f3n de la copia de seguridad se han modificado los procedimientos almacenados");
		} finally {
			st.close();
		}
	}

	private void writeTables() throws IOException, SQLException {
		if (!running)
			return;
		output.writeString("SYS.TABLES");

		output.writeInt(tables.size());
		Iterator ti = tables.iterator();
		while (running && ti.hasNext()) {
			TableDef tableDef = (TableDef)ti.next();
			writeTable(tableDef);
		}
	}

	/**
	 * Escribe una tabla en el fichero binario. Para ello ejecuta la
	 * sentencia SQL 'SELECT * FROM &lt;tabla&gt;' y desplaza el cursor
	 * resultado escribiendo cada fila.
	 * 
	 * @param tableDef descripci&oacute;n de la tabla a escribir.
	 * @throws IOException si se produce un error de entrada / salida.
	 * @throws SQLException si se produce un error en la consulta SQL.
	 */
	private void writeTable(TableDef tableDef) throws IOException, SQLException {
		Record record = new Record(tableDef);
		String tableName = tableDef.getName();
		String progressMsg = progressPrefix + tableName + "... ";
		reportProgress(progressMsg);
		// Ejecuta consulta y obtiene valores del resultado.
		Statement st = connection.createStatement();
		try {
			// The row count is written before the rows, so the rows that follow must match it.
			// Otherwise the check at the end aborts the backup.
			ResultSet res = st.executeQuery("SELECT COUNT FROM " + tableName); 
			res.next();
			final int tableSize = res.getInt(1);
			int rowCount = 0;
			// Escribe Cabecera de tabla.
			output.writeString(tableName);
			output.writeInt(tableSize);
			// Escribe contenido tabla.
			final int columnCount = tableDef.getColumnCount();
			// One BitArray is reused for every row of this table.
			final BitArray columns = new BitArray(columnCount);
			res = st.executeQuery("SELECT * FROM " + tableName);
			while (running && res.next()) {
				rowCount++;
				if (shouldReportProgress()) {
					reportProgress(progressMsg + rowCount + " / " + tableSize);
				}
				for (int i = 0; i < columnCount; i++) {
					copyValue(record, tableDef, res, i);
				}
				record.writeMasked(output, columns);
			}
			st.close();
			// Comprueba que no se haya modificado el número de registros de la tabla.
			if (running && tableSize != rowCount) {
				throw new SQLException("Error copiando la tabla " + tableName + "\n" + "Comprobaci\u00f3n n\u00ba filas: "
						+ tableSize + " != " + rowCount); 
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Copia el valor de la columna i-&eacute;sima del cursor resultado de ejecutar la
	 * consulta SELECT.
	 * 
	 * @param record conjunto de valores donde se copia el campo.
	 * @param tableDef descripci&oacute;n de la tabla en donde se encontr&oacute; dicho registro.
	 * @param result cursor resultado de la consulta.
	 * @param index la posici&oacute;n de la columna cuyo valor se copiar&aacute;.
	 * @throws SQLException si se produce un error en la consulta SQL.
	 */
	private void copyValue(Record record, TableDef tableDef, ResultSet result, int index) throws SQLException {
		Object value = result.getObject(index + 1);
		// Las columnas de tipo carácter (tipo 7) se reciben como un String de longitud 1
		// y deben convertirse a Character antes de la llamada a setValue.
		if (value != null && tableDef.getColumn(index).getType().getKind() == 7) {
			String text = (String)value;
			assert(text.length() == 1);
			value = Character.valueOf(text.charAt(0));
		}
		record.setValue(index, value, false);
	}

	public boolean isCheckpointMode() {
		return checkpointMode;
	}

	/**
	 * Borra los ficheros de WAL antiguos, y comprime los m&aacute;s recientes
	 * para ahorrar espacio.
	 * 
	 * @param trimDays n&uacute;mero de d&iacute;as,
	 * a partir de la fecha de modificaci&oacute;n del fichero para eliminarlo. Si es null
	 * no se elimina ninguno.
	 * @throws IOException si se produce un error de entrada / salida o se cancela el proceso.
	 */
	public void deleteOldWal(Integer trimDays) throws IOException {
		if (walDir == null || !walDir.isDirectory()) {
			return;
		}
		int progress = 1;
		// The database name is taken from the name of the WAL directory's parent.
		String databaseName = walDir.getParentFile().getName();
		long filterDate = 0;
		long uncompressedSize = 0;
		if (trimDays != null) {
			GregorianCalendar date = new GregorianCalendar();
			// For example, a trimDays of 7 gives a cutoff of now minus 7 days. With null the
			// cutoff stays 0 and nothing is deleted.
			date.add(Calendar.DAY_OF_MONTH, -trimDays);
			filterDate =  date.getTimeInMillis();
		}
		for (File file : walDir.listFiles()) {
			// Files older than the cutoff are deleted whatever their extension. Newer ".dat" files
			// are compressed, and other newer files are left as they are.
			if (file.lastModified() < filterDate) {
				file.delete();
			} else if (file.getName().endsWith(".dat")) {
				// The size accumulates across files, so progress shows a running total.
				uncompressedSize = compressWal(databaseName, file, uncompressedSize);
			}
			if (shouldReportProgress()) {
				reportProgress("Depurando WAL en " + databaseName + ": " + (progress++));
			}
		}
	}

	private long compressWal(String databaseName, File file, long uncompressedSize) throws IOException {
		String extension = ".dat";
		String fileName = file.getPath();
		assert(fileName.endsWith(extension));
		// For example, "wal1.dat" becomes "wal1.gz" in the same directory.
		File gzFile = new File(fileName.substring(0, fileName.length() - extension.length()) + ".gz");
		FileInputStream in = new FileInputStream(file);
		boolean done = false;
		try {
			GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gzFile));
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					uncompressedSize += len;
					if (shouldReportProgress()) {
						String message = " KB";
						long size = uncompressedSize / 1024;
						// For example, 3,000,000 bytes is 2929 KB, which is over 1024, so it is shown as
						// "2 MB" using integer division.
						if (size > 1024) {
							message = " MB";
							size /= 1024;
						}
						reportProgress("Comprimiendo WAL en " + databaseName + ": " + size + message);
					}
				}
			} finally {
				out.close();
			}
			done = true;
		} finally {
			in.close();
			if (!done)
				gzFile.delete();
		}
		// The source is deleted only after the compressed file has been closed. An exception
		// leaves the ".dat" in place.
		file.delete();
		return uncompressedSize;
	}

	private boolean shouldReportProgress() {
		// Limits output to about once per second, since reportProgress resets lastReportTime.
		return System.currentTimeMillis() - lastReportTime > 1000;
	}

	private void reportProgress(String msg) throws IOException {
		// A pending stdout task is treated as a cancel request. The IOException propagates out of
		// backup, which deletes the partial file.
		if (PlatformUtil.hasStdoutPendingTask()) {
			throw new IOException("Se ha cancelado el proceso.");
		}
		lastReportTime = System.currentTimeMillis();
		System.out.println(msg);
	}

	public void cancel() {
		running = false;
	}
	
	public static void main(String[] args) throws IOException, SQLException {
		if (args.length != 2) {
			System.out.println("bd4.Backup\nPARAMETROS:  baseDeDatos nombreFicheroComprimido");
			System.exit(0);
		}
		int pos = 0;
		String srv = "";
		String usr = "DBA", pwd = "SQL"; 
		if (args.length > 2) {
			
		}
		final String dbName = args[pos++];
		final File file = new File(args[pos++]);
		// With srv empty the URL is local, so together with the DBA user the BD4_USERS section is
		// included.
		final Connection conn = ConnectionFactory.connect("jdbc:bd4://" + srv + dbName, usr, pwd);
		conn.setAutoCommit(false);
		new DatabaseBackup(conn, file).backup();
		conn.close();
	}
}
