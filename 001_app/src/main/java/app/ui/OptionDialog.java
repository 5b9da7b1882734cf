/*
 * Modal, non-resizable dialog that lists radio options under an accept toolbar and returns the
 * value of the chosen one. All options share one ButtonGroup, which also holds a hidden button
 * with value null; selecting that button is how no option stays checked, since a ButtonGroup
 * cannot deselect all. OptionButton writes selection and closes the dialog. showAndGetSelection
 * resets selection, shows the dialog and returns what was chosen.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class OptionDialog extends BaseDialog {

    Object selection;
    private ButtonGroup buttonGroup;
    private JToolBar buttonBar;
    private StackPanel optionPanel;

    public OptionDialog(Frame owner, String title) {
        this(owner, title, true);
    }

    /**
     * Passing false leaves the content pane empty, so a subclass can lay it out itself from
     * getButtonBar and getOptionPanel.
     */
    public OptionDialog(Frame owner, String title, boolean init) {
        super(owner, title, true);
        setResizable(false);
        selection = null;
        buttonGroup = new ButtonGroup();
        // Added first and never to the panel, so it stays invisible and comes first when the group
        // is enumerated.
        buttonGroup.add(new OptionButton(this, "null", null));
        optionPanel = new StackPanel(true);
        optionPanel.setBorder(new LabeledBorder());
        buttonBar = new JToolBar();
        buttonBar.setFloatable(false);
        buttonBar.setBorderPainted(true);
        buttonBar.setBorder(new EmptyBorder(2, 2, 3, 0));
        buttonBar.add(createAcceptButton());
        buttonBar.add(new JLabel("  Aceptar"));
        JComponent pane = (JComponent) getContentPane();
        pane.setFocusable(true);
        pane.addFocusListener(new FocusCycleListener(this));
        if (init) {
            init();
        }
    }

    protected void init() {
        JComponent pane = (JComponent) getContentPane();
        pane.setLayout(new BorderLayout());
        pane.setBorder(new EmptyBorder(4, 4, 4, 4));
        pane.add(getButtonBar(), BorderLayout.NORTH);
        pane.add(getOptionPanel(), BorderLayout.CENTER);
    }

    protected JComponent getButtonBar() {
        return buttonBar;
    }

    protected JComponent getOptionPanel() {
        return optionPanel;
    }

    public void addOption(String title, Object value) {
        // Null is reserved for the hidden button.
        if (value == null) {
            throw new IllegalArgumentException();
        }
        OptionButton radio = new OptionButton(this, title, value);
        buttonGroup.add(radio);
        optionPanel.add(radio);
    }

    public void addStringOption(String value) {
        addOption(value, value);
    }

    /**
     * Returns null unless choose, or other code writing selection, ran while the dialog was shown.
     * Focus is requested later for the selected real option, if any.
     */
    public Object showAndGetSelection() {
        selection = null;
        pack();
        Enumeration enumeration = buttonGroup.getElements();
        while (enumeration.hasMoreElements()) {
            OptionButton option = (OptionButton) enumeration.nextElement();
            if (option.value != null && option.isSelected()) {
                UiHelper.requestFocusLater(option);
                break;
            }
        }
        showCentered();
        return selection;
    }

    /**
     * Selects the first option whose value equals the string; a null argument throws
     * NullPointerException, and an unknown value changes nothing.
     */
    public void selectOption(String value) {
        Enumeration enumeration = buttonGroup.getElements();
        while (enumeration.hasMoreElements()) {
            OptionButton option = (OptionButton) enumeration.nextElement();
            if (value.equals(option.value)) {
                option.setSelected(true);
                break;
            }
        }
    }

    /**
     * Disabling the checked option selects the hidden button and clears selection, so nothing
     * stays checked. This relies on the hidden button being enumerated before the real options. An
     * unknown value raises AssertionError.
     */
    public void setOptionEnabled(String value, boolean enabled) {
        OptionButton base, option;
        base = null;
        Enumeration enumeration = buttonGroup.getElements();
        while (enumeration.hasMoreElements()) {
            option = (OptionButton) enumeration.nextElement();
            if (option.value == null) {
                base = option;
            } else if (option.value.equals(value)) {
                if (!enabled && base != null && option.isSelected()) {
                    base.setSelected(true);
                    selection = null;
                }
                option.setEnabled(enabled);
                return;
            }
        }
        throw new AssertionError();
    }

    private JButton createAcceptButton() {
        ScaledIconButton button = new ScaledIconButton(Icons.acceptIcon);
        PreferencesDialog.bindButton(button, "Aceptar", new FocusedOptionAcceptListener(this));
        return button;
    }
}
