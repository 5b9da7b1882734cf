/*
 * Hosts a PDF export: it shows a page counter and runs PdfExportTask on its own thread. pdfWriter
 * is shared with that task. It is non-null while writing, canClose clears it to ask the task to
 * stop, and the task clears it again when done. The page source is wrapped in
 * ThrottledExportSource, so fetching pages updates statusLabel.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.StreamedThread;

public class PdfExportFrame extends BaseInternalFrame {
	
	private String title;
	Dimension pageSize;
	Insets margins;
	JLabel statusLabel = new SafeLabel();
	PageSource pageSource;
	PageSource overlaySource;
	volatile PdfDocument pdfWriter;
	ProgressTimer worker;
	
	public PdfExportFrame(String title, Dimension pageSize, Insets margins,
			PageSource pageSource, PageSource overlaySource) {
		super(title + " - PDF");
		
		setFrameIcon(Icons.printIcon);
		worker = new ProgressTimer(this, title);
		this.title = title;
		this.pageSize = pageSize;
		this.margins = margins;
		this.pageSource = new ThrottledExportSource(this, pageSource);
		this.overlaySource = overlaySource;
		statusLabel.setFont(UiHelper.boldFont);
		// A long placeholder text is set before pack, so the frame is sized wide enough for later
		// status texts, and is then replaced.
		statusLabel.setText(title + "XXXXXXXXXXXX");
		statusLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(statusLabel, BorderLayout.CENTER);
		pack();
		statusLabel.setFocusable(true);
		statusLabel.setText("P\u00e1gina:  ");
	}
	
	@Override
	public boolean canClose() {
		if (pdfWriter != null && Dialogs.confirm(this, title,
				"\u00bf Desea cancelar la escritura en PDF ?",
				"S\u00ed", "No", Dialogs.DEFAULT_OPTION)) {
			pdfWriter = null;
			statusLabel.setText("Cancelando escritura...");
		}
		return false;
	}
	
	public void exportPdf(PrivateKey signingKey, X509Certificate certificate) {
		// Must not be called while an export is running. Cancelling the save dialog disposes the
		// frame without starting anything.
		assert pdfWriter == null;
		FileDialogHelper dlg = new FileDialogHelper();
		dlg.setTitle(getTitle());
		dlg.setFileName("documento.pdf");
		dlg.setExtension("pdf");
		
		if (!dlg.showSaveDialogConfirmed(this)) {
			dispose();
			return;
		}
		worker.start();
		restoreFrame();
		StreamedThread thread = new PdfExportTask(this, dlg.getFileWithExtension(), signingKey, certificate);
		thread.setOutStream(getOutput());
		thread.setErrStream(getErrorOutput());
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}
	
}
