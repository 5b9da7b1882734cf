/*
 * Decimal field that keeps its amount in the record's currency while it can display a converted
 * amount. When the editor's check box is selected, a convertible field shows its base amount times
 * the rate and is disabled; when it is cleared, the base amount is shown and editable again. Each
 * instance registers itself with its CurrencyEditor so the check box can redraw it.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.ValueEquality;

public class ForeignAmountField extends DecimalField {
    
    /**
     * The amount in the record's currency; getDecimal and setDecimal read and write it instead of
     * the shown value.
     */
    private BigDecimal baseAmount;
    private boolean convertible;
    
    final CurrencyEditor panel;
    
    public ForeignAmountField(CurrencyEditor panel, int precision, int scale, boolean convertible) {
        super(precision, scale);
        this.panel = panel;
        this.convertible = convertible;
        panel.amountFields.add(this);
    }
    
    public ForeignAmountField(CurrencyEditor parent, int precision, int scale) {
        this(parent, precision, scale, false);
    }

    @Override
    public void setEnabled(boolean value) {
        boolean enabled;
        // While converted, a convertible field shows base times rate, and every field stays
        // disabled whatever value asks for.
        if (panel.showInCurrencyCheck.isSelected()) {
            if (convertible)
                super.setDecimal(evaluate());
            enabled = false;
        } else {
            super.setDecimal(baseAmount);
            enabled = value;
        }
        
        super.setEnabled(enabled);
    }
    
    /**
     * Example: base 10.00 at rate 1.5 gives 15.00; a null rate or a non-convertible field returns
     * the base unchanged.
     */
    public BigDecimal evaluate() {
        BigDecimal value = getDecimal();
        if (value != null && convertible) {
            BigDecimal factor = panel.rateField.getDecimal();
            if (factor != null)
                value = value.multiply(factor);
        }
        return value;
    }
    
    @Override
    public void setDecimal(BigDecimal value) {
        boolean dirty = !ValueEquality.equalValues(baseAmount, value);
        baseAmount = value;

        // while showing accounting-currency amounts the field displays the converted value
        if (panel.showInCurrencyCheck.isSelected()) {
            if (convertible) {
                dirty = true;
                value = evaluate();
            }
            if (dirty)
                super.setDecimal(value);
        } else
            super.setDecimal(value);
    }
    
    @Override
    public BigDecimal getDecimal() {
        // The shown value is read back only when it is the base amount; while converted, the
        // stored base is returned.
        if (!panel.showInCurrencyCheck.isSelected())
            baseAmount = super.getDecimal();
        return baseAmount;
    }
    
    /**
     * Raw accessors bypass the base amount and act on the shown value only.
     */
    public void setRawValue(BigDecimal value) {
        super.setDecimal(value);
    }
    
    public BigDecimal getRawValue() {
        return super.getDecimal();
    }
}
