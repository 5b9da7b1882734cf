/*
 * Password field used as a Holder: get returns the typed characters as trimmed text, and set
 * writes a string or, for any other object, one asterisk. Its ColumnLimitedDocument caps input at
 * the column count. Each key event first goes to UiHelper.handleFocusKey with the Enter and arrow
 * navigation flags that onToggle and onState store.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.text.Document;

import lib.util.Holder;

public class MaskedPasswordField extends JPasswordField
    implements ToggleListener, Holder
{

    public MaskedPasswordField(int i)
    {
        super(i);
        setFont((Font)UIManager.get("XTextField.font"));
        inactiveBackground = (Color)UIManager.get("PasswordField.inactiveBackground");
        active = true;
        enabledKeys = true;
    }

    @Override
	protected Document createDefaultModel()
    {
        return new ColumnLimitedDocument(this);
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
            BaseFrame.printError(this, throwable);
        }
    }

    @Override
	protected void processFocusEvent(FocusEvent focusevent)
    {
        if(!focusevent.isTemporary() && focusevent.getID() == FocusEvent.FOCUS_GAINED && isEditable())
            selectAll();
        super.processFocusEvent(focusevent);
    }

    @Override
	public Object get()
    {
        return String.valueOf(getPassword()).trim();
    }

    @Override
	public void set(Object obj)
    {
        if(obj == null || obj instanceof String)
            setText((String)obj);
        else
            setText("*");
    }

    @Override
	public void selectAll()
    {
        int i = getPassword().length;
        if(i > 0)
            if(getHorizontalAlignment() == 4)
            {
                setCaretPosition(0);
                moveCaretPosition(i);
            } else
            {
                setCaretPosition(i);
                moveCaretPosition(0);
            }
    }

    @Override
	public void setEnabled(boolean enabled)
    {
        setBackground(enabled ? Color.white : inactiveBackground);
        super.setEnabled(enabled);
    }

    @Override
	public Dimension getMinimumSize()
    {
        Dimension dimension = super.getMinimumSize();
        dimension.width++;
        dimension.height++;
        return dimension;
    }

    @Override
	public Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();
        dimension.width++;
        dimension.height++;
        return dimension;
    }

    /**
     * Written by onToggle and onState and read on each key event.
     */
    protected volatile boolean active;
    protected volatile boolean enabledKeys;
    private Color inactiveBackground;
}
