package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for changes in management type for pending payments report.
 *
 */
class PendingPaymentsManagementTypeListener implements ChangeListener
{
  final PendingPaymentsOptionsPanel panel;


  /**
   * Creates a listener for the given panel.
   */
  PendingPaymentsManagementTypeListener(PendingPaymentsOptionsPanel panel)
  {
    this.panel = panel;
  }


  @Override
  public void stateChanged(ChangeEvent e)
  {
    // "Caja" (index 0) or no selection has no management code. Any previous code and name are
    // cleared so they are not used as the BANCO filter.
    if (panel.managementTypeCombo.getSelectedIndex() == 0 ||
        panel.managementTypeCombo.get() == null)
    {
      panel.managementCode.set((Object)null);
      panel.managementName.set((Object)null);
      panel.managementCode.setEnabled(false);
    }
    else
    {
      panel.managementCode.setEnabled(true);
    }
  }
}
