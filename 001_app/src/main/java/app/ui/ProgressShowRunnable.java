package app.ui;

import javax.swing.JDesktopPane;

/**
	Esta tarea añade la ventana de progreso del informe al escritorio
	de la aplicación y la muestra.
*/

class ProgressShowRunnable implements Runnable {

	final ReportThread report;

	ProgressShowRunnable(ReportThread report) {
		this.report = report;
	}

	@Override
	public void run() {
		Application owner = report.job.getOwner();
		JDesktopPane desktop = owner.getDesktop();
		// Runs on the event thread. restoreFrame sizes the window and starts its timer.
		desktop.add(report.progressFrame);
		report.progressFrame.restoreFrame();
	}

}
