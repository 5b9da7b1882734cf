/*
 * Calls the IMPORTAR_BD stored procedure from an import dialog and copies the first column of each
 * returned row into the task status until the rows end or the task stops running.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ImportTask extends DbTaskDialog {

    final ImportDialog owner;

    ImportTask(ImportDialog importdialog, Object batch, Object file) {
        super(importdialog.propietario);
        owner = importdialog;
        // The Object arguments are cast here, so a batch that is not an Integer, or a file that is
        // not a String, fails at construction.
        batchId = (Integer) batch;
        fileName = (String) file;
    }

    @Override
    public void execute()
            throws SQLException {
        // Parameters are the schema script, the company and the database name, in that order.
        PreparedStatement preparedstatement = getConnection().prepareStatement("CALL IMPORTAR_BD (?,?,?)");
        try {
            int i = 1;
            preparedstatement.setObject(i++, owner.propietario.fileName);
            preparedstatement.setObject(i++, batchId);
            preparedstatement.setObject(i++, fileName);
            for (ResultSet resultset = preparedstatement.executeQuery(); isRunning() && resultset.next(); setStatus(resultset.getString(1)));
        } finally {
            preparedstatement.close();
        }
    }

    private Integer batchId;
    private String fileName;
}
