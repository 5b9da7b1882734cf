/*
 * Validator that fails with a SQLException when the new password and its confirmation are not
 * equal according to ValueEquality.equalValues. canAccept leaves this case to it.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.ValueEquality;

class PasswordMatchValidator extends BackgroundTask
{
    final UserDataAction owner;
    final PasswordChangeDialog dialog;

    PasswordMatchValidator
    (PasswordChangeDialog dialog, MessageHandler parent,
    UserDataAction owner)
    {
        super(parent);
        this.dialog= dialog;
        this.owner= owner;
    }//constructor


    @Override
    public void perform() throws SQLException
    {
        // The exception message is what the user sees as the reason the form was not accepted.
        if(!ValueEquality.equalValues(
            dialog.newPasswordField.get(),
            dialog.confirmField.get()))
        {
            throw new SQLException("La nueva clave y la confirmaci\u00f3n son distintas.");
        }
    }//perform()
}//class
