/*
 * Document model for IntegerField: each insert or remove clears the owner's cached value, so
 * getValue parses the new text.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Filters typing for IntegerField. It only filters when the owner's limitLength is set; text set
 * from code (settingText) passes unfiltered.
 */
class IntegerDocument extends PlainDocument 
{
	final IntegerField owner;

	IntegerDocument(IntegerField owner) 
	{
		this.owner = owner;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet style) throws BadLocationException 
	{
		owner.value = null;

		if (owner.limitLength && !owner.settingText) {
			if (text == null) {
				return;
			}

			int length = text.length();

			for (int i = 0; i < length; i++) {
				char c = text.charAt(i);

				// One bad character rejects the whole insertion; a minus sign, when allowed, is
				// accepted at any position.
				if (c < '0' || c > '9') {
					if (!owner.allowNegative || c != '-') {
						return;
					}
				}
			}

			// The end position sits one past the text length, so an insertion is refused when the
			// current and inserted lengths together exceed the columns. With 5 columns and "123",
			// inserting "456" is refused and "45" is kept.
			if (getEndPosition().getOffset() + text.length() > owner.getColumns() + 1) {
				return;
			}
		}

		super.insertString(offset, text, style);
	}

	@Override
	public void remove(int offset, int len) throws BadLocationException 
	{
		owner.value = null;
		super.remove(offset, len);
	}
}
