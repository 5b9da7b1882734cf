/*
 * Builds a PagePrinter from the frame's settings and stores it in frame.printJob, so canClose can
 * cancel it, then prints. PrinterAbortException is caught and ignored, and other errors go to
 * printError.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.print.PrinterAbortException;

import lib.util.StreamedThread;

class PrintTask extends StreamedThread {
	
	final PrintJobFrame frame;
	
	PrintTask(PrintJobFrame frame) {
		this.frame = frame;
	}
	
	@Override
	public void run() {
		try {
			frame.printJob = new PagePrinter(frame.pageSize, frame.margins, frame.colorMode,
					frame.doubleSided, frame.pageSource, frame.fallbackSource,
					frame.collate, frame.printerName, frame.copies);
			frame.printJob.startPrint();
		} catch (PrinterAbortException exc) {
			// ignorar excepción por impresión cancelada
		} catch (Throwable exc) {
			frame.printError(exc);
		} finally {
			// Always clears the job and queues StopWorkerTask on the event thread.
			frame.printJob = null;
			EventQueue.invokeLater(new StopWorkerTask(this));
		}
	}
}
