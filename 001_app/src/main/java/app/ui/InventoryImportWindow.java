/*
 * Opens the inventory import options dialog, storing the movement level as rowCount for padding
 * account codes.
 */
package app.ui;

public class InventoryImportWindow extends DbAction {

  int rowCount;

  public InventoryImportWindow (Application dbApp, AccountingParams data)
  {
    super (dbApp, "Importación de Inventario Contable");
    rowCount = data.getMovementLevel();
    new InventoryImportOptions (this);
  }
}
