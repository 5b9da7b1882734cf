/*
 * Listens to the situation choice of the amortization options. On each change it restores the
 * title field to its default, which the title supplier recomputes from the new situation.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ReportOptionsListener implements ChangeListener {
	final AmortizationReport report;
	final AmortizationReportOptions options;

	ReportOptionsListener(AmortizationReportOptions options, AmortizationReport report) {
		this.options = options;
		this.report = report;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The default title depends on the selected situation
		this.options.restoreValue(this.options.titleField);
	}
}
