/*
 * Runs REMESAS_REALIZAR with the dialog's date, type, charge date, bank, accounting flag and
 * owner.result, and reads the result set as progress. The first row's first column is the new
 * remittance code, and each later row updates the status line. If the task is still running at the
 * end, the code and type are handed to RemittanceResultTask on the event thread.
 */
package app.ui;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;


class RemittanceExecutor extends DbTaskDialog
{
  final RemittanceGenerationDialog form;

  RemittanceExecutor(RemittanceGenerationDialog form)
  {
    super(form.owner);
    this.form= form;
  }

  public void execute()
    throws SQLException
  {
    PreparedStatement stmt= getConnection().prepareStatement("CALL REMESAS_REALIZAR (?,?,?,?,?,?)");
    try
    {
      int paramIdx= 1;

      stmt.setObject(paramIdx++,form.dateField.get());
      stmt.setObject(paramIdx++,form.typeCombo.get());
      stmt.setObject(paramIdx++,form.chargeDateField.get());
      stmt.setObject(paramIdx++,form.bankCodeField.get());
      stmt.setObject(paramIdx++,form.generateAccountingCheck.get());
      stmt.setObject(paramIdx++,form.owner.result);

      ResultSet rset= stmt.executeQuery();
      if (isRunning() && rset.next())
      {
        // The first column of the first row must parse as an integer, otherwise Integer.valueOf
        // throws NumberFormatException.
        Integer code= Integer.valueOf(rset.getString(1));

        while (isRunning() && rset.next())
        {
          setStatus("Realizado hasta:   "+rset.getString(1));
        }
        // A stopped run quits reading and schedules no follow-up.
        if (isRunning())
        {
          Row row= new Row("CODIGO","TIPO");
          row.setValueByName("CODIGO",code);
          row.setValueByName("TIPO",form.typeCombo.get());
          EventQueue.invokeLater(new RemittanceResultTask(this,row));
        }
      }
    }
    finally
    {
      stmt.close();
    }
  }
}
