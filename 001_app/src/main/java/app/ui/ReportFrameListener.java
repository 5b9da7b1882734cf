/*
 * Keeps the job's saved window bounds in step with the report viewer frame. It attaches the
 * report's save, print and sign listeners to the shared toolbar only while that frame is active,
 * and detaches them again on deactivation.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.event.ActionListener;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
	Este oyente guarda la posición de la ventana del informe y conecta
	la barra de herramientas mientras la ventana está activa.
*/

class ReportFrameListener extends InternalFrameAdapter {

	final ReportBase job;
	final MaintenanceToolBar settings;
	final ActionListener saveListener;
	final ActionListener printListener;
	final ActionListener signListener;
	final ReportThread report;

	ReportFrameListener(ReportThread report, ReportBase job, MaintenanceToolBar settings, ActionListener saveListener, ActionListener printListener, ActionListener signListener) {
		super();
		this.report = report;
		this.job = job;
		this.settings = settings;
		this.saveListener = saveListener;
		this.printListener = printListener;
		this.signListener = signListener;
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent event) {
		// Closing unregisters the viewer; if it was the last open child frame, the report is
		// finished.
		report.job.pageBounds = report.internalFrame.getBounds();
		report.unregisterChild(report.internalFrame);
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent event) {
		report.job.pageBounds = report.internalFrame.getBounds();
		// Wiring is deferred to the event queue. The sign button is connected only when the job
		// has an owner, which matches the removal in internalFrameDeactivated.
		EventQueue.invokeLater(new ToolbarSetupRunnable(this));
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent event) {
		report.job.pageBounds = report.internalFrame.getBounds();
		settings.save.clearActionListener(saveListener);
		settings.print.clearActionListener(printListener);
		if (report.job.hasOwner) {
			settings.changePassword.clearActionListener(signListener);
		}
	}

}
