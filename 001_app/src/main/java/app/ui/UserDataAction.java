package app.ui;

import java.sql.Connection;

public class UserDataAction
extends DbAction
{
    Connection connection;
    ConnectionSettings user;
    String alterUserSql;
    boolean isDba;

    /**Modificar datos del usuario.*/
    public UserDataAction(Application frame, String alterUserSql)
    {
        this(frame, alterUserSql, false);
    }


    /**Modificar datos del usuario (como DBA si se indica).*/
    public UserDataAction(Application session,
        String alterUserSql, boolean isDba)
    {
        super(session, "Datos Usuario");
        // Connection and credentials are read once here; the dialog later uses these fields
        // through owner.
        connection= session.getConnection();
        user= session.getCredentials();
        this.alterUserSql= alterUserSql;
        // A login equal to "DBA" (case-sensitive) counts as DBA even when the flag is false.
        this.isDba= isDba || "DBA".equals(user.getUser());
        //Construir sentencia sql por defecto para el usuario actual.
        if(this.alterUserSql == null)
            this.alterUserSql= "ALTER USER " +user.getUser()+ ",? SET PASSWORD=?,NAME=?";
        //Cuadro de dialogo
        new PasswordChangeDialog(this);
    }//constructor
}//class
