/*
 * Action that stores the database name, taken as the part of the session URL after the last '/',
 * and opens RestoreBackupDialog.
 */
package app.ui;

import java.sql.SQLException;

public class RestoreBackupAction
extends DbAction
{
    String databaseName;

    public RestoreBackupAction(Application frame)
    {
        super(frame, "Restaurar Copia de Seguridad");
        try
        {
            databaseName= frame.getConnection()
                .getMetaData().getURL();
            // Example: a URL ending in "/conta" gives "conta". With no '/', lastIndexOf returns -1
            // and the whole URL is kept.
            databaseName= databaseName.substring(
                databaseName.lastIndexOf('/') + 1);
        }
        catch(SQLException sex)
        {
            throw new RuntimeException(sex.toString());
        }
        new RestoreBackupDialog(this);
    }//constructor
}//class
