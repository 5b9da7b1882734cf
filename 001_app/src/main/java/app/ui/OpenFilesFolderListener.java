package app.ui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Opens the program's data folder, where the databases and their documents are kept, in the
 * system file browser.
 */
class OpenFilesFolderListener implements ActionListener
{
    final Application owner;

    OpenFilesFolderListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            Desktop.getDesktop().open(new File(DbPaths.getBaseDirectory()).getAbsoluteFile());
        }
        catch (Throwable x)
        {
            owner.printError(x);
        }
    }
}
