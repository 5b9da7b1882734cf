/*
 * Movement level action that passes the accounting parameters straight to its content dialog.
 */
package app.ui;

public class MovementLevelDialog extends DbAction {

    public MovementLevelDialog(Application application,AccountingParams model) {
        super(application,"Cambio de Nivel de Movimiento");
        new MovementLevelContent(this,model);
    }

}
