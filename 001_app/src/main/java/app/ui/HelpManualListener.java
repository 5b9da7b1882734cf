package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Toolbar "Manual" button: shows the first page of the application's help manual.
 */
class HelpManualListener implements ActionListener
{
    final Application owner;

    HelpManualListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.showHelp(owner.permissionChecker.getIndexPage());
    }
}
