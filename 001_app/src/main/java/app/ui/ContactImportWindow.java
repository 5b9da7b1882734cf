package app.ui;

public class ContactImportWindow extends ActionBase {

   int mode;

    public ContactImportWindow(final Application application, final DataModel model) {
        super(application, "Importación de Contactos");
        // This mode is later passed to padAccountCode for every imported account.
        this.mode = model.getMovementLevel();
        new ContactImportDialog(this);
    }
}
