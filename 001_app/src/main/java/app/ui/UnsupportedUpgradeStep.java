/*
 * Update step registered by addUnsupportedVersion. Running it always throws an SQLException naming
 * the version, which stops applyUpdates and leads the updater to report the error.
 */
package app.ui;

import java.sql.SQLException;

class UnsupportedUpgradeStep extends DbUpdateStep {
	
	UnsupportedUpgradeStep(DatabaseVersionUpdater owner, String version) {
		super();
		this.owner = owner;
		this.version = version;
	}
	
	@Override
	public void execute() throws SQLException {
		throw new SQLException(
			"Para actualizar versiones anteriores a "
			+ version
			+ " debe contactar con Ejemplo Software"
		);
	}
	
	final String version;
	final DatabaseVersionUpdater owner;
	
}
