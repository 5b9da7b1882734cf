/*
 * Runs on the Swing event thread after a ProcessRunnable ends. It logs any error through the
 * dialog, stops its progress timer, then closes and disposes the dialog.
 */
package app.ui;

class ProcessCompletion implements Runnable
{
    final Throwable error;
    final ProcessRunnable runnable;

    ProcessCompletion(ProcessRunnable runnable, Throwable error)
    {
        this.runnable= runnable;
        this.error= error;
    }//constructor


    @Override
    public void run()
    {
        if(error != null)
        {
            runnable.dialog.logError(error);
        }
        runnable.dialog.timer.stop();
        runnable.dialog.closeDialog();
        runnable.dialog.dispose();
    }//run()
}//class
