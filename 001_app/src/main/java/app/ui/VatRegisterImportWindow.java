/*
 * Opens the VAT register import options dialog, keeping the accounting parameters and their
 * movement level as rowCount.
 */
package app.ui;

public class VatRegisterImportWindow extends DbAction {

  int rowCount;
  AccountingParams config;

  public VatRegisterImportWindow (Application dbApp, AccountingParams config) {
    super (dbApp, "Importación de Registro de IVA");
    rowCount = config.getMovementLevel();
    this.config = config;
    new VatImportOptions (this);
  }
}
