/*
 * Document model for CodeTextField that filters typed text. When the owner is not setting text
 * itself, quotes are normalized, the text is upper-cased if the owner asks for it, and over-long
 * inserts are dropped.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import lib.util.TextUtil;

class CodeTextDocument extends PlainDocument
{

    CodeTextDocument(CodeTextField codetextfield)
    {
        super();
        owner = codetextfield;
    }

    @Override
	public void insertString(int i, String s, AttributeSet attributeset)
        throws BadLocationException
    {
        if(!owner.settingText)
        {
            s = TextUtil.normalizeQuotes(s);
            if(owner.uppercase)
                s = s.toUpperCase();
            // The end offset is the length plus one, so the + 1 lets the text reach exactly
            // getColumns() characters; an over-long paste is dropped whole, not cut.
            if(owner.limitLength && getEndPosition().getOffset() + s.length() > owner.getColumns() + 1)
                return;
        }
        super.insertString(i, s, attributeset);
    }

    final CodeTextField owner;
}
