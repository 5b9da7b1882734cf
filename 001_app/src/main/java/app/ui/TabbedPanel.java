/*
 * Tabbed pane that joins the keyboard focus scheme and can highlight tabs. Key events go through
 * UiHelper.handleFocusKey twice, once before and once after the superclass handling. highlightTab
 * posts a TabHighlighter to the event queue to recolor a tab. Size calculations blank the titles
 * first, and tabs holding a GridFormPanel get a default inner border.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import lib.util.PlatformUtil;

public class TabbedPanel extends JTabbedPane
    implements ToggleListener
{

    public TabbedPanel()
    {
        active = true;
        enabledKeys = true;
        // The border depends on the look and feel and the platform; when none of the cases match,
        // the default border stays.
        if(UiHelper.isCrossPlatformLookAndFeel())
            setBorder(new EmptyBorder(0, 2, 2, 2));
        else
        if(PlatformUtil.isMacOs)
            setBorder(new EmptyBorder(0, -6, -6, -6));
        else
        if(PlatformUtil.isWindows)
            setBorder(new EmptyBorder(0, 2, 2, 0));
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
            UiHelper.handleFocusKey(keyevent, false, enabledKeys);
            if(!keyevent.isConsumed())
                super.processKeyEvent(keyevent);
            if(!keyevent.isConsumed())
                UiHelper.handleFocusKey(keyevent, active, false);
        }
        catch(Throwable throwable)
        {
            BaseFrame.printError(this, throwable);
        }
    }

    public void highlightTabAt(int i, boolean highlight)
    {
        if(selectedForeground == null)
            selectedForeground = getForegroundAt(0);
        // The recolor is posted with invokeLater, so it runs on the event dispatch thread after
        // the current event.
        EventQueue.invokeLater(new TabHighlighter(this, i, highlight));
    }

    public void highlightTab(Component component, boolean highlight)
    {
        highlightTabAt(indexOfComponent(component), highlight);
    }

    // titles are blanked while measuring so that the size does not depend on them
    @Override
	public Dimension getPreferredSize()
    {
        String as[] = new String[getTabCount()];
        for(int i = 0; i < as.length; i++)
        {
            as[i] = getTitleAt(i);
            setTitleAt(i, "");
        }

        Dimension dimension = super.getPreferredSize();
        for(int j = 0; j < as.length; j++)
            setTitleAt(j, as[j]);

        return dimension;
    }

    @Override
	public Dimension getMinimumSize()
    {
        String as[] = new String[getTabCount()];
        for(int i = 0; i < as.length; i++)
        {
            as[i] = getTitleAt(i);
            setTitleAt(i, "");
        }

        Dimension dimension = super.getMinimumSize();
        for(int j = 0; j < as.length; j++)
            setTitleAt(j, as[j]);

        return dimension;
    }

    @Override
	public void addTab(String s, Component component)
    {
        if(component instanceof GridFormPanel)
        {
            GridFormPanel formpanel = (GridFormPanel)component;
            if(formpanel.getBorder() == null)
                formpanel.setBorder(new EmptyBorder(3, 3, 2, 2));
        }
        super.addTab(s, component);
    }

    private boolean active;
    private boolean enabledKeys;
    /**
     * Static, so the first highlight on any TabbedPanel decides the restore color for all of them.
     */
    static Color selectedForeground = null;
}
