/*
 * Runs the advanced search registered in the lookup dialog for the grid's current field name.
 * Nothing happens when no advanced searches were added or none matches that field; the dialog
 * attaches it to its search button.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdvancedSearchListener implements ActionListener
{
    final LookupDialog dialog;

    AdvancedSearchListener(LookupDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (dialog.advancedSearches != null)
        {
            RowLoader rowLoader = (RowLoader) dialog.advancedSearches.get(dialog.grid
                    .getCurrentFieldName());
            if (rowLoader != null)
                rowLoader.load();
        }
    }
}
