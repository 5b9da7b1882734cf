/*
 * Verifier for a code text field: blank text sets the field to null, and other text is padded by
 * AccountSupport.padAccountCode to the field's column count.
 */
package app.ui;

import java.sql.SQLException;

final class TextFieldSetter extends FieldVerifier
{
	final CodeTextField editor;

	/* Constructor */

	TextFieldSetter(CodeTextField editor)
	{
		this.editor = editor;
	}

	/* Public methods */

	@Override
	public boolean verify(boolean readOnly)
	{
		String value = editor.getText().trim();
		int limit = editor.getColumns();

		if (value.length() == 0)
			editor.set((Object) null);
		else
		{
			try
			{
				editor.set(AccountSupport.padAccountCode(limit, value));
			}
			catch (SQLException ex)
			{
				// A padding failure fails verification and leaves the typed text as it is.
				return false;
			}
		}
		return true;
	}
}
