/*
 * Writes the frame's pages into a PDF on its own thread. It fetches pages numbered from 1 until
 * the source returns null or frame.pdfWriter is cleared, painting each one after its matching
 * overlay page. Whatever the outcome, it finally queues StopExportTask on the event thread.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lib.util.StreamedThread;

class PdfExportTask extends StreamedThread {
	
	final File outFile;
	final PrivateKey signingKey;
	final X509Certificate certificate;
	final PdfExportFrame frame;
	
	PdfExportTask(PdfExportFrame owner, File outFile,
			PrivateKey signingKey, X509Certificate certificate) {
		this.frame = owner;
		this.outFile = outFile;
		this.signingKey = signingKey;
		this.certificate = certificate;
	}
	
	@Override
	public void run() {
		try {
			PdfDocument writer;
			frame.pdfWriter = writer = new PdfDocument(outFile, signingKey, certificate);
			writer.setPageSize(frame.pageSize);
			writer.setMargins(frame.margins);
			int pageNo = 1;
			while (true) {
				// A null pdfWriter means canClose asked for cancellation.
				if (frame.pdfWriter == null) {
					break;
				}
				PageFrame page = frame.pageSource.pageAt(pageNo);
				if (page == null) {
					break;
				}
				RenderContext ctx = RenderContext.create();
				Graphics2D g = writer.newPage();
				// The overlay is painted before the page, so the page draws over it; a page number
				// with no overlay just gets no overlay.
				if (frame.overlaySource != null) {
					PageFrame overlay = frame.overlaySource.pageAt(pageNo);
					if (overlay != null) {
						Element.paintElement(ctx, g, overlay);
					}
				}
				Element.paintElement(ctx, g, page);
				g.dispose();
				++pageNo;
			}
			if (writer != null) {
				writer.writeDocument();
			}
			// After a cancel, the document is still written and then the output file is deleted.
			if (frame.pdfWriter == null) {
				outFile.delete();
			}
		} catch (Throwable exc) {
			frame.printError(exc);
		} finally {
			// Runs on success, cancel or error; Swing cleanup is handed to the event thread
			// through invokeLater.
			frame.pdfWriter = null;
			EventQueue.invokeLater(new StopExportTask(this));
		}
	}
}
