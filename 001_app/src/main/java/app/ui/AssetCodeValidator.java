/*
 * Background check for the asset card options. perform throws an SQLException carrying the user
 * message when a code is filled in but the type is empty. Any other combination passes, including
 * both empty.
 */
package app.ui;

import java.sql.SQLException;

class AssetCodeValidator extends BackgroundTask {
	final AssetCardReport report;
	final AssetCardReportOptions form;

	AssetCodeValidator(AssetCardReportOptions options, MessageHandler handler, AssetCardReport report) {
		super(handler);
		this.form = options;
		this.report = report;
	}

	@Override
	public void perform() throws SQLException {
		if ((this.form.typeField.get() == null) && (this.form.codeField.get() != null))
			throw new SQLException("Si se especifica el código también hay que indicar el tipo de amortización.");
	}
}
