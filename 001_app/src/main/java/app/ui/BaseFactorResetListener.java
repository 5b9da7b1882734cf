/*
 * Runs after the lines panel acts and copies the coef holder into the percentBase field shown
 * under "Coef:". It blanks the value when the coefficient and the method are both zero.
 */
package app.ui;

import java.math.BigDecimal;

class BaseFactorResetListener extends BackgroundTask {

    final AmortizationList fichaPanel;
    final AmortLinesPanel linesPanel;

    BaseFactorResetListener(AmortLinesPanel panel, MessageHandler handler, AmortizationList form) {
        super(handler);
        this.linesPanel = panel;
        this.fichaPanel = form;
    }

    @Override
    public void perform() {
        BigDecimal coef = (BigDecimal) this.linesPanel.coef.get();
        Integer method = (Integer) this.linesPanel.method.get();
        // For example, coef 0.00 with method 0 shows empty, while coef 0.00 with method 2 still
        // shows 0.00; signum treats any zero scale as zero.
        if (coef != null && method != null && coef.signum() == 0 && method == 0)
            coef = null;

        this.linesPanel.percentBase.set(coef);
    }
}
