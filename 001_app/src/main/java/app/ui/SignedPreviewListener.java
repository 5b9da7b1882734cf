package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
	Este oyente se utiliza para mostrar la ventana modal de
	exportación para guardar un PDF firmado.
*/

class SignedPreviewListener implements ActionListener {

	final ReportBase job;
	final ReportThread report;

	SignedPreviewListener(ReportThread report, ReportBase job) {
		this.report = report;
		this.job = job;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Opens the export only after both a private key and a certificate are obtained.
		report.showSignableFrame(true);
	}

}
