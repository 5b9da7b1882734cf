package app.ui;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

/**
 * Ctrl+Tab and Ctrl+Shift+Tab open the window menu of the application, which lists its internal
 * frames.
 */
class TabSwitchDispatcher implements KeyEventDispatcher
{
    final Application owner;

    TabSwitchDispatcher(Application owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
        if (e.getID() == KeyEvent.KEY_PRESSED
                && e.getKeyCode() == KeyEvent.VK_TAB
                && e.isControlDown()
                && owner.isActive())
        {
            owner.showWindowMenu();
            return true;
        }
        return false;
    }
}
