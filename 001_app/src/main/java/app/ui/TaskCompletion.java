/*
 * Final step of a TaskRunnable on the Swing event thread. It prints any error through the task
 * window, stops its progress timer, asks the window to close and disposes it.
 */
package app.ui;

class TaskCompletion implements Runnable
{
    final Throwable error;
    final TaskRunnable runnable;

    TaskCompletion(TaskRunnable runnable, Throwable error)
    {
        this.runnable= runnable;
        this.error= error;
    }//constructor


    @Override
    public void run()
    {
        if(error != null)
        {
            runnable.dialog.printError(error);
        }
        runnable.dialog.timer.stop();
        runnable.dialog.requestClose();
        runnable.dialog.dispose();
    }//run()
}//class
