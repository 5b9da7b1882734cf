/*
 * Keeps the VAT report dialog in step with its subject selector. With no subject, contact fields
 * are cleared and disabled, tabs disabled and the class filter removed.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VatReportSubjectTypeListener implements ChangeListener {
	
	final VatBookReport report;
	final VatReportDialog dialog;
	
	VatReportSubjectTypeListener(VatReportDialog dialog, VatBookReport report) {
		this.dialog = dialog;
		this.report = report;
	}
	@Override
	public void stateChanged(ChangeEvent e) {
		if (dialog.subjectSelector.get() == null) {
			dialog.contactCode.set((Object) null);
			dialog.contactName.set((Object) null);
			dialog.contactCode.setEnabled(false);
			report.classFilter.setValue(null);
			dialog.tabs.setEnabled(false);
		} else {
			dialog.contactCode.setEnabled(true);
			dialog.tabs.setEnabled(true);
			// "P" and "A" each pick their own class filter; any other value throws AssertionError.
			if ("P".equals(dialog.subjectSelector.get()))
				report.classFilter.setValue("TIPOSPRO");
			else if ("A".equals(dialog.subjectSelector.get()))
				report.classFilter.setValue("TIPOSACR");
			else
				throw new AssertionError();
		} 
	}
}
