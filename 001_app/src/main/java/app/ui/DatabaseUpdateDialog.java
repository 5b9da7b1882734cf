package app.ui;

/**
 * Administration process "Actualización Bases de Datos": after confirmation, brings every
 * company database up to the program version with the given updater.
 */
public class DatabaseUpdateDialog extends DbAction
{
    final DatabaseVersionUpdater model;

    public DatabaseUpdateDialog(AdminApplication app, DatabaseVersionUpdater model)
    {
        super(app, "Actualización Bases de Datos");
        this.model = model;
        new UpdateConfirmDialog(this);
    }
}
