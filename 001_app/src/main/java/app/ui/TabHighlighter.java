/*
 * Runnable that sets one tab's foreground: blue when highlighted, otherwise the shared
 * selectedForeground recorded by TabbedPanel.
 */
package app.ui;

import java.awt.Color;

class TabHighlighter
    implements Runnable
{

    TabHighlighter(TabbedPanel tabbedpanel, int i, boolean highlighted)
    {
        tabbedPane = tabbedpanel;
        tabIndex = i;
        highlight = highlighted;
    }

    @Override
	public void run()
    {
        tabbedPane.setForegroundAt(tabIndex, highlight ? Color.blue : TabbedPanel.selectedForeground);
    }

    final int tabIndex;
    final boolean highlight;
    final TabbedPanel tabbedPane;
}
