/*
 * Keeps the Application and help key given at construction and, on each action event, passes that
 * key to the Application's showHelp.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the help page of a menu item.
 */
class SelectItemListener implements ActionListener
{
    final Application owner;
    final String key;

    SelectItemListener(Application owner, String key)
    {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The event's source and command are ignored.
        owner.showHelp(key);
    }
}
