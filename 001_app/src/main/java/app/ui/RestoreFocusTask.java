/*
 * Returns focus to the component DialogFocusListener saved, only while the dialog is still active,
 * then clears it so the next deactivation records afresh.
 */
package app.ui;

class RestoreFocusTask implements Runnable
{
 final DialogFocusListener listener;

 RestoreFocusTask(DialogFocusListener _listener)
  {
   listener = _listener;
  }

 public void run()
  {
   if (listener.dialog.isActive() && (listener.dialog.savedFocus != null))
    {
     UiHelper.requestFocus(listener.dialog.savedFocus);
     listener.dialog.savedFocus = null;
    }
  }
}
