/*
 * Modal process that restores a backup file into the session database. It is built with commit
 * false, so it uses the session connection instead of opening one. init closes that connection,
 * runs BackupRestorer when its check passes or the user confirms, and reopens the connection in
 * finally. cancel forwards to the restorer when one exists.
 */
package app.ui;

import java.io.File;
import java.sql.SQLException;

class RestoreBackupTask
extends DbProcessDialog
{
    final RestoreBackupAction restoreAction;

    private BackupRestorer restorer;
    private File backupFile;

    RestoreBackupTask(RestoreBackupAction restoreAction, File backupFile)
    {
        super(restoreAction, false);
        this.restoreAction= restoreAction;
        this.backupFile= backupFile;
    }


    @Override
    public void init() throws SQLException
    {
        Application f= restoreAction.getSession();
        // URL, name and password are read before the connection is closed, because they come from
        // it and from the credentials.
        String url= f.getConnection().getMetaData().getURL();
        String databaseName= url.substring(url.lastIndexOf('/') +1);
        String oldPassword= f.getCredentials().getPassword();
        try
        {
            System.out.println("Cerrando conexi\u00f3n actual...");
            f.closeConnectionDialog();
            restorer= new BackupRestorer
                (url, oldPassword, backupFile);
            // The confirmation is asked only when verify() returns false. Answering No skips run()
            // but still reopens the connection.
            if(restorer.verify() ||
                Dialogs.confirm
                (f, restoreAction.getTitle(),
                //Cuidado, cambios de estructura al restaurar!!!.
                "La copia de seguridad '" + backupFile.getName() +
                    "' no tiene la misma estructura que la base de datos '" +
                    restoreAction.databaseName + "'.\n\n\u00bf Desea continuar ?",
                " S\u00ed ", " No ",
                Dialogs.QUESTION
                ))
            {
                restorer.run();
            }
        }
        catch(Throwable t)
        {
            // Any failure becomes a SQLException that keeps the original stack trace, so
            // ProcessRunnable reports it.
            SQLException ex= new SQLException(t.toString());
            ex.setStackTrace(t.getStackTrace());
            throw ex;
        }
        finally
        {
            //Reabrir la conexión general.
            if(getConnection() == null)
            {
                // Here getConnection() returns the session connection, and it is reopened only
                // when that comes back null.
                f.setConnection(
                    f.obtainConnection(databaseName)
                );
            }
        }
    }//init()


    @Override
    public void cancel()
    {
        if(restorer != null)
        {
            restorer.cancel();
        }
        super.cancel();
    }//cancel()
}//class
