package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for changes in the ordering combo box.
 *
 */
class OrderingListener implements ChangeListener
{
  final PendingPaymentsOptionsPanel panel;

  /**
   * Creates a listener for the given panel.
   */
  OrderingListener(PendingPaymentsOptionsPanel pendingPaymentsOptionsPanel)
  {
    panel = pendingPaymentsOptionsPanel;
  }


  @Override
  public void stateChanged(ChangeEvent e)
  {
    // Index 0 is "Sujeto", given the order items were added in syncBorder.
    if (panel.orderCombo.getSelectedIndex() == 0)
    {
      panel.totalizeButton.setText("Totalizar por Sujeto");
    }
    else
    {
      panel.totalizeButton.setText("Totalizar por Fecha");
    }
  }
}
