/*
 * Document listener that tells the panel's tabbed parent to highlight its tab on the first insert,
 * and to clear the highlight when the document becomes empty.
 */
package app.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TextAreaDocumentListener
    implements DocumentListener
{

    TextAreaDocumentListener(MultiLineTextPanel multilinetextpanel)
    {
        owner = multilinetextpanel;
    }

    @Override
	public void insertUpdate(DocumentEvent documentevent)
    {
        // hasContent makes only the first insert notify, and removals that leave text keep the
        // highlight.
        if(!owner.hasContent)
        {
            owner.hasContent = true;
            owner.notifyTabbedParent(true);
        }
    }

    @Override
	public void removeUpdate(DocumentEvent documentevent)
    {
        if(owner.textArea.getDocument().getLength() == 0)
        {
            owner.hasContent = false;
            owner.notifyTabbedParent(false);
        }
    }

    @Override
	public void changedUpdate(DocumentEvent documentevent)
    {
    }

    final MultiLineTextPanel owner;
}
