/*
 * Forwards an action event to its Application's showAbout, ignoring everything the event itself
 * carries.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the about box.
 */
class AboutListener implements ActionListener
{
    final Application owner;

    AboutListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.showAbout();
    }
}
