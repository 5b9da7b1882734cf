/*
 * Calls the stored procedure PAGOS_A_PENDIENTE with the current payment's CODIGO, then commits the
 * connection.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class ResetToPendingAction extends BackgroundTask {

   ResetToPendingAction(final PaymentsForm form, final MessageHandler appContext) {
      super(appContext);
      owner = form;
   }

   @Override
   public void perform() throws SQLException {
      final PreparedStatement prepareStatement = owner.getConnection().prepareStatement("CALL PAGOS_A_PENDIENTE (?)");
      try {
         prepareStatement.setObject(1, owner.getRecord().getValueByName("CODIGO"));
         // The statement is closed even if the update fails, and commit runs only after the update
         // has succeeded.
         prepareStatement.executeUpdate();
      } finally {
         prepareStatement.close();
      }
      owner.getConnection().commit();
   }

   final PaymentsForm owner;
}
