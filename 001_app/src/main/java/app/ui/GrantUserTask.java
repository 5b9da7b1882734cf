/*
 * Calls USER_ADMIN with 'GRANT' and the given user name on the panel's connection. It prints each
 * returned row's MESSAGE column to standard output. Nothing is committed here, and no result is
 * kept.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class GrantUserTask extends BackgroundTask
{
   final UserEditor panel;
   final String user;

   GrantUserTask (UserEditor c, MessageHandler h, String u)
   {
      super (h);
      panel = c;
      user = u;
   }

   @Override
   public void perform() throws SQLException
   {
      PreparedStatement ps = panel.getConnection().prepareStatement
         ("CALL USER_ADMIN ('GRANT',?)");
      try
      {
         ps.setObject (1, user);
         ResultSet rs = ps.executeQuery();
         while (rs.next())
            System.out.println (rs.getString ("MESSAGE"));
      }
      finally
      {
         ps.close();
      }
   }
}
