/*
 * Relabels the totalize check box whenever the ordering changes: index 0 ("Sujeto") means totals
 * by subject, and any other index means totals by date.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TotalizeToggleListener implements ChangeListener {

  final PaymentListPanel panel;

  TotalizeToggleListener(PaymentListPanel panel) {
    this.panel = panel;
  }

  @Override
  public void stateChanged(ChangeEvent evt) {
    if (panel.orderBox.getSelectedIndex() == 0)
      panel.totalizeCheck.setText("Totalizar por Sujeto");
    else
      panel.totalizeCheck.setText("Totalizar por Fecha");
  }
}
