/*
 * Grid data callback that enables the search button only when an advanced search is registered for
 * the current field name. It enables the advanced button only when the current cell is editable.
 */
package app.ui;

class LookupRefreshTask implements Runnable
{
    final LookupDialog dialog;

    LookupRefreshTask(LookupDialog dialog)
    {
        this.dialog = dialog;
    }

    public void run()
    {
        if (dialog.advancedSearches == null)
            dialog.searchButton.setEnabled(false);
        else
            dialog.searchButton.setEnabled(dialog.advancedSearches.containsKey(dialog.grid
                    .getCurrentFieldName()));
        dialog.advancedSearchButton.setEnabled(dialog.grid.isCurrentEditable());
    }
}
