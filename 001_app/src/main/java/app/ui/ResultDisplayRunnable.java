/*
 * Runs on the event queue after the pages are ready and hands the report to its destination. The
 * screen gets the registered viewer frame, the printer gets printing, and PDF gets an unsigned
 * export.
 */
package app.ui;

/**
	Esta tarea entrega el resultado del informe según su destino.
*/

class ResultDisplayRunnable implements Runnable {

	final String resultType;
	final ReportThread report;

	ResultDisplayRunnable(ReportThread report, String resultType) {
		this.report = report;
		this.resultType = resultType;
	}

	@Override
	public void run() {
		if (resultType.equals("Pantalla")) {
			report.registerChild(report.internalFrame);
			report.internalFrame.setDocument(report.reportView, report.headerLayout);
			report.internalFrame.restoreFrame();
		} else if (resultType.equals("Impresora")) {
			report.printReport();
		} else if (resultType.equals("PDF")) {
			report.showSignableFrame(false);
		} else {
			// Any other destination is rejected; run never queues this runnable for Excel or mail.
			throw new AssertionError(resultType);
		}
		if (report.showProgress) {
			report.progressFrame.dispose();
		}
	}

}
