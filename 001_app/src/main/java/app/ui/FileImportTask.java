/*
 * Task window that passes the chosen file and the parent's showDialog value to a DatabaseBackup
 * and calls backup(). It is built with autoCommit true, so it works on the task's own connection.
 * Cancelling is passed to the importer before the task flag is cleared.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

class FileImportTask
extends DbTaskDialog
{
    final BackupTool parent;

    private DatabaseBackup importer;
    private File file;

    FileImportTask(BackupTool parent, File file)
    {
        super(parent);
        this.parent= parent;
        this.file= file;
    }//constructor


    @Override
    public void execute() throws SQLException
    {
        try
        {
            // Here getConnection() returns the task's own connection, which TaskRunnable opens
            // before execute() runs.
            importer= new DatabaseBackup
                (getConnection(), file, parent.showDialog);
            importer.backup();
        }
        catch(IOException ioex)
        {
            // Only the message is kept, so TaskRunnable reports an I/O failure like a database one
            // and skips the commit.
            throw new SQLException(ioex.getMessage());
        }
    }//execute()


    @Override
    public void cancel()
    {
        // importer is still null if cancel comes before execute builds it, and then only the
        // running flag is cleared.
        if(importer != null)
        {
            importer.cancel();
        }
        super.cancel();
    }//cancel()
}//class
