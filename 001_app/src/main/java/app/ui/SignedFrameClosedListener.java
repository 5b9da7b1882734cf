package app.ui;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
	Este oyente indica que la ventana interna de exportación del PDF ha sido cerrada.
*/

class SignedFrameClosedListener extends InternalFrameAdapter {

	final PdfExportFrame signedFrame;
	final ReportThread report;

	SignedFrameClosedListener(ReportThread report, PdfExportFrame signedFrame) {
		super();
		this.report = report;
		this.signedFrame = signedFrame;
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent event) {
		// If this was the last open window of the report, removing it queues the report's
		// finishing.
		report.unregisterChild(signedFrame);
	}

}
