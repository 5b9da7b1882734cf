/*
 * Runs one report job on its own thread, from connection and query through to the chosen
 * destination: screen, printer, PDF, Excel or mail. The constructor computes the printable bounds.
 * Depending on the destination, it asks for an Excel file or builds the viewer frame and its
 * toolbar listeners. For viewer destinations, connectAndPrepare fills reportView and headerLayout,
 * which event-queue helpers read later. Child frames register in openChildren, and when the last
 * one unregisters, a ReportFinisher releases the page view. Progress messages double as
 * cancellation checks.
 */
package app.ui;

import db.jdbc.ConnectionFactory;
import db.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

/**
	Este hilo se utiliza al generar informes.
*/

public class ReportThread extends Thread {

	/**
	 * Copied from the job at construction: autoPrint from allowPrint and showProgress from
	 * allowPreview. showProgress decides whether a ProgressFrame is used and whether printing goes
	 * through a preview frame.
	 */
	final boolean autoPrint;
	final boolean showProgress;
	final String format;
	final int copies;

	private File excelFile;

	/**
		Opciones que se pasan a las consultas del informe.
	*/

	private Row queryOptions;

	/**
	 * Printable area: page size minus margins, with the margins applied across swapped axes in
	 * landscape.
	 */
	private Rectangle pageBounds;

	/**
		Vista activa de la página que se está generando.
	*/

	CachingPageSource reportView;

	/**
		Diseño de la cabecera de página, o null si el informe no tiene.
	*/

	PageSource headerLayout;

	/**
	 * Frames currently showing this report. Access is guarded by the set's own monitor, because
	 * listeners and runnables register and unregister them.
	 */
	private final HashSet openChildren = new HashSet();

	/**
		Tamaño de la página.
	*/

	Dimension pageSize;

	Insets pageMargins;

	boolean portrait;

	boolean fitToPage;

	private SQLQuery dataQuery;

	/**
	 * Marked volatile because it is created on the report thread and read by event-queue
	 * runnables.
	 */
	volatile ProgressFrame progressFrame;

	final ReportBase job;

	ViewerFrame internalFrame;

	/**
		Rellena el hilo con los valores de la página obtenida del constructor del informe.
	*/

	public ReportThread(ReportBase job, Row queryOptions) {
		// Uses the job's page settings and orientation, with fitToPage set to true.
		this(job, queryOptions, job.pageSize, job.pageMargins, job.portrait, true);
	}

	/**
		Rellena el hilo con los valores de la página proporcionados.
	*/

	public ReportThread(ReportBase job, Row queryOptions, Dimension pageSize, Insets pageMargins) {
		// Uses caller-supplied size and margins, always in portrait and without fitToPage.
		this(job, queryOptions, pageSize, pageMargins, true, false);
	}

	/**
		Rellena el hilo con los valores de la página proporcionados.
	*/

	private ReportThread(ReportBase job, Row queryOptions, Dimension pageSize, Insets pageMargins, boolean portrait, boolean fitToPage) {
		super();

		this.job = job;

		setPriority(Thread.NORM_PRIORITY);

		/*
			Hace una copia del registro de opciones.
		*/

		if (queryOptions != null) {
			this.queryOptions = new Row(queryOptions);
		}

		/*
			Rellena los datos leídos del constructor del informe.
		*/

		autoPrint = job.allowPrint;
		showProgress = job.allowPreview;

		format = job.outputName;
		copies = job.copies;

		this.pageSize = pageSize;
		this.pageMargins = pageMargins;

		this.portrait = portrait;
		this.fitToPage = fitToPage;

		if (this.portrait) {
			// Example: a 595x842 page with a margin of 20 on every side gives bounds of 555x802.
			pageBounds = new Rectangle(0, 0,
				this.pageSize.width - this.pageMargins.left - this.pageMargins.right,
				this.pageSize.height - this.pageMargins.top - this.pageMargins.bottom
			);
		} else {
			// Landscape subtracts top and bottom from the width, and left and right from the
			// height. With top and bottom of 30 and left and right of 20 on 595x842, the bounds
			// are 535x802.
			pageBounds = new Rectangle(0, 0,
				this.pageSize.width - this.pageMargins.top - this.pageMargins.bottom,
				this.pageSize.height - this.pageMargins.left - this.pageMargins.right
			);
		}

	/*
		Pide el archivo de destino si el informe se exporta a Excel.
	*/

		if (job.getDestination().equals("Excel")) {
			String dialogTitle = job.title + " - " + "Excel";
			FileDialogHelper dialog = new FileDialogHelper();
			dialog.setTitle(dialogTitle);
			dialog.setFileName("documento.xlsx");
			dialog.setExtension("xlsx");
			if (dialog.showSaveDialogConfirmed(job.getOwner())) {
				excelFile = dialog.getFileWithExtension();
			}
			// Returns whether or not a file was chosen; if excelFile stays null, runExcel does
			// nothing.
			return;
		}

		// Only the screen destination builds the viewer frame; for printer, PDF and mail,
		// internalFrame stays null.
		if (!job.getDestination().equals("Pantalla")) {
			return;
		}

	/*
		Prepara la ventana interna si el informe es para pantalla.
	*/

		MaintenanceToolBar settings = job.getOwner().getToolBar();
		ActionListener saveListener = new PlainPreviewListener(this, job);
		ActionListener signListener = new SignedPreviewListener(this, job);
		ActionListener printListener = new PrintListener(this, job);

		internalFrame = new ViewerFrame(
			job.title,
			settings.first,
			settings.previous,
			settings.next,
			settings.last,
			settings.search,
			settings.searchAgain
		);

		internalFrame.addInternalFrameListener(new ReportFrameListener(this, job, settings, saveListener, printListener, signListener));

		try {
			job.getOwner().getDesktop().add(internalFrame);
			// Clamping may reset job.pageBounds to null, in which case the frame is maximized
			// instead of placed.
			clampSavedBounds();
			if (job.pageBounds == null) {
				internalFrame.setMaximum(true);
			} else {
				internalFrame.setBounds(job.pageBounds);
			}
		} catch (PropertyVetoException ignore) {
		}
	}

	public void setDataQuery(SQLQuery q) {
		dataQuery = q;
	}

	public SQLQuery getDataQuery() {
		return dataQuery;
	}

	/**
	 * A synchronous report shares the application's main connection, which this thread must not
	 * close. The auxiliary connection of an asynchronous report belongs to this thread, which
	 * closes it only when runAsync is set.
	 */
	private Connection openConnection() throws SQLException {
		Application app = job.getOwner();
		Connection con = app.getConnection();
		/* Si el informe no es asíncrono devuelve la conexión a la base de datos principal. */
		if (!job.runAsync) {
			return con;
		}
		/* Si el informe es asíncrono, abre una conexión auxiliar con la base de datos. */
		ConnectionSettings cred = app.getCredentials();
		Connection cx = ConnectionFactory.connect(con.getMetaData().getURL(), cred.getUser(), cred.getPassword());
		/* La conexión auxiliar trabaja sin autocommit. */
		cx.setAutoCommit(false);
		return cx;
	}

	/**
		Realiza el informe dependiendo del destino.
	*/

	@Override
	public void run() {
		try {
			String destination = job.getDestination();
			job.destinationType = null;
			if (destination.equals("Excel")) {
				runExcel();
			} else if (destination.equals("Mail")) {
				runMail();
			} else {
				// For screen, printer and PDF, a synchronous job renders every page here before
				// the result is shown. An asynchronous job shows the result first and then renders
				// on its own connection in finishPages.
				Connection connection = connectAndPrepare(destination);
				runViewer();
				showResult(destination);
				finishPages(connection);
			}
		} catch (Throwable error) {
			job.reportError(error);
		} finally {
			if (progressFrame != null) {
				progressFrame.dispose();
			}
			// The viewer frame is disposed when no view was built or its rendering did not finish,
			// for example after an error or a cancellation.
			if (internalFrame != null && (reportView == null || !reportView.isFinished())) {
				internalFrame.dispose();
			}
		}
	}

	/**
	 * Runs only for synchronous jobs; the data query is closed even if rendering throws.
	 */
	private void runViewer() {
		if (!job.runAsync) {
			try {
				reportView.run();
			} finally {
				if (dataQuery != null) {
					dataQuery.close();
				}
			}
		}
	}

	/**
	 * Asynchronous counterpart of runViewer, which also closes the auxiliary connection owned by
	 * this thread.
	 */
	private void finishPages(Connection connection) throws SQLException {
		if (job.runAsync) {
			try {
				reportView.run();
			} finally {
				if (dataQuery != null) {
					dataQuery.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		}
	}

	private void showResult(String destination) {
		EventQueue.invokeLater(new ResultDisplayRunnable(this, destination));
	}

	private void runExcel() throws IOException, SQLException {
		if (excelFile == null) {
			return;
		}
		PrintContext ctx = new PrintContext(excelFile);
		Connection connection = connectAndPrepare("Excel");
		RowSource source = null;
		try {
			source = createExcelReader(ctx, connection, queryOptions);
			int rowCount = 0;
			long startTime = 0;
			while (source.nextRow()) {
				rowCount++;
				// startTime begins at 0, so the first row always reports. After that, a message
				// appears at most every 500 ms, and each one may throw on cancellation.
				if (System.currentTimeMillis() - startTime > 500) {
					reportProgress("Línea:  " + rowCount);
					startTime = System.currentTimeMillis();
				}
			}
		} finally {
			if (source != null) {
				source.close();
			}
			if (dataQuery != null) {
				dataQuery.close();
			}
			if (job.runAsync) {
				connection.close();
			}
			if (showProgress) {
				progressFrame.dispose();
			}
		}
	}

	/**
	 * Paints each page into the document from reportPage.getEffect(), drawing the header page
	 * first when there is one. The document is passed through applyEffect after each page. The
	 * finally block writes the document and deletes its temp file whether or not painting
	 * succeeded.
	 */
	private void runMail() throws SQLException {
		Connection connection = connectAndPrepare("Mail");
		PageSource reportPage = null;
		PdfDocument document = null;
		File tempFile = null;
		try {
			PageSource headerPage = createHeaderLayout(pageBounds, connection, queryOptions);
			Rectangle sourceBounds = headerPage == null ? pageBounds : headerPage.copyBounds();
			reportProgress("Realizando Consulta...");
			reportPage = createLayout(sourceBounds, connection, queryOptions);
			long startTime = 0;
			document = reportPage.getEffect();
			tempFile = document.getFile();
			// Pages are numbered from 1, and the loop stops at the first null that pageAt returns.
			for (int pageNumber = 1; ; pageNumber++) {
				PageFrame current = reportPage.pageAt(pageNumber);
				if (current == null) {
					break;
				}
				RenderContext ctx = RenderContext.create();
				Graphics2D g2 = document.newPage();
				if (headerPage != null) {
					PageFrame header = headerPage.pageAt(pageNumber);
					if (header != null) {
						Element.paintElement(ctx, g2, header);
					}
				}
				Element.paintElement(ctx, g2, current);
				g2.dispose();
				if (System.currentTimeMillis() - startTime > 500) {
					reportProgress("Página:  " + pageNumber);
					startTime = System.currentTimeMillis();
				}
				document = reportPage.applyEffect(document);
			}
		} finally {
			if (reportPage != null) {
				reportPage.reset();
			}
			if (dataQuery != null) {
				dataQuery.close();
			}
			if (job.runAsync) {
				connection.close();
			}
			if (document != null) {
				document.writeDocument();
			}
			if (tempFile != null) {
				tempFile.delete();
			}
			if (showProgress) {
				progressFrame.dispose();
			}
		}
	}

	/**
	 * Opens the connection and runs the optional preparation query, whose first-column rows become
	 * progress messages. For viewer destinations, it also builds headerLayout and reportView. On
	 * any failure, it closes the data query and an asynchronous connection, then rethrows as
	 * SQLException, wrapping other throwables with their message and stack trace.
	 */
	private Connection connectAndPrepare(String destination) throws SQLException {
		if (showProgress) {
			progressFrame = new ProgressFrame(job);
			EventQueue.invokeLater(new ProgressShowRunnable(this));
		}
		Connection connection = null;
		try {
			reportProgress("Conectando...");
			connection = openConnection();
			reportProgress("Preparando Consulta...");
			SQLQuery query = createQuery(connection, queryOptions);
			if (query != null) {
				query.setFetchSize(1);
				query.run();
				for (; query.hasNext(); query.next()) {
					reportProgress(query.getString(1));
				}
				// When the preparation query is also the data query, it stays open for rendering
				// and is closed later.
				if (query != dataQuery) {
					query.close();
				}
			}

			if (destination.equals("Excel") || destination.equals("Mail")) {
				return connection;
			}

			reportProgress("Preparando Página...");
			headerLayout = createHeaderLayout(pageBounds, connection, queryOptions);
			// With a header, the body is laid out in headerLayout.copyBounds() instead of the full
			// page bounds.
			Rectangle sourceBounds = headerLayout == null ? pageBounds : headerLayout.copyBounds();
			reportProgress("Realizando Consulta...");
			PageSource layout = createLayout(sourceBounds, connection, queryOptions);
			// The caching view is buffered only for screen and PDF; the printer gets an unbuffered
			// view.
			reportView = createViewer(layout, destination.equals("Pantalla") || destination.equals("PDF"));
			reportProgress("Obteniendo Resultados...");
			return connection;
		} catch (Throwable error) {
			try {
				if (dataQuery != null) {
					dataQuery.close();
				}
				if (connection != null && job.runAsync) {
					connection.close();
				}
			} catch (Throwable ignore) {
			}
			if (error instanceof SQLException) {
				throw (SQLException) error;
			}
			SQLException wrapper = new SQLException(error.getMessage());
			wrapper.setStackTrace(error.getStackTrace());
			throw wrapper;
		}
	}

	protected CachingPageSource createViewer(PageSource base, boolean buffered) {
		return new CachingPageSource(base, buffered);
	}

	/**
	 * Does nothing when there is no view yet. For signing, it clears the owner's options and takes
	 * the key and certificate, and opens nothing if either is missing. If getOptions returns null,
	 * the export goes ahead unsigned.
	 */
	void showSignableFrame(boolean showSignOptions) {
		if (reportView == null) {
			return;
		}
		PrivateKey privateKey = null;
		X509Certificate certificate = null;
		if (showSignOptions) {
			CertificateHolder options = job.getOwner().getOptions();
			if (options != null) {
				options.clear();
				privateKey = options.takePrivateKey();
				certificate = options.takeCertificate();
				if (privateKey == null || certificate == null) {
					return;
				}
			}
		}
		PdfExportFrame exportFrame = new PdfExportFrame(job.title, pageSize, pageMargins, reportView, headerLayout);
		exportFrame.addInternalFrameListener(new SignedFrameClosedListener(this, exportFrame));
		// The frame is registered before it joins the desktop, so its close listener finds it in
		// openChildren.
		registerChild(exportFrame);
		job.getOwner().getDesktop().add(exportFrame);
		exportFrame.exportPdf(privateKey, certificate);
	}

	/**
		Imprime el informe, con vista previa si se muestra el progreso.
	*/

	final void printReport() {
		if (reportView == null) {
			return;
		}
		// Without a progress frame, printing runs on a background PrintThread that uses the job's
		// streams. Otherwise it goes through a registered PrintJobFrame preview.
		if (!showProgress) {
			lib.util.StreamedThread thread = new PrintThread(this);
			thread.setOutStream(job.getOutStream());
			thread.setErrStream(job.getErrStream());
			thread.setPriority(5);
			thread.start();
		} else {
			PrintJobFrame printFrame = new PrintJobFrame(job.title, pageSize, pageMargins, portrait, fitToPage, reportView, headerLayout, autoPrint, format, copies);
			printFrame.addInternalFrameListener(new PreviewFrameClosedListener(this, printFrame));
			registerChild(printFrame);
			job.getOwner().getDesktop().add(printFrame);
			printFrame.restoreFrame();
			printFrame.startPrinting();
		}
	}

	void registerChild(BaseInternalFrame child) {
		synchronized (openChildren) {
			openChildren.add(child);
		}
	}

	/**
	 * When the last child leaves and a view still exists, finishing is queued through
	 * job.runLater. ReportFinisher then sets reportView to null, so later print or export calls
	 * return at once.
	 */
	void unregisterChild(BaseInternalFrame child) {
		synchronized (openChildren) {
			openChildren.remove(child);
			if (openChildren.isEmpty() && reportView != null) {
				job.runLater(new ReportFinisher(this));
			}
		}
	}

	/**
	 * Acts as a cancellation point. With a progress frame, it throws once the user has cancelled.
	 * A synchronous job without one throws when PlatformUtil reports a pending stdout task, and
	 * otherwise prints to stdout. An asynchronous job without a progress frame is silent.
	 */
	private void reportProgress(String message) throws SQLException {
		if (showProgress) {
			progressFrame.updateMessage(message);
		} else if (!job.runAsync) {
			if (lib.util.PlatformUtil.hasStdoutPendingTask()) {
				throw new SQLException("Se ha cancelado el proceso.");
			} else {
				System.out.println(message);
			}
		}
	}

	public Rectangle getPageBounds() {
		return pageBounds;
	}

	public SQLQuery createQuery(Connection registers, Row data) {
		return job.createQuery(registers, data);
	}

	public PageSource createLayout(Rectangle output, Connection registers, Row data) throws SQLException {
		return job.createPage(output, registers, data);
	}

	public PageSource createHeaderLayout(Rectangle output, Connection registers, Row data) {
		return job.createTextPage(output, registers, data);
	}

	public RowSource createExcelReader(PrintContext output, Connection registers, Row data) throws IOException, SQLException {
		return job.createExport(output, registers, data);
	}

	/**
	 * Example: a desktop of 1000x700 and saved bounds of (-5, 50, 995, 400). x becomes 0, and
	 * since 995+10 > 1000, width becomes 1000. Height 400 stays. They are not both full size, and
	 * y+400 fits. Bounds that reach the full desktop size become null, which makes the constructor
	 * maximize the frame.
	 */
	public void clampSavedBounds() {
		if (job.pageBounds == null) {
			return;
		}

		Rectangle desktopBounds = job.getOwner().getDesktop().getBounds();
		if (job.pageBounds.x < 0) {
			job.pageBounds.x = 0;
		}
		if (job.pageBounds.y < 0) {
			job.pageBounds.y = 0;
		}
		// The 10-pixel slack snaps any size within 10 of the desktop up to its full size.
		if (job.pageBounds.width + 10 > desktopBounds.width) {
			job.pageBounds.width = desktopBounds.width;
		}
		if (job.pageBounds.height + 10 > desktopBounds.height) {
			job.pageBounds.height = desktopBounds.height;
		}

		if ((job.pageBounds.width == desktopBounds.width) && (job.pageBounds.height == desktopBounds.height)) {
			job.pageBounds = null;
		} else {
			if (job.pageBounds.x + job.pageBounds.width > desktopBounds.width) {
				job.pageBounds.x = desktopBounds.width - job.pageBounds.width;
			}
			if (job.pageBounds.y + job.pageBounds.height > desktopBounds.height) {
				job.pageBounds.y = desktopBounds.height - job.pageBounds.height;
			}
		}
	}

}
