/*
 * Deletes from the owner's ivaRecordsTable every row linked to the current invoice, whose year,
 * series and number are read from the invoice form's code, exchange and amount fields.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class DeleteRowsTask extends BackgroundTask
{
  final VatRegisterForm owner;
  
  DeleteRowsTask(VatRegisterForm form, MessageHandler context)
  {
    super(context);
    owner = form;
  }

  @Override
  public void perform() throws SQLException
  {
    PreparedStatement statement = owner.getConnection().prepareStatement("DELETE FROM "+owner.ivaRecordsTable+" WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    int argc = 1;
    // Values are bound in the same order as the placeholders ANYO, SERIE, NUMERO.
    statement.setObject(argc++, owner.invoiceForm.codeField.get());
    statement.setObject(argc++, owner.invoiceForm.exchangeField.get());
    statement.setObject(argc++, owner.invoiceForm.amountField.get());
    int deleted = statement.executeUpdate();
    statement.close();
    // Deleting no rows counts as a failure, reported with the owner's counterpart label.
    if (deleted == 0) throw new SQLException("No se han encontrado "+owner.counterpartLabel);
  }
}
