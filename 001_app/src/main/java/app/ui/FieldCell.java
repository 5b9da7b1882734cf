package app.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.Holder;

/**
 * A field that can contain any graphical component.
 */
class FieldCell implements Holder {
    /**
     * Index of the field definition of this cell.
     */
    int row;

    /**
     * Page line of this cell.
     */
    int column;

    /**
     * The field itself.
     */
    Holder component;

    /**
     * Grid which contains this grid-cell.
     */
    final BrowsePanel owner;

    /**
     * Construct an empty field cell.
     */
    FieldCell(BrowsePanel owner, int row, int column, Holder component) {
        // The component must be a JComponent; the casts below fail otherwise.
        Color   background;

        this.owner = owner;
        this.row = row;
        this.column = column;
        this.component = component;

        if (component instanceof JTextField) {
            JTextField f = (JTextField)component;

            // Selected text is drawn black on white.
            f.setSelectedTextColor(Color.black);
            f.setSelectionColor(Color.white);
        }

        // A one-pixel left line is always drawn. The top line is darker only on page line 0, with
        // 1/2 pixel padding inside.
        background = column == 0 ? UiHelper.borderGrey : UiHelper.lightGrey;
        
        CompoundBorder  compound = new CompoundBorder(
                        new MatteBorder(0, 1, 0, 0, UiHelper.borderGrey),
                        new MatteBorder(1, 0, 0, 0, background));
        
        ((JComponent)component).setBorder(
                new CompoundBorder(compound, new EmptyBorder(1, 2, 1, 2)));

        // Cells start disabled.
        setEnabledState(false);

        // Add event listeners to screen-field.
        ((Component)this.component).addFocusListener(new FieldFocusHandler(this, owner));
        ((Component)this.component).addKeyListener(new FieldKeyHandler(this, owner));
        ((Component)this.component).addMouseListener(new FieldMouseHandler(this, owner));
    }

    /**
     * Helper method, returns the field on the screen.
     * @return a <code>JComponent</code> value
     */
    final JComponent getComponent() {
        return (JComponent)component;
    }

    /**
     * Get value.
     */
    @Override
    public Object get() {
        return component.get();
    }

    /**
     * Set value.
     */
    @Override
    public void set(Object value) {
        component.set(value);
    }

    /**
     * Forces the field to have the focus/select contents.
     * @param focus if true, requests focus; if false just selects contents and does not
     * give component focus)
     */
    void applyFocus(boolean focus) {
        // The cursor is moved first, so focusGained sees it already on this cell and does not
        // reload the record.
        owner.fieldIndex = row;
        owner.cursorRow = column;

        JComponent  c = (JComponent)component;

        // When focus is not requested or the field already has it, a CodeTextField only has its
        // contents selected.
        if (focus && !c.isFocusOwner()) {
            c.requestFocusInWindow();
        } else if (c instanceof CodeTextField) {
            ((CodeTextField)c).selectAll();
        }
    }

    /**
     * Helper method, returns <code>true</code> if field on the screen has focus.
     * @return a <code>boolean</code> value
     */
    final boolean hasFocus() {
        return ((JComponent)component).isFocusOwner();
    }

    /**
     * Helper method, returns <code>true</code> if field on the screen is enabled.
     * @return a <code>boolean</code> value
     */
    final boolean isComponentEnabled() {
        return ((JComponent)component).isEnabled();
    }

    /**
     * Set enabled state for screen field, keeping the background color
     * that changing the enabled state may reset.
     */
    final void setEnabledState(boolean enabledState) {
        JComponent  c = ((JComponent)component);

        // Only acts when the state changes, and restores the background afterwards.
        if (c.isEnabled() != enabledState) {
            Color   backgroundColor = c.getBackground();
            
            c.setEnabled(enabledState);
            c.setBackground(backgroundColor);
        }
    }
}
