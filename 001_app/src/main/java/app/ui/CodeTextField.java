/*
 * Single-line text field used as a Holder: get returns the text, trimmed once edited and null when
 * empty, and set writes it. Its CodeTextDocument filters typing by reading the settingText,
 * uppercase and limitLength flags kept here. runValidators runs a list of FieldVerifier objects.
 * The shared Enter listener calls it with check true, and the shared input verifier calls it with
 * check false when focus leaves. On focus gain the text is saved as a snapshot, which isModified
 * compares against and Ctrl+Z or Ctrl+F11 restores.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.Document;

import lib.util.Holder;

public class CodeTextField extends JTextField
    implements ToggleListener, Holder
{

    public CodeTextField(int i)
    {
        this(i, false);
    }

    /**
     * forceUppercase is applied only after the input maps are trimmed; the font and inactive
     * background are null when those UIManager keys are not defined.
     */
    public CodeTextField(int i, boolean forceUppercase)
    {
        super(i);
        settingText = false;
        limitLength = true;
        active = true;
        enabledKeys = true;
        trimOnRead = true;
        uppercase = false;
        inValidation = false;
        // remove the navigation keys from every level of the input map
        for(InputMap inputmap = getInputMap(); inputmap != null; inputmap = inputmap.getParent())
        {
            for(KeyStroke keyStroke : navigationKeys)
            {
                // InputMap.remove affects only the map it is called on, so the loop walks each
                // parent to unbind the keys at every level.
                inputmap.remove(keyStroke);
            }

        }

        uppercase = forceUppercase;
        setInputVerifier(verifier);
        addKeyListener(enterListener);
        setFont((Font)UIManager.get("XTextField.font"));
        inactiveBackground = (Color)UIManager.get("TextField.inactiveBackground");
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

    public void setLimitLength(boolean limit)
    {
        limitLength = limit;
    }

    public void setTrimOnRead(boolean trim)
    {
        trimOnRead = trim;
    }

    public void setUppercase(boolean forceUppercase)
    {
        uppercase = forceUppercase;
    }

    public boolean isUppercase()
    {
        return uppercase;
    }

    @Override
	protected Document createDefaultModel()
    {
        return new CodeTextDocument(this);
    }

    public void saveSnapshot(boolean clear)
    {
        savedText = clear ? null : getText();
    }

    public boolean isModified()
    {
        return !getText().equals(savedText);
    }

    public void restoreSnapshot()
    {
        // setText also stores the restored text as the new snapshot.
        setText(savedText == null ? "" : savedText);
    }

    @Override
	public void setText(String s)
    {
        savedText = s;
        if(!getText().equals(s))
        {
            boolean flag = false;
            try
            {
                settingText = true;
                super.setText(s);
            }
            finally
            {
                settingText = flag;
            }
            // The caret goes to 0, so the start of a text wider than the field is shown.
            if(s != null && s.length() > 0)
                setCaretPosition(0);
        }
    }

    @Override
	protected void processFocusEvent(FocusEvent focusevent)
    {
        if(!focusevent.isTemporary() && focusevent.getID() == FocusEvent.FOCUS_GAINED && isEditable())
        {
            saveSnapshot(false);
            selectAll();
        }
        super.processFocusEvent(focusevent);
    }

    @Override
	public void selectAll()
    {
        int i = getText().length();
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

    public String getStringValue()
    {
        return (String)get();
    }

    @Override
	public Object get()
    {
        String s = trimOnRead && isModified() ? getText().trim() : getText();
        if(s.length() == 0)
            s = null;
        return s;
    }

    @Override
	public void set(Object obj)
    {
        setText(obj == null ? "" : obj.toString());
    }

    public boolean runValidators(boolean check)
    {
        if(validators != null && !inValidation)
            try
            {
                inValidation = true;
                for(Iterator iterator = validators.iterator(); iterator.hasNext();)
                    if(!((FieldVerifier)iterator.next()).verify(check))
                        return false;

            }
            finally
            {
                inValidation = false;
            }
        if(check && active && UiHelper.wasFocused(this))
            transferFocus();
        return true;
    }

    @Override
	protected void processKeyEvent(KeyEvent keyevent)
    {
        try
        {
            UiHelper.handleFocusKey(keyevent, false, enabledKeys);
            if(!keyevent.isConsumed())
            {
                super.processKeyEvent(keyevent);
                // Ctrl+Z (or Ctrl+F11) restores the text saved on focus
                if(keyevent.getModifiers() == KeyEvent.CTRL_MASK)
                {
                    int i = keyevent.getKeyCode();
                    if(i == KeyEvent.VK_F11 || i == KeyEvent.VK_Z)
                        restoreSnapshot();
                }
            }
        }
        catch(Throwable throwable)
        {
            BaseFrame.printError(this, throwable);
        }
    }

    @Override
	protected void processMouseEvent(MouseEvent mouseevent)
    {
        if(mouseevent.getID() == MouseEvent.MOUSE_CLICKED)
            mouseevent.consume();
        else
            super.processMouseEvent(mouseevent);
    }

    /**
     * Marks the field (bold text) while its value still has to be confirmed by a lookup.
     */
    public void setMarked(boolean marked)
    {
        setFont(getFont().deriveFont(marked ? Font.BOLD : Font.PLAIN));
    }

    public void addValidator(FieldVerifier fieldverifier)
    {
        if(validators == null)
            validators = new LinkedList();
        validators.add(fieldverifier);
    }

    @Override
	public void setEnabled(boolean enabled)
    {
        setBackground(enabled ? Color.white : inactiveBackground);
        if(!enabled)
        {
            setSelectionStart(0);
            setSelectionEnd(0);
        }
        super.setEnabled(enabled);
    }

    public void setInactiveBackground(Color color)
    {
        inactiveBackground = color;
    }

    public Color getInactiveBackground()
    {
        return inactiveBackground;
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
     * Snapshot that isModified compares against; null means none is held.
     */
    protected String savedText;
    /**
     * True only while setText writes, and read by CodeTextDocument.
     */
    protected boolean settingText;
    /**
     * When true, CodeTextDocument caps typed text at getColumns() characters.
     */
    protected boolean limitLength;
    protected boolean active;
    protected boolean enabledKeys;
    private boolean trimOnRead;
    /**
     * Package-private so CodeTextDocument can read it on each insert.
     */
    boolean uppercase;
    /**
     * Guards runValidators against re-entry from a validator.
     */
    private boolean inValidation;
    private LinkedList validators;
    private Color inactiveBackground;
    /**
     * Keys unbound in the constructor: Up, Down, Page Up, Page Down, and Ctrl with P, Begin or
     * End.
     */
    private static final KeyStroke navigationKeys[] = {
        KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_BEGIN, KeyEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK)
    };
	/**
	 * One verifier is shared by every field; it holds no per-field state and works on the
	 * component it is given.
	 */
	private static final InputVerifier verifier = new FieldInputVerifier();
	/**
	 * One listener is shared by every field; it finds its field from the event source.
	 */
	private static final KeyListener enterListener = new CodeTextFieldEnterValidator();
}
