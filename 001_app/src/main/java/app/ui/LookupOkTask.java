/*
 * Grid refresh callback that clicks OK, accepting the current row, unless the grid has selectors.
 */
package app.ui;

class LookupOkTask implements Runnable
{
    final LookupDialog dialog;

    LookupOkTask(LookupDialog dialog)
    {
        this.dialog = dialog;
    }

    public void run()
    {
        if (!dialog.grid.hasSelectors())
            dialog.okButton.doClick();
    }
}
