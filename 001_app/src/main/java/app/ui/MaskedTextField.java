package app.ui;

import java.awt.Dimension;

/**
 * A one-character text field which shows an asterisk while a value is set.
 */
class MaskedTextField extends CodeTextField {
    /**
     * Current value of mask.
     */
    private Object value;

    /**
     * Default constructor.
     */
    MaskedTextField() {
        // One column, enough for the single asterisk.
        super(1);
    }

    /**
     * Returns the preferred size, overriding to close the gaps between rows when stacked
     * vertically.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension   d = super.getPreferredSize();
        
        d.height -= 1;
        
        return d;
    }

    /**
     * Sets the value; an asterisk is shown when it is not null.
     */
    @Override
    public void set(Object value) {
        // get returns this object, not the field text, which is only the mask.
        this.value = value;
        super.setText(value == null ? "" : "*");
    }

    /**
     * Returns the value.
     */
    @Override
    public Object get() {
        return value;
    }
}
