/*
 * Action listener that starts the application process named by the key it was built with.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts the process of a menu item.
 */
class DeleteItemListener implements ActionListener
{
    final Application owner;
    /**
     * Key of the process to start; it is fixed for this listener.
     */
    final String key;

    DeleteItemListener(Application owner, String key)
    {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.startProcess(key);
    }
}
