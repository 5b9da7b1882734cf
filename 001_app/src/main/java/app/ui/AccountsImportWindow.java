/*
 * Opens the account import options dialog, keeping the movement level as rowCount for padding
 * account codes.
 */
package app.ui;

public class AccountsImportWindow extends DbAction {

  int rowCount;

  public AccountsImportWindow (Application dbApp, AccountingParams data)
  {
    super (dbApp, "Importación de Cuentas");
    rowCount = data.getMovementLevel();
    new AccountsImportOptions (this);
  }
}
