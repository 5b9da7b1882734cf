/*
 * Radio button that joins the keyboard focus scheme: onToggle and onState store the Enter and
 * arrow navigation flags, and every key event passes through UiHelper.handleFocusKey with them
 * before the button's own handling.
 */
package app.ui;

import java.awt.event.KeyEvent;

import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class ToggleRadioButton extends JRadioButton
    implements ToggleListener
{

    public ToggleRadioButton(String s)
    {
        super(s);
        active = true;
        enabledKeys = true;
        setBorder(new EmptyBorder(1, 0, 1, 2));
    }

    @Override
	public void onToggle(boolean enterNavigates)
    {
        active = enterNavigates;
    }

    @Override
	public void onState(boolean arrowNavigates)
    {
        enabledKeys = arrowNavigates;
    }

    @Override
	protected void processKeyEvent(KeyEvent keyevent)
    {
        try
        {
            UiHelper.handleFocusKey(keyevent, active, enabledKeys);
            if(!keyevent.isConsumed())
                super.processKeyEvent(keyevent);
        }
        catch(Throwable throwable)
        {
            // Errors from key handling are reported through BaseFrame.printError instead of
            // propagating.
            BaseFrame.printError(this, throwable);
        }
    }

    private boolean active;
    private boolean enabledKeys;
}
