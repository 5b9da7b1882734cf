/*
 * Each action event hands the stored key to the application's runFormDefault; the listener keeps
 * no other state.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the form of a menu item.
 */
class PrintItemListener implements ActionListener
{
    final Application owner;
    /**
     * Fixed at construction and reused for every event.
     */
    final String key;

    PrintItemListener(Application owner, String key)
    {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.runFormDefault(key);
    }
}
