/*
 * Focus listener that shows the caret while the text area has focus and hides it afterwards. On a
 * focus gain it selects all text with the caret at 0, and on loss it collapses the selection; both
 * steps are skipped while the panel is setting text.
 */
package app.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class TextAreaFocusHandler
    implements FocusListener
{

    TextAreaFocusHandler(MultiLineTextPanel multilinetextpanel)
    {
        owner = multilinetextpanel;
    }

    @Override
	public void focusGained(FocusEvent focusevent)
    {
        owner.textArea.getCaret().setVisible(true);
        if(!owner.settingText)
        {
            owner.textArea.setCaretPosition(owner.textArea.getText().length());
            owner.textArea.moveCaretPosition(0);
        }
    }

    @Override
	public void focusLost(FocusEvent focusevent)
    {
        owner.textArea.getCaret().setVisible(false);
        if(!owner.settingText)
            owner.textArea.setSelectionEnd(owner.textArea.getSelectionStart());
    }

    final MultiLineTextPanel owner;
}
