/*
 * Validates the breakdown level in the balance dialog. An empty level passes, while a level above
 * the module's movement level fails with an SQLException whose message shows the limit: 7 fails
 * when the limit is 5.
 */
package app.ui;

import java.sql.SQLException;

class LevelValidator extends BackgroundTask {

    final BalanceParamsPanel panel;

    LevelValidator(BalanceParamsPanel owner, MessageHandler env) {
        super(env);
        panel = owner;
    }

    @Override
    public void perform() throws SQLException {
        Integer lvl = (Integer) panel.levelField.get();
        int max = panel.module.params.getMovementLevel();
        if (lvl != null && lvl.intValue() > max) {
            throw new SQLException("El nivel de desglose debe ser menor o igual a " + max + ".");
        }
    }
}
