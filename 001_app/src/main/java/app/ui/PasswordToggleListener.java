package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasswordToggleListener
implements ActionListener
{
    final UserDataAction owner;
    final PasswordChangeDialog dialog;

    PasswordToggleListener(PasswordChangeDialog dialog, UserDataAction owner)
    {
        this.dialog= dialog;
        this.owner= owner;
    }//constructor


    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Both fields are cleared on every toggle, so an unchecked box leaves them empty and the
        // match check passes with no stale value.
        boolean isVisible= dialog.changePasswordCheck.isSelected();
        //Si se quiere cambiar, pedir contraseña; de lo contrario no.
        dialog.newPasswordField.setEnabled(isVisible);
        dialog.confirmField.setEnabled(isVisible);
        //Borrar siempre el contenido de la clave.
        dialog.newPasswordField.setText("");
        dialog.confirmField.setText("");
    }//actionPerformed()
}//class
