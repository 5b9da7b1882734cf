/*
 * Confirmation window for restoring a backup. It shows the database name, and load checks through
 * DbPaths that the connection URL is a local database. It then asks for a source file defaulting
 * to "<name>.bd4", checks that the file exists, and asks for confirmation before closing and
 * starting RestoreBackupTask.
 */
package app.ui;

import java.io.File;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class RestoreBackupDialog
extends DbActionDialog
{
    final RestoreBackupAction restoreAction;

    RestoreBackupDialog(RestoreBackupAction restoreAction)
    {
        super(restoreAction);
        this.restoreAction= restoreAction;
        GridFormPanel formPanel= new GridFormPanel();
        formPanel.setBorder
            (new EmptyBorder(5, 5, 5, 5));
        JLabel dbNomLabel= new JLabel(
            restoreAction.databaseName);
        dbNomLabel.setFont(UiHelper.boldFont);
        formPanel.addTextRow("Nombre de la base de datos:  ");
        formPanel.addComponent(dbNomLabel);
        formPanel.addTextRow("Pulse");
        formPanel.addIcon(Icons.acceptIcon);
        formPanel.addText("y seleccione el archivo origen . . .");
        getContentPane().add(formPanel);
    }//constructor


    @Override
    public void load()
    throws SQLException
    {
        String normalizedDbName= DbPaths.normalizeUrl
            (getConnection().getMetaData().getURL());
        // The SQLException aborts load before any file is chosen.
        if(!DbPaths.isDatabase(normalizedDbName))
        {
            throw new SQLException("No es posible restaurar una copia de seguridad si este programa no se ejecuta en el mismo lugar que el servidor de bases de datos BD4.");
        }
        //Seleccionar el archivo origen.
        FileDialogHelper cAux=
            new FileDialogHelper();
        cAux.setTitle(getTitle());
        cAux.setFileName(restoreAction.databaseName + ".bd4");
        // If the file dialog is dismissed, load returns normally and nothing is restored.
        if(cAux.showOpenDialog(getApp()))
        {
            File sourceFile= cAux.getFileWithExtension();
            if(!sourceFile.exists())
            {
                throw new SQLException(
                    "No se ha encontrado el fichero '" +sourceFile +"'.");
            }
            if(Dialogs.confirm
            (
                getApp(), restoreAction.getTitle(),
                "Se dispone a restaurar la copia de seguridad '" +
                    sourceFile.getName() + "' en la base de datos '" +
                    normalizedDbName + "'.\n\n\u00bf Desea continuar ?",
                "S\u00ed", "No", Dialogs.QUESTION
            ))
            {
                // The window closes first. The new RestoreBackupTask needs no reference, because
                // the DbProcessDialog constructor schedules its own start and display.
                requestClose();
                new RestoreBackupTask(restoreAction, sourceFile);
            }
        }
    }//load()
}//class
