/*
 * Keeps the subject fields and classification tab in step with the subject type. With no type, it
 * clears the subject code and name and the classification panel, and disables the code and the
 * tabs. With P it enables them and loads TIPOSPRO into the classification panel; with A it loads
 * TIPOSACR. Any other value stops with an AssertionError.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for changes in subject type.
 */
class PendingPaymentsSubjectTypeListener implements ChangeListener
{
  final PendingPaymentsOptionsPanel panel;

  /**
   * Creates a listener for the given panel.
   */
  PendingPaymentsSubjectTypeListener(PendingPaymentsOptionsPanel panel)
  {
    this.panel = panel;
  }


  @Override
  public void stateChanged(ChangeEvent e)
  {
    if (panel.subjectTypeCombo.get() == null)
    {
      panel.subjectCodeField.set((Object)null);
      panel.subjectNameField.set((Object)null);
      panel.subjectCodeField.setEnabled(false);
      panel.report.subjectClassPanel.setValue(null);
      panel.tabs.setEnabled(false);
    }
    else
    {
      panel.subjectCodeField.setEnabled(true);
      panel.tabs.setEnabled(true);

      if ("P".equals(panel.subjectTypeCombo.get()))
      {
        panel.report.subjectClassPanel.setValue("TIPOSPRO");
      }
      else if ("A".equals(panel.subjectTypeCombo.get()))
      {
        panel.report.subjectClassPanel.setValue("TIPOSACR");
      }
      else
      {
        throw new AssertionError();
      }
    }
  }
}
