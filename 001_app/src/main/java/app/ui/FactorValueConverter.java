/*
 * Turns a grid row into its FACTOR decimal for the Factor column. It returns null for any zero
 * value, such as 0 or 0.00, and passes any nonzero value through unchanged.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.Converter;

class FactorValueConverter implements Converter {

    final AmortizationList fichaPanel;
    final AmortLinesPanel linesPanel;

    FactorValueConverter(AmortLinesPanel panel, AmortizationList form) {
        this.linesPanel = panel;
        this.fichaPanel = form;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal factor = ((Row) value).getDecimal("FACTOR");
        return (factor.signum() == 0 ? null : factor);
    }
}
