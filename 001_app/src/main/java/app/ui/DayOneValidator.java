/*
 * Rejects a first payment day outside 1 to 31 by throwing SQLException when the background task
 * runs; an empty day passes.
 */
package app.ui;

import java.sql.SQLException;

class DayOneValidator
        extends BackgroundTask {

    final PartyAccountForm form;

    DayOneValidator(PartyAccountForm form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        Integer day = form.day1.getValue();
        // For example 0 or 32 fails, while 1 and 31 pass.
        if (day != null && (day.intValue() < 1 || day.intValue() > 31)) {
            throw new SQLException("El día debe estar comprendido entre 1 y 31.");
        }
    }
}
