/*
 * Event-thread task that performs a BaseDialog's deferred super.dispose() call.
 */
package app.ui;

class DisposeDialogTask implements Runnable
{
 final BaseDialog dialog;

 DisposeDialogTask(BaseDialog _dialog)
  {
   dialog = _dialog;
  }

 public void run()
  {
   dialog.disposeNow();
  }
}
