/*
 * Lets Enter in the password field accept the login by clicking the dialog's accept button, which
 * runs the same validation as a mouse click.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LoginKeyListener extends KeyAdapter
{
    final LoginDialog dialog;

    LoginKeyListener(LoginDialog dialog)
    {
        this.dialog = dialog;
    }

    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            dialog.acceptButton.doClick();
    }
}
