package app.ui;

import java.awt.Component;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JSplitPane;
import javax.swing.plaf.metal.MetalSplitPaneUI;

public class SplitPane extends JSplitPane
{

    public SplitPane(boolean vertical, Component component, Component component1)
    {
        // Orientation is 0 (VERTICAL_SPLIT) when vertical is true, else 1 (HORIZONTAL_SPLIT), with
        // continuous layout.
        super(vertical ? 0 : 1, true, component, component1);
        MetalSplitPaneUI metalsplitpaneui = new MetalSplitPaneUI();
        // Metal UI is forced regardless of look and feel; the divider exists only after setUI.
        setUI(metalsplitpaneui);
        metalsplitpaneui.getDivider().setBorder(null);
        setBorder(null);
        setOpaque(false);
        setFocusable(false);
        // Integer scaling to 10/12: a value of 12 gives 10, 18 gives 15.
        setDividerSize(10 * PreferencesDialog.getFontSize() / 12);
        // drop every key binding so the split pane never reacts to the keyboard
        InputMap inputmap = getInputMap();
        for(; inputmap != null; inputmap = inputmap.getParent())
            inputmap.clear();

        ActionMap actionmap = getActionMap();
        for(; actionmap != null; actionmap = actionmap.getParent())
            actionmap.clear();

    }
}
