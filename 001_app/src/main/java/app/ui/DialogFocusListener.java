/*
 * Window listener that saves the dialog's focus owner on deactivation, unless one is already
 * saved, and on reactivation queues RestoreFocusTask through UiHelper.invokeLaterAfter.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogFocusListener extends WindowAdapter
{
 final BaseDialog dialog;

 DialogFocusListener(BaseDialog _dialog)
  {
   dialog = _dialog;
  }

 public void windowActivated(WindowEvent event)
  {
   if (dialog.savedFocus != null)
       UiHelper.invokeLaterAfter(2, new RestoreFocusTask(this));
  }

 public void windowDeactivated(WindowEvent event)
  {
   if (dialog.savedFocus == null)
       dialog.savedFocus = dialog.getFocusOwner();
  }
}
