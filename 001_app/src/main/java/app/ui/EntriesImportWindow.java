package app.ui;

public class EntriesImportWindow extends DbAction {

  int rowCount;

  public EntriesImportWindow (Application dbApp, AccountingParams data)
  {
    super (dbApp, "Importación de Asientos");
    // Holds the movement level, later passed to AccountSupport.padAccountCode by the worker.
    rowCount = data.getMovementLevel();
    new EntriesImportOptions (this);
  }
}
