/*
 * Listener for the accept button: it marks the dialog confirmed and then closes it, so the flag is
 * already set by the time the dialog closes.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VatUpdateConfirmListener implements ActionListener
{
  final VatUpdateConfirmDialog dialog;
  final VatRegisterForm owner;
  
  VatUpdateConfirmListener(VatUpdateConfirmDialog dialog, VatRegisterForm owner)
  {
    this.dialog = dialog;
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    dialog.confirmed = true;
    dialog.closeDialog();
  }
}
