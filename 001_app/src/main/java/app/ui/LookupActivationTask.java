/*
 * Deferred work run on a lookup dialog's activation. It sorts the grid by the search column toward
 * the last criteria, reloads the rows and clears the flag when refreshPending is set, and then
 * notifies the grid's data listeners.
 */
package app.ui;

class LookupActivationTask implements Runnable
{
    final LookupWindowListener listener;

    LookupActivationTask(LookupWindowListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        listener.dialog.grid.sortBy(listener.dialog.searchColumn,
                listener.dialog.lastCriteria, true);
        if (listener.dialog.refreshPending)
        {
            listener.dialog.grid.loadRows();
            listener.dialog.refreshPending = false;
        }
        listener.dialog.grid.fireDataChanged();
    }
}
