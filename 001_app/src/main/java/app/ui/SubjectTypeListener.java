/*
 * Keeps the subject fields and the tabs in step with the subject type choice. Clearing the type
 * empties and disables the code and name fields, resets the classification list and disables the
 * tabs. Choosing "P" or "A" enables them and points the list at the matching type table.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SubjectTypeListener implements ChangeListener {

  final PaymentListPanel panel;

  SubjectTypeListener(PaymentListPanel panel) {
    this.panel = panel;
  }

  @Override
  public void stateChanged(ChangeEvent evt) {
    if (panel.subjectTypeBox.get() == null) {
      panel.subjectCodeField.set((Object) null);
      panel.subjectNameField.set((Object) null);
      panel.subjectCodeField.setEnabled(false);
      panel.report.typeList.setValue(null);
      panel.tabbedPane.setEnabled(false);
      return;
    }
    panel.subjectCodeField.setEnabled(true);
    panel.tabbedPane.setEnabled(true);
    if ("P".equals(panel.subjectTypeBox.get())) {
      panel.report.typeList.setValue("TIPOSPRO");
    } else if ("A".equals(panel.subjectTypeBox.get())) {
      panel.report.typeList.setValue("TIPOSACR");
    } else {
      // The group only holds "P" and "A", so any other non-null value is treated as impossible.
      throw new AssertionError();
    }
  }
}
