/*
 * Calls IVASOP_RENUMERAR for the year in window.year and shows each returned row's first column
 * and date as progress. It stops when the rows run out or the task is no longer running, and the
 * statement is closed in finally.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;


class RenumberVatTask extends DbTaskDialog
{
  final RenumberVatWindow window;


  RenumberVatTask(RenumberVatWindow window)
  {
    super(window);
    this.window= window;
  }

  public void execute()
    throws SQLException
  {
    PreparedStatement stmt= getConnection().prepareStatement("CALL IVASOP_RENUMERAR (?)");
    try
    {
      stmt.setObject(1,window.year.get());

      ResultSet rset= stmt.executeQuery();
      while (isRunning() && rset.next())
      {
        setStatus("Realizado hasta:   "+rset.getString(1)+"  :  "+rset.getDate(2));
      }
    }
    finally
    {
      stmt.close();
    }
  }
}
