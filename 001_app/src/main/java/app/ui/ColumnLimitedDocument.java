/*
 * Document for MaskedPasswordField that ignores null text and rejects any insert that would exceed
 * the field's column count.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class ColumnLimitedDocument extends PlainDocument
{

    ColumnLimitedDocument(MaskedPasswordField maskedpasswordfield)
    {
        super();
        owner = maskedpasswordfield;
    }

    @Override
	public void insertString(int i, String s, AttributeSet attributeset) throws BadLocationException
    {
        if(s == null)
            return;
        // Example with 8 columns and 6 characters: the end offset is 7, so inserting 2 gives 9,
        // not over 9, and is accepted, while inserting 3 is dropped whole.
        if(getEndPosition().getOffset() + s.length() > owner.getColumns() + 1)
        {
            return;
        } else
        {
            super.insertString(i, s, attributeset);
            return;
        }
    }

    final MaskedPasswordField owner;
}
