/*
 * Word-wrapping, scrolling text area held in a panel and used as a Holder: get returns the text,
 * or null when it is empty or all whitespace, and set replaces it. Its document, focus handler and
 * document listener read the settingText and hasContent fields kept here. Writes made while
 * settingText is true skip the editing rules, and a parent TabbedPanel highlights this tab while
 * the panel holds text. Key events reach handleKey first, where Ctrl+Up and Ctrl+Down move focus
 * before the shared focus-key handling.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import lib.util.Holder;

public class MultiLineTextPanel extends JPanel
    implements ToggleListener, Holder
{

    public MultiLineTextPanel(int i, int j)
    {
        // settingText starts true, and only setSettingText changes it, so the document and focus
        // handler treat every edit as set from code until it is cleared; Enter and arrow
        // navigation start off.
        super(new BorderLayout());
        hasContent = false;
        settingText = true;
        active = false;
        enabledKeys = false;
        textArea = new MultiLineTextArea(this, new MultiLineDocument(this), "", i, j);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBorder(new EmptyBorder(0, 2, 0, 2));
        textArea.setTabSize(4);
        textArea.addFocusListener(new TextAreaFocusHandler(this));
        // The listener goes on the MultiLineDocument created above, which is the text area's
        // document.
        textArea.getDocument().addDocumentListener(new TextAreaDocumentListener(this));
        JScrollPane jscrollpane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jscrollpane.getViewport().add(textArea);
        add(jscrollpane);
        setBorder(new EmptyBorder(2, 2, 2, 2));
    }

    public MultiLineTextPanel()
    {
        this(1, 1);
    }

    /**
     * Raises settingText for the write and then restores its earlier value, so the editing rules
     * are skipped; non-null text leaves the caret at the start, and null clears the text.
     */
    public void setTextValue(String s)
    {
        boolean wasSettingText = settingText;
        settingText = true;
        try
        {
            if(s == null)
            {
                textArea.setText("");
            } else
            {
                textArea.setText(s);
                textArea.setCaretPosition(0);
            }
        }
        finally
        {
            settingText = wasSettingText;
        }
    }

    public String getNonBlankText()
    {
        String s = textArea.getText();
        int i = s.length();
        for(int j = 0; j < i; j++)
            if(!Character.isWhitespace(s.charAt(j)))
                return s;

        return null;
    }

    @Override
	public Object get()
    {
        return getNonBlankText();
    }

    @Override
	public void set(Object obj)
    {
        setTextValue((String)obj);
    }

    final void notifyTabbedParent(boolean highlight)
    {
        Container container = getParent();
        if(container instanceof TabbedPanel)
            ((TabbedPanel)container).highlightTab(this, highlight);
    }

    @Override
	public boolean isEnabled()
    {
        return textArea.isEditable();
    }

    @Override
	public void setEnabled(boolean enabled)
    {
        textArea.setEditable(enabled);
        textArea.setFocusable(enabled);
    }

    public void setEditable(boolean editable)
    {
        textArea.setEditable(editable);
    }

    void handleKey(KeyEvent keyevent)
    {
        switch(keyevent.getKeyCode())
        {
        case KeyEvent.VK_UP:
            // Only Ctrl on key press moves focus; the event is consumed even when no
            // target exists.
            if(keyevent.getModifiers() == KeyEvent.CTRL_MASK && keyevent.getID() == KeyEvent.KEY_PRESSED)
            {
                JComponent jcomponent = UiHelper.findPreviousFocusable(this);
                if(jcomponent != null)
                    jcomponent.requestFocusInWindow();
                keyevent.consume();
            }
            break;

        case KeyEvent.VK_DOWN:
            if(keyevent.getModifiers() == KeyEvent.CTRL_MASK && keyevent.getID() == KeyEvent.KEY_PRESSED)
            {
                JComponent jcomponent1 = UiHelper.findNextFocusable(this);
                if(jcomponent1 != null)
                    jcomponent1.requestFocusInWindow();
                keyevent.consume();
            }
            break;
        }
        if(!keyevent.isConsumed())
            UiHelper.handleFocusKey(keyevent, active, enabledKeys);
    }

    @Override
	public boolean isFocusOwner()
    {
        return textArea.isFocusOwner();
    }

    @Override
	public boolean requestFocusInWindow()
    {
        return textArea.requestFocusInWindow();
    }

    @Override
	public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    @Override
	public void addKeyListener(KeyListener keylistener)
    {
        textArea.addKeyListener(keylistener);
    }

    public void setSettingText(boolean setting)
    {
        settingText = setting;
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

    /**
     * True while the tab is highlighted: set on the first insert and cleared when the document
     * empties.
     */
    boolean hasContent;
    JTextArea textArea;
    protected boolean settingText;
    protected boolean active;
    protected boolean enabledKeys;
}
