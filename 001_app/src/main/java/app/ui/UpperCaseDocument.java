package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class UpperCaseDocument extends PlainDocument
{
	final ValidatedTextField owner;

	UpperCaseDocument(ValidatedTextField owner)
	{
		this.owner = owner;
	}

	/**
	 * Convierte el texto a mayúsculas y, si no se está validando, rechaza todo texto con caracteres no alfanuméricos.
	 * Si la cantidad de caracteres recibida sobrepasa al máximo admitido, no anexa nada.
	 */
	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
	{
		// Text set by the program, or with no length limit, goes in unchanged, without uppercasing
		// or checks.
		if (owner.settingText || !owner.limitLength)
		{
			super.insertString(offset, str, attr);
		}
		else
		{
			str = str.toUpperCase();

			if (!owner.validating)
			{
				for (int i = 0; i < str.length(); i++)
				{
					char ch = str.charAt(i);
					if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z') continue;

					// Un solo carácter inválido rechaza todo el texto.
					return;
				}
			}

			// Example: 5 columns with 3 characters give an end offset of 4. Inserting 2 passes,
			// since 6 <= 6; inserting 3 is rejected whole, not truncated.
			if (getEndPosition().getOffset() + str.length() <= owner.getColumns() + 1) // getEndPosition cuenta el salto de línea implícito del documento.
			{
				super.insertString(offset, str, attr);
			}
		}
	}
}
