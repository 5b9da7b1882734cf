/*
 * Calls ASIENTOS_RENUMERAR and shows each returned number and date as progress until the rows run
 * out or the task stops. window.running stays true for the whole call and is reset in finally, so
 * RenumberJournalWindow.execute can refuse a second start even after a failed run.
 */
package app.ui;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XDate;


class RenumberJournalTask extends DbTaskDialog
{
  final RenumberJournalWindow window;

  RenumberJournalTask(RenumberJournalWindow window)
  {
    super(window);
    this.window= window;
  }


  public void execute()
    throws SQLException
  {
    try
    {
      window.running= true;
      Statement stmt= getConnection().createStatement();
      try
      {
        ResultSet rset= stmt.executeQuery("CALL ASIENTOS_RENUMERAR");
        while (isRunning() && rset.next())
        {
          setStatus("Realizado hasta:   "+rset.getInt(1)+"  :  "+((XDate)rset.getDate(2)).getDMY());
        }
      }
      finally
      {
        stmt.close();
      }
    }
    finally
    {
      window.running= false;
    }
  }
}
