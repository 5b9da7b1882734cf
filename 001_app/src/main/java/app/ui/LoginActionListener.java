/*
 * Forwards the accept button's action to LoginDialog.submit, which validates the fields before
 * closing the dialog.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoginActionListener implements ActionListener
{
    final LoginDialog dialog;

    LoginActionListener(LoginDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.submit();
    }
}
