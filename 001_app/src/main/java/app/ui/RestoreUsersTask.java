/*
 * Background task that calls USER_ADMIN with 'RESTORE' and the owner's year and company values. It
 * prints each returned MESSAGE to standard output and closes the statement in finally, even when
 * the call fails.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class RestoreUsersTask extends BackgroundTask {
   final DatabaseForm owner;

   RestoreUsersTask(DatabaseForm owner, MessageHandler context) {
      super(context);
      this.owner = owner;
   }

   @Override
   public void perform() throws SQLException {
      PreparedStatement statement = this.owner.getConnection().prepareStatement("CALL USER_ADMIN ('RESTORE',?,?)");
      try {
         statement.setObject(1, this.owner.yearField.get());
         statement.setObject(2, this.owner.companyField.get());
         ResultSet set = statement.executeQuery();

         while(set.next()) {
            System.out.println(set.getString("MESSAGE"));
         }
      } finally {
         statement.close();
      }
   }
}
