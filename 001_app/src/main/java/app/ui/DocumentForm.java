package app.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import db.jdbc.ConnectionFactory;
import lib.util.SimpleHolder;
import lib.util.TextUtil;
import lib.util.TodayHolder;
import lombok.SneakyThrows;

/**
 * Gestor de documentos y conexión para transferirlos.
 */
public abstract class DocumentForm extends TableLookupForm {

	/**
	 * Crea un gestor de documentos para usar desde un formulario existente.
	 *
	 * @param frame
	 * 		Ventana interna que usará el formulario.
	 * @param parent
	 * 		Formulario desde el que el usuario inicia la gestión.
	 */
	public DocumentForm(FormWindow frame, DataForm parent) {
		// By default the parent's key columns also group the documents.
		this(frame, parent, TextUtil.joinCsv(parent.getKeyColumns()));
	}

	/**
	 * Crea un gestor de documentos para usar desde un formulario existente.
	 *
	 * @param frame
	 * 		Ventana interna que usará el formulario.
	 * @param parent
	 * 		Formulario desde el que el usuario inicia la gestión.
	 * @param groupBy
	 * 		Lista de columnas separada por comas que precede a <b>FILE</b> en la clave de los documentos.
	 */
	public DocumentForm(FormWindow frame, DataForm parent, String groupBy) {
		this(frame, parent, parent.getTableName(), TextUtil.joinCsv(parent.getKeyColumns()), groupBy);
	}

	/**
	 * Crea un gestor de documentos para usar desde un formulario existente.
	 *
	 * @param frame
	 * 		Ventana interna que usará el formulario.
	 * @param parent
	 * 		Formulario desde el que el usuario inicia la gestión.
	 * @param parentTable
	 * 		Tabla del formulario padre; la tabla de documentos es <b>DOC</b> seguido de su nombre.
	 * @param parentKeyNames
	 * 		Lista de columnas separada por comas para vincular los documentos con el formulario padre.
	 * @param groupFields
	 * 		Lista de columnas separada por comas que precede a <b>FILE</b> en la clave de los documentos.
	 */
	public DocumentForm(FormWindow frame, DataForm parent,
			String parentTable, String parentKeyNames, String groupFields) {
		// The document table name is DOC followed by the parent table, so "X" gives "DOCX".
		super(frame, DATA_PREFIX + parentTable, "Documentos");
		setProcName("FRM_DOCS");
		setSearchEnabled(true);
		this.groupFields = groupFields;
		// Definir la estructura del formulario de documentos y su vínculo con el padre
		setupColumns();
		linkParent(parent, parentKeyNames);
		// Concretar la estructura que puede mostrarse en la vista
		setupGrid();
		// Configurar la barra de progreso
		setupProgress();
	}

	/**
	 * The key is the group columns followed by FILE, and the form is opened with that key.
	 */
	private void setupColumns() {
		Row keyRecord = getRecord();
		String[] groupColumns = TextUtil.splitCsv(groupFields);
		for (String columnName : groupColumns)
			keyRecord.addColumn(columnName);
		keyRecord.addColumn(ID_COLUMN);
		keyRecord.addColumn(NAME_COLUMN, descriptionField);
		keyRecord.addColumn(DATE_COLUMN, dateField);
		keyRecord.addColumn(NOTES_COLUMN, notesField);
		setKeyColumns(groupFields + "," + ID_COLUMN);
		addDefaultValue(dateField, new TodayHolder());
		// Registro ficticio con la tabla adicional
		Row files = new Row();
		// CODE shares the FILE holder, so NAME is read from the FILES row of the document's file.
		// The link only reads: FRM_DOCS writes and deletes the FILES row through FILES. showError
		// adds it as a lookup link, which buildQuery joins as "FILES C<i>" to fill fileNameField;
		// as a detail table (addDetailTable) FRM_TABLE would write the FILES row too, and the
		// upload would fail.
		files.addColumn("CODE", keyRecord.holderOf(ID_COLUMN));
		files.addColumn("NAME", fileNameField);
		showError("CODE", files, FILE_TABLE);
	}

	private void setupGrid() {
		BrowsePanel grid = getTable();
		StringBuilder sortKey = new StringBuilder();
		// Every group column sorts descending, ahead of date and id.
		for (String sortField : TextUtil.splitCsv(groupFields))
			sortKey.append(sortField + " DESC,");
		// addBooleanField lays out a date cell (type 5, a DateField), as CambiosPanel's FECHA.
		grid.addBooleanField(DATE_COLUMN, "Fecha", sortKey + DATE_COLUMN + " DESC," + ID_COLUMN + " DESC");
		grid.addWideField(NAME_COLUMN, "Descripción", 30, groupFields + "," + NAME_COLUMN + "," + ID_COLUMN);
		grid.addFilter(ID_COLUMN, "CODE", FILE_TABLE);
		String fileColumn = columnNameOf(fileNameField);
		grid.addColumn(fileColumn);
		grid.addLookupField("Tipo", 5, new ExtensionExtractor(this, fileColumn));
	}

	private void setupProgress() {
		// The font is capped at 16 points for large dialog fonts.
		if (UiHelper.dialogFont.getSize() > 16)
			progressBar.setFont(UiHelper.dialogFont.deriveFont(16f)); // Mostrar con un tamaño razonable
		progressBar.setStringPainted(true);
		// An empty string keeps the text area painted even before a transfer starts.
		progressBar.setString("");	// Mostrar siempre la barra de progreso
		// Cancelar mediante pulsación de la tecla ESC
		String CANCEL_ACTION = "cancelar";
		CancelAction cancelAction = new CancelAction(this);
		// ESC works anywhere in the focused window, not only on the progress bar, and closes the
		// form window.
		progressBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CANCEL_ACTION);
		progressBar.getActionMap().put(CANCEL_ACTION, cancelAction);
	}

	public JComponent createEditorPanel() {
		FormPanel form = new FormPanel();
		form.setBorder(new LabeledBorder());
		form.addRow("Fecha:", dateField);
		form.addRow("Descripción:", descriptionField);
		return wrapPanel(form);
	}

	public JComponent createSearchPanel() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabeledField("Fecha:", dateField);
		form.addLabeledField(" Descripción:", descriptionField);
		return wrapPanel(form);
	}

	private JComponent wrapPanel(JComponent form) {
		JPanel editorPanel = new JPanel(new BorderLayout());
		// The cross-platform look and feel gets one extra pixel on the right.
		if (UiHelper.isCrossPlatformLookAndFeel())
			editorPanel.setBorder(new EmptyBorder(2, 2, 2, 3));
		else
			editorPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		editorPanel.add(progressBar, BorderLayout.CENTER);
		StackPanel rightPanel = new StackPanel(true);
		rightPanel.add(form);
		rightPanel.add(new JLabel(" Observaciones:"));
		rightPanel.add(notesField, 1);
		rightPanel.add(editorPanel);
		SplitPane splitPane = new SplitPane(true, getTable(), rightPanel);
		splitPane.setResizeWeight(1);	// Asignar todo el espacio a la tabla al redimensionar la ventana
		return splitPane;
	}

	/**
	 * Al insertar, elige el documento y lo envía al servidor en segundo plano.
	 */
	@Override
	@SneakyThrows
	public boolean canSave() {
		// A new document is not saved by the save action: a file is picked and uploaded, and the
		// upload saves the record on its own thread.
		if (isNewRecord()) {
			try {
				if (chooseFileToUpload())
					// Seleccionado un nuevo documento, enviar al servidor
					new Thread(new UploadWorker(this)).start();
			} catch (IOException e) {
				// The IOException is rethrown as an SQLException with the same stack trace; the
				// method does not declare it, so the throw goes through SneakyThrows.
				SQLException ex = new SQLException(e.getMessage());
				ex.setStackTrace(e.getStackTrace());
				throw ex;
			}
			return false;
		}
		return super.canSave();
	}

	/**
	 * Elige un nuevo documento guardando su nombre para indicarlo al usuario.
	 */
	private boolean chooseFileToUpload() throws IOException {
		FileDialogHelper dialog = new FileDialogHelper();
		dialog.setTitle("Seleccionar Documento");
		if (!dialog.showOpenDialog(getApplication()))
			return false;
		File file = dialog.getFileWithExtension();
		// Dimensión máxima 2^31-1 bytes (2GB)
		long fileLength = file.length();
		if (fileLength > Integer.MAX_VALUE)
			throw new IOException("El tamaño del fichero no debe superar 2GB.");
		putExtraParam(FILENAME_PARAM, (Object)file.getName());
		putExtraParam(FILESIZE_PARAM, Integer.valueOf((int)fileLength));
		putExtraParam(FILEBLOB_PARAM, new ProgressInputStream(this, file));
		// An empty description defaults to the file name, cut to 40 characters to match the field
		// width.
		if (descriptionField.get() == null) {
			String fileName = file.getName();
			if (fileName.length() > 40)
				fileName = fileName.substring(0, 40);
			descriptionField.set(fileName);
		}
		return true;
	}

	@Override
	public void showMenu() throws SQLException {
		// No menu while a transfer is running or the form is read-only.
		if (isNewRecord() || isReadOnly())
			return;
		String openMenuItem = "Abrir el documento";
		String saveMenuItem = "Guardar una copia del documento                ";
		// The menu is built once; selections are matched by their label text.
		if (popupMenu == null) {
			popupMenu = new OptionDialog(getApplication(), getTitle() + " - Menú");
			popupMenu.addStringOption(openMenuItem);
			popupMenu.addStringOption(saveMenuItem);
		}
		Object selectedValue = popupMenu.showAndGetSelection();
		if (openMenuItem.equals(selectedValue))
			openDocument();
		else if (saveMenuItem.equals(selectedValue))
			saveDocument();
	}

	private void openDocument () throws SQLException {
		// Downloads the selected document to a temporary file and opens it afterwards.
		BackgroundTask downloadTask = new DownloadTask(this, this);
		downloadTask.execute();
	}

	private void saveDocument() throws SQLException {
		FileDialogHelper dialog = new FileDialogHelper();
		dialog.setTitle("Guardar Documento");
		dialog.setFileName((String)fileNameField.get());
		if (!dialog.showSaveDialogConfirmed(getApplication()))
			return;
		File file = dialog.getFileWithExtension();
		// Obtener el documento seleccionado del servidor y guardarlo en el fichero
		BackgroundTask downloadTask = new UploadTask(this, this, file);
		downloadTask.execute();
	}

	@SneakyThrows
	File createTempFile(String fileName) {
		String title = fileName, extension = null;
		// "report.pdf" gives prefix "report_" and suffix ".pdf"; with no dot the suffix is null
		// and Java uses ".tmp".
		int dotPos = fileName.lastIndexOf('.');
		if (dotPos != -1) {
			title = fileName.substring(0, dotPos);
			extension = fileName.substring(dotPos);
		}
		try {
			File tmp = File.createTempFile(title + "_", extension);
			tmp.deleteOnExit();
			return tmp;
		} catch (IOException e) {
			SQLException ex = new SQLException(e.getMessage());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
	}

	/**
	 * Realiza una consulta para obtener las columnas <b>FILENAME</b>, <b>FILESIZE</b> y <b>FILEBLOB</b>.
	 */
	final ResultSet queryFileRow() throws SQLException {
		// Si la consulta falla se cierra la conexión de transferencia
		PreparedStatement pstmt = connection.prepareStatement("CALL " + getProcName() + " (?,?)");
		pstmt.setObject(1, getTableName());
		pstmt.setObject(2, getRecord().getValueByName(ID_COLUMN));
		ResultSet result = null;
		try {
			result = pstmt.executeQuery();
			result.next();
		} finally {
			// The connection is closed only when the query itself fails; the field is cleared
			// before closing, so getConnection falls back to the main connection.
			if (result == null) {
				Connection tmpc = connection;
				connection = null;
				tmpc.close();
			}
		}
		return result;
	}

	/**
	 * Prepara la barra de progreso con un mensaje y un valor máximo
	 * desde la cola de eventos de Swing.
	 */
	void setProgress(String progressMessage, int maxBlockSize) {
		EventQueue.invokeLater(new ProgressRangeUpdate(this, maxBlockSize, progressMessage));
	}

	/**
	 * Fija el valor del progreso desde la cola de eventos de Swing.
	 */
	void updateProgress(int value) {
		EventQueue.invokeLater(new ProgressValueUpdate(this, value));
	}

	/**
	 * Devuelve la conexión de transferencia si está abierta.
	 */
	@Override
	public Connection getConnection() {
		// While a transfer connection is open, all data access, including commitChanges, goes
		// through it.
		return connection == null ? super.getConnection() : connection;
	}

	/**
	 * Abre una conexión exclusiva para transferir los datos.
	 */
	final void openConnection() throws SQLException {
		// Precondition: no transfer connection is open.
		assert connection == null;
		// Desacoplar la conexión de transferencia de la de datos de la aplicación
		Application mainFrame = getApplication();
		Connection mainConnection = mainFrame.getConnection();
		ConnectionSettings properties = mainFrame.getCredentials();
		// A separate connection with the same URL and credentials keeps long transfers off the
		// application's connection; autocommit makes each statement final on its own.
		connection = ConnectionFactory.connect(mainConnection.getMetaData().getURL(),
				properties.getUser(), properties.getPassword());
		connection.setAutoCommit(true);
	}

	/**
	 * Si hay una transferencia en curso la interrumpe en lugar de cancelar.
	 */
	@Override
	public boolean canClear() {
		// With no transfer running, a normal cancel is allowed.
		if (connection == null)
			return true;
		// Clearing the flag makes ProgressInputStream report end of stream, which stops the
		// transfer instead of cancelling the form.
		cancelled = false;
		return false;
	}

	/**
	 * Activa o desactiva la barra de progreso.
	 */
	@Override
	public void setActive(boolean value) {
		if (!value)
			progressBar.requestFocusInWindow();	// Validar el campo al desactivar
		// Activar o desactivar los controles por defecto
		MaintenanceToolBar toolbar = window().getToolbar();
		toolbar.save.setEnabled(value);
		toolbar.clear.setEnabled(value);
		toolbar.delete.setEnabled(value);
		toolbar.undo.setEnabled(value);
		toolbar.menu.setEnabled(value);
		super.setActive(value);
		// Mover el foco si estaba en la barra de progreso
		if (value && progressBar.isFocusOwner()) {
			if (isNewRecord()) {
				try {
					clearTable();
				} catch (SQLException e) {
					cancelWith(e);
				}
			} else {
				getTable().focusCurrentCell();
			}
		}
	}

	/**
	 * Activa o desactiva el formulario desde la cola de eventos de Swing.
	 */
	void setBusyLater(boolean value) {
		// Safe to call from worker threads; the change runs on the Swing event thread.
		EventQueue.invokeLater(new BusyUpdate(this, value));
	}

	private static final String ID_COLUMN = "FILE";
	private static final String NAME_COLUMN = "NOMBRE";
	private static final String DATE_COLUMN = "FECHA";
	private static final String NOTES_COLUMN = "OBSERV";

	private static final String DATA_PREFIX = "DOC";
	private static final String FILE_TABLE = "FILES";
	static final String FILENAME_PARAM = "FILENAME";
	static final String FILESIZE_PARAM = "FILESIZE";
	static final String FILEBLOB_PARAM = "FILEBLOB";

	private String groupFields;

	private CodeTextField dateField = new DateField();
	private CodeTextField descriptionField = new CodeTextField(40);
	private MultiLineTextPanel notesField = new MultiLineTextPanel(2, 2);
	private SimpleHolder fileNameField = new SimpleHolder();

	private OptionDialog popupMenu;
	JProgressBar progressBar = new JProgressBar();
	Connection connection;
	/**
	 * Read and written from both transfer and event threads.
	 */
	volatile boolean cancelled;

}
