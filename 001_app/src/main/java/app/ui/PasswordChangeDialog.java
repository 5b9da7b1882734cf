/*
 * Form for changing the user's password and display name. onCalculate fills the login and, for
 * non-DBA users, reads NAME from SYS.USERS. PasswordMatchValidator rejects a confirmation that
 * differs, and canAccept asks before a weak password is accepted. onLoad runs the action's ALTER
 * USER statement with three parameters and then stores the new password in the action's
 * credentials. load closes the window once the update has run.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.TextUtil;

class PasswordChangeDialog
extends DbActionDialog
{
    private CodeTextField userField= new CodeTextField(20);
    private CodeTextField nameField= new CodeTextField(40);
    private MaskedPasswordField currentPasswordField= new MaskedPasswordField(20);
    MaskedPasswordField newPasswordField= new MaskedPasswordField(20);
    MaskedPasswordField confirmField= new MaskedPasswordField(20);
    BoundCheckBox changePasswordCheck= new BoundCheckBox("Cambiar Clave");
    final UserDataAction owner;


    PasswordChangeDialog(UserDataAction owner)
    {
        super(owner);
        this.owner= owner;
        setFrameIcon(Icons.configureIcon);
        setResizable(false);
        //No se permite limpiar el forumulario.
        setClearEnabled(false);
        setQueryPending(true);
        // The login is shown but cannot be edited, because it is also the target of the statement.
        userField.setEnabled(false);
        // The box starts checked, so the new and confirmation fields start enabled.
        // PasswordToggleListener enables them or clears them when the box changes.
        changePasswordCheck.setSelected(true);
        changePasswordCheck.addActionListener
            (new PasswordToggleListener(this, owner));
        // PasswordMatchValidator runs here and reports a mismatch between the new password and its
        // confirmation.
        showResult
        (
            new PasswordMatchValidator(this, this, owner)
        );
        GridFormPanel formPanel= new GridFormPanel();
        formPanel.addLabeledFieldSpanned("Usuario:", userField, 2);
        formPanel.addLabeledFieldSpanned("Nombre:", nameField, 2);
        formPanel.addLabeledText("Clave Actual:",
            currentPasswordField, " ");
        formPanel.addSpace(4);
        formPanel.addLabeledRow("", changePasswordCheck);
        formPanel.addTextRow("Confirmar Nueva Clave:");
        formPanel.addLabeledRow("Nueva Clave:", newPasswordField);
        formPanel.addComponentRow(confirmField);
        getContentPane().add(formPanel);
    }//constructor


    @Override
    public boolean canAccept()
    {
        // When the box is unchecked, onLoad sends the current password again, so no strength check
        // applies.
        if(!changePasswordCheck.isSelected())
        {
            //No se ha pedido cambiar la contraseña.
            return true;
        }
        //Ambas entradas deben ser iguales
        if(!newPasswordField.get().equals(confirmField.get()))
        {
            //De este caso se ocupa el validador del formulario.
            return true;
        }
        // The comparison ignores case because both values are upper-cased. Example: user ANA with
        // "ana1234" becomes ANA1234, which contains ANA, so the warning appears even though it has
        // 7 characters.
        String account= userField.getStringValue().toUpperCase();
        String password= ((String)newPasswordField.get()).toUpperCase();
        // A password such as "abc12", with 5 characters, also triggers the warning. If the user
        // answers No, canAccept returns false.
        if(password.length() < 7 ||
            account.contains(password) ||
            password.contains(account))
        {
            //Contraseña no segura: pedir confirmación.
            return Dialogs.confirm(
                this, getTitle(),
                "La nueva contrase\u00f1a no es segura. No se permitir\u00e1 el acceso a la base de datos desde Internet.\n\nPara acceder desde Internet es necesario que la contrase\u00f1a sea segura. Para ello debe tener al menos 7 caracteres y no debe coincidir con el usuario.\n\n\u00bfDesea establecer esta contrase\u00f1a?",
                "Aceptar", "Cancelar",
                Dialogs.QUESTION
            );
        }
        return true;
    }//canAccept()


    @Override
    public void load() throws SQLException
    {
        super.load();
        // This is reached only when super.load() returns without an exception, so a failed update
        // leaves the form open.
        requestClose();
    }//load()


    @Override
    public void onLoad() throws SQLException
    {
        System.out.println("Actualizando usuario...");
        String currentPassword= (String)currentPasswordField.get();
        //La clave a establecer es la que haya tecleado o la misma.
        String updatedPassword= (!changePasswordCheck.isSelected()
            ?currentPassword
            :(String)newPasswordField.get()
        );
        PreparedStatement q= owner.connection.
            prepareStatement(owner.alterUserSql);
        try {

            // Null fields are sent as empty strings. The order matches UserDataAction's default
            // statement: current password after the user name, then PASSWORD, then NAME.
            q.setObject(1, currentPassword!=null?currentPassword:"");
            q.setObject(2, updatedPassword!=null?updatedPassword:"");
            q.setObject(3, TextUtil.toDisplayString(nameField.get()));
            // execute() returns true only when the statement produced a result set. Its MESSAGE
            // rows are printed to standard output, which the application can show as status text.
            if(q.execute())
            {
                //El servidor BD4 envía un mensaje como texto plano
                //en lugar de lanzar una excepción.
                ResultSet r= q.getResultSet();
                while(r.next())
                {
                    System.out.println(r.getString("MESSAGE"));
                }
            }
        } finally {
            q.close();
        }
        //Para asegurarme de guardar la clave como
        //se ha establecido y no como se ha cargado.
        owner.user.setPassword(updatedPassword);
    }//onLoad()


    @Override
    public void onCalculate() throws SQLException
    {
        String login= owner.user.getUser();
        userField.setText(login);
        currentPasswordField.setText("");
        newPasswordField.setText("");
        confirmField.setText("");
        // For a DBA the name is cleared and locked, and the change box is forced on and disabled.
        // Only the password can change, and a new one is always required.
        if(owner.isDba)
        {
            nameField.set(null);
            nameField.setEnabled(false);
            changePasswordCheck.setSelected(true);
            changePasswordCheck.setEnabled(false);
        }
        else
        {
            PreparedStatement st= owner.connection.prepareStatement(
                "SELECT NAME FROM SYS.USERS WHERE LOGIN=?"
            );
            try {
                st.setString(1, login);
                ResultSet r= st.executeQuery();
                // An unknown login prints a message and leaves nameField as it is, without
                // failing.
                if(!r.next())
                {
                    getApp().printMessage(
                        "No existe el usuario " +login
                    );
                }
                else
                    nameField.set(r.getObject(1));
            } finally {
                st.close();
            }
        }
    }//onCalculate()
}//class
