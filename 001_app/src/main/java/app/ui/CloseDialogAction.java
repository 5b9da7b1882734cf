/*
 * Action bound to Escape by BaseDialog; it requests a close that can be vetoed, through
 * closeDialog().
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseDialogAction extends AbstractAction
{
 final BaseDialog dialog;

 CloseDialogAction(BaseDialog _dialog)
  {
   dialog = _dialog;
  }

 public void actionPerformed(ActionEvent event)
  {
   dialog.closeDialog();
  }
}
