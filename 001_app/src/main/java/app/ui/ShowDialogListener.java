/*
 * Each action event creates a new PreferencesDialog for the owning Application and shows it
 * centered.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the preferences dialog.
 */
class ShowDialogListener implements ActionListener
{
    final Application owner;

    ShowDialogListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // No dialog is kept between events.
        new PreferencesDialog(owner).showCentered();
    }
}
