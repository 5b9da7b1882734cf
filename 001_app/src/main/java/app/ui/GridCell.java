package app.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.Converter;
import lib.util.Holder;

/**
 * A grid cell that shows a converted record value.
 */
class GridCell {
    /**
     * Page line of this cell.
     */
    int row;

    /**
     * The field itself.
     */
    Holder component;

    /**
     * Conversion method.
     */
    private Converter converter;

    /**
     * Grid which contains this grid-cell.
     */
    final BrowsePanel owner;

    /**
     * Construct an empty field cell.
     */
    GridCell(BrowsePanel owner, int row, Holder component, ConverterColumnSpec column) {
        Color   background;

        this.owner = owner;
        this.row = row;
        this.component = component;
        // Uses converter2, not the inherited converter field; it must be non-null for loadRecord.
        this.converter = column.converter2;

        // The top line is darker only on page line 0.
        background = row == 0 ? UiHelper.borderGrey : UiHelper.lightGrey;

        CompoundBorder  compound = new CompoundBorder(
                        new MatteBorder(0, 1, 0, 0, UiHelper.borderGrey),
                        new MatteBorder(1, 0, 0, 0, background));
        
        ((JComponent)component).setBorder(component instanceof ImagePanel ?
                        compound :
                        new CompoundBorder(compound, new EmptyBorder(1, 2, 1, 2)));

        // Cells start disabled.
        getComponent().setEnabled(false);

        // Add event listeners to screen-field.
        ((Component)this.component).addMouseListener(new GridMouseHandler(this, owner));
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
    final Object getValue() {
        return component.get();
    }

    /**
     * Set value.
     */
    void setValue(Object value) {
        component.set(value);
    }

    /**
     * Sets the converted record as value.
     */
    void loadRecord(Row record) {
        Row  rec = null;

        // If selections are applied to work-grid, find rec first.
        if (null != owner.selections) {
            // When selections are set, the matching selection record is converted.
            rec = owner.getSelectionFor(record);
        }

        if (null == rec) {
            // Otherwise copy the record into an empty row.
            rec = owner.rowTemplate.emptyCopy();
            rec.copyFrom(record);
        }

        component.set(converter.convert(rec));
    }
}
