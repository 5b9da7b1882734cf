package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens or refreshes the report of a menu item.
 */
class EditItemListener implements ActionListener
{
    final Application owner;
    final String key;

    EditItemListener(Application owner, String key)
    {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.refreshReport(key);
    }
}
