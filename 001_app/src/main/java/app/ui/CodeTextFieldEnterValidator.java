/*
 * Key listener that validates a CodeTextField when plain Enter is pressed. A failed check consumes
 * the key, success may move focus, and the focus record is cleared even if validation throws.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class CodeTextFieldEnterValidator extends KeyAdapter
{

    @Override
	public void keyPressed(KeyEvent keyevent)
    {
        if(keyevent.getKeyCode() == KeyEvent.VK_ENTER && keyevent.getModifiers() == 0)
        {
            try
            {
                if(!keyevent.isConsumed() && !((CodeTextField)keyevent.getSource()).runValidators(true))
                    keyevent.consume();
            }
            finally
            {
                UiHelper.clearFocusRecord();
            }
        }
    }
}
