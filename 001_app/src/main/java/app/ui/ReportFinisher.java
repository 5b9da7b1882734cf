package app.ui;


/**
	Finaliza el informe cuando se han cerrado todas sus ventanas.
*/

class ReportFinisher implements Runnable {

	final ReportThread report;

	ReportFinisher(ReportThread report) {
		this.report = report;
	}

	@Override
	public void run() {
		try {
			System.out.println("Finalizando el informe...");
			report.reportView.reset();
		} catch (Throwable error) {
			report.job.reportError(error);
		} finally {
			// Cleared even if finish fails, so later print or export requests return without
			// acting.
			report.reportView = null;
			report.headerLayout = null;
		}
	}

}
