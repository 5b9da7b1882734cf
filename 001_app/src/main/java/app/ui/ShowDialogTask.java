package app.ui;

/**
 * Shows a dialog on the event dispatch thread; DbDialog.showCentered hands itself over when a task
 * on the worker (an onLoad) asks for it.
 */
class ShowDialogTask implements Runnable
{
    final DbDialog dialog;

    ShowDialogTask(DbDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        dialog.showCentered();
    }
}
