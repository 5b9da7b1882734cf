/*
 * Text area that gives each key event to its MultiLineTextPanel first and runs the normal text
 * handling only if the panel has not consumed it.
 */
package app.ui;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.text.Document;

class MultiLineTextArea extends JTextArea
{

    MultiLineTextArea(MultiLineTextPanel multilinetextpanel, Document document, String s, int i, int j)
    {
        super(document, s, i, j);
        owner = multilinetextpanel;
    }

    @Override
	protected void processKeyEvent(KeyEvent keyevent)
    {
        owner.handleKey(keyevent);
        if(!keyevent.isConsumed())
            super.processKeyEvent(keyevent);
    }

    final MultiLineTextPanel owner;
}
