package app.ui;

import java.awt.print.PrinterAbortException;

/**
	Este hilo se utiliza para imprimir el informe sin mostrar la vista previa
	y la ventana modal de impresión.
*/

class PrintThread extends lib.util.StreamedThread {

	final ReportThread report;

	PrintThread(ReportThread report) {
		super();
		this.report = report;
	}

	@Override
	public void run() {
		try {
			PagePrinter printer = new PagePrinter(report.pageSize, report.pageMargins, report.portrait, report.fitToPage, report.reportView, report.headerLayout, report.autoPrint, report.format, report.copies);
			// An aborted print job ends silently. Any other error goes to the job's error handler.
			printer.startPrint();
		} catch (PrinterAbortException ignore) {
		} catch (Throwable error) {
			report.job.reportError(error);
		}
	}

}
