/*
 * Calls REMESAS_EF_IMPREC with the editor's collection code and the expense values from the
 * dialog's snapshot row, then commits on the editor's connection. The unpaid flag decides whether
 * the interest value is sent or replaced by null.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class ReclaimEffectAction extends BackgroundTask {

	final Row record;
	final boolean unpaid;
	final RemittanceEffectsEditor editor;
	ReclaimEffectAction(RemittanceEffectsEditor effectsEditor,
		MessageHandler messageHandler, Row values,
		boolean unpaidEffect)
	{
		super(messageHandler);
		editor = effectsEditor;
		record = values;
		unpaid = unpaidEffect;
	}

	@Override
	public void perform() throws SQLException
	{
		PreparedStatement statement = editor.getConnection()
			.prepareStatement("CALL REMESAS_EF_IMPREC (?,?,?,?,?,?)");
		try {
			// Parameters are bound in order through i, so this order must match the procedure's
			// six placeholders: code, commissions, mail, interest, client charges, date.
			int i = 1;
			statement.setObject(i++, editor.collectionCode.get());
			statement.setObject(i++, record.getValueByName("COMISIONES"));
			statement.setObject(i++, record.getValueByName("CORREO"));
			// unpaid effects carry no interest reversal
			statement.setObject(i++, unpaid ? null : record.getValueByName("INTERESES"));
			statement.setObject(i++, record.getValueByName("GASTOSCLI"));
			statement.setObject(i++, record.getValueByName("FECHA"));
			statement.executeUpdate();
		} finally {
			statement.close();
		}
		editor.getConnection().commit();
	}

}
