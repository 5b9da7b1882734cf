/*
 * Stores the accounting movement level as mode, which the import job uses for account padding,
 * then opens the import dialog.
 */
package app.ui;

public class ContactImportWindow extends DbAction {

   int mode;

    public ContactImportWindow(final Application application, final AccountingParams model) {
        super(application, "Importación de Contactos");
        this.mode = model.getMovementLevel();
        new ContactImportDialog(this);
    }
}
