/*
 * Relabels the totalize checkbox when the ordering combo changes: index 0 (Cliente) gives
 * "Totalizar por Cliente", and any other index gives "Totalizar por Fecha". Only the text changes,
 * and the bound TOTALIZAR value stays as it is.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TotalLabelListener implements ChangeListener {

  final ReceivablesFilterDialog dialog;

  TotalLabelListener(final ReceivablesFilterDialog receivablesFilterDialog0) {
    dialog = receivablesFilterDialog0;
  }

  @Override
  public void stateChanged(final ChangeEvent e) {
    if (dialog.orderCombo.getSelectedIndex() == 0) {
      dialog.totalizeByClient.setText("Totalizar por Cliente");
    } else {
      dialog.totalizeByClient.setText("Totalizar por Fecha");
    }
  }

}

//end of TotalLabelListener.java
