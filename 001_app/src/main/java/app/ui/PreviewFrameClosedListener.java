package app.ui;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
	Este oyente indica que la ventana interna de impresión ha sido cerrada.
*/

class PreviewFrameClosedListener extends InternalFrameAdapter {

	final PrintJobFrame previewFrame;
	final ReportThread report;

	PreviewFrameClosedListener(ReportThread report, PrintJobFrame previewFrame) {
		super();
		this.report = report;
		this.previewFrame = previewFrame;
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent event) {
		// If this was the last open window of the report, removing it queues the report's
		// finishing.
		report.unregisterChild(previewFrame);
	}

}
