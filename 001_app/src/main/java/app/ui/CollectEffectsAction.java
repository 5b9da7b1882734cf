/*
 * Runs the stored procedure REMESAS_EF_ALCOBRO with the collection code held by the effects
 * editor. It closes the statement, then commits on the editor's connection.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class CollectEffectsAction extends BackgroundTask {

	final RemittanceEffectsEditor editor;

	CollectEffectsAction(RemittanceEffectsEditor effectsEditor,
		MessageHandler messageHandler)
	{
		super(messageHandler);

		editor = effectsEditor;
	}

	@Override
	public void perform() throws SQLException
	{
		PreparedStatement statement = editor
			.getConnection().prepareStatement("CALL REMESAS_EF_ALCOBRO (?)");
		try {
			statement.setObject(1, editor.collectionCode.get());
			statement.executeUpdate();
		} finally {
			statement.close();
		}
		// The commit is reached only when executeUpdate succeeds, since a thrown SQLException
		// leaves the method before this line.
		editor.getConnection().commit();
	}
}
