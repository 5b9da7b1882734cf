package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
	Este oyente se utiliza para imprimir el informe.
*/

class PrintListener implements ActionListener {

	final ReportBase job;
	final ReportThread report;

	PrintListener(ReportThread report, ReportBase job) {
		this.report = report;
		this.job = job;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Prints directly or opens a preview, depending on showProgress.
		report.printReport();
	}

}
