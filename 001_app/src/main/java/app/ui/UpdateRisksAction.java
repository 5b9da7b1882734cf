/*
 * Runs the stored procedure REMESAS_ACT_RIESGOS with the editor's collection code and then
 * commits; RemittanceEffectsEditor starts it when an effect is marked paid.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class UpdateRisksAction extends BackgroundTask {

	final RemittanceEffectsEditor editor;

	UpdateRisksAction(RemittanceEffectsEditor effectsEditor,
		MessageHandler messageHandler) {
		super(messageHandler);

		editor = effectsEditor;
	}

	@Override
	public void perform() throws SQLException
	{
		PreparedStatement statement = editor.getConnection()
			.prepareStatement("CALL REMESAS_ACT_RIESGOS (?)");
		try {
			statement.setObject(1, editor.collectionCode.get());
			statement.executeUpdate();
		} finally {
			statement.close();
		}
		editor.getConnection().commit();
	}

}
