/*
 * Turns a grid row into its BASE decimal for the Base column. It returns null for any zero value,
 * such as 0 or 0.00, and passes any nonzero value through unchanged.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.Converter;

class BaseValueConverter implements Converter {

    final AmortizationList fichaPanel;
    final AmortLinesPanel linesPanel;

    BaseValueConverter(AmortLinesPanel panel, AmortizationList form) {
        this.linesPanel = panel;
        this.fichaPanel = form;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal base = ((Row) value).getDecimal("BASE");
        return (base.signum() == 0 ? null : base);
    }
}
