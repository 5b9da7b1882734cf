package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stores the window bounds when the main window is closing (BaseFrame has already asked
 * canClose) and releases connection and consoles once it is closed.
 */
class MainWindowListener extends WindowAdapter
{
    final Application owner;

    MainWindowListener(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent e)
    {
        owner.storeWindowBounds();
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
        owner.release();
    }
}
