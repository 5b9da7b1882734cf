package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens a new window of the application, a session of its own.
 */
class GuardedActionListener implements ActionListener
{
    final Application owner;

    GuardedActionListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.useMacLook();
    }
}
