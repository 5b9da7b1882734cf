package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
	Este oyente se utiliza para mostrar la ventana modal de
	exportación para guardar un PDF sin firmar.
*/

class PlainPreviewListener implements ActionListener {

	final ReportThread report;
	final ReportBase job;

	PlainPreviewListener(ReportThread report, ReportBase job) {
		this.report = report;
		this.job = job;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Opens the unsigned PDF export; does nothing once the report has finished.
		report.showSignableFrame(false);
	}

}
