/*
 * Checks that a new movement level is entered and lies between 6 and 10 inclusive. Otherwise it
 * throws MissingFieldException or an SQLException with a user message.
 */
package app.ui;

import java.sql.SQLException;

class MovementLevelValidator extends BackgroundTask {
    final MovementLevelDialog owner;
    final MovementLevelContent content;

    MovementLevelValidator(MovementLevelContent content,MessageHandler page,MovementLevelDialog owner) {
        super(page);
        this.content = content;
        this.owner = owner;
    }

    @Override
    public void perform() throws SQLException {
        // The cast assumes the field holds an Integer or null.
        Integer newMax = (Integer)content.newLevel.get();
        if ( newMax == null )
            throw new MissingFieldException("nuevo nivel de movimiento");
        if ( newMax < 6 || newMax > 10)
            throw new SQLException("El nivel de movimiento debe estar entre 6 y 10.");
    }

}
