/*
 * Document for MultiLineTextPanel that normalizes the quotes in inserted text. When the panel is
 * not setting text, a typed lone newline is dropped, and deletions are refused while
 * UiHelper.wasFocused reports the text area.
 */
package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import lib.util.TextUtil;

class MultiLineDocument extends PlainDocument
{

    MultiLineDocument(MultiLineTextPanel multilinetextpanel)
    {
        super();
        owner = multilinetextpanel;
    }

    @Override
	public void insertString(int i, String s, AttributeSet attributeset)
        throws BadLocationException
    {
        // Only a string that is exactly one newline is blocked; pasted text containing newlines
        // still goes in.
        if(owner.settingText || !s.equals("\n"))
        {
            s = TextUtil.normalizeQuotes(s);
            super.insertString(i, s, attributeset);
        }
    }

    @Override
	public void remove(int i, int j)
        throws BadLocationException
    {
        if(owner.settingText || !UiHelper.wasFocused(owner.textArea))
            super.remove(i, j);
    }

    final MultiLineTextPanel owner;
}
