/*
 * Rejects a movement level outside 6 to 10, both ends included, by throwing an SQLException from
 * perform.
 */
package app.ui;

import java.sql.SQLException;

final class MovementLevelFieldValidator extends BackgroundTask {
	final IntegerField level;
	
	MovementLevelFieldValidator(MessageHandler messageHandler, IntegerField level) {
		super(messageHandler);
		this.level = level;
	}
	
	@Override
	public void perform() throws SQLException {
		int n = level.getValue();
		// For example, 10 passes and 11 fails.
		if (n < 6 || n > 10)
			throw new SQLException("El nivel de movimiento debe estar entre 6 y 10");
	}
}
