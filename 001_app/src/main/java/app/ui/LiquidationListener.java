/*
 * Applies the settlement model choice. With none, the consumption range is editable and cash mode
 * is disabled and cleared. Modelo 347 sets the lower bound to 3005.06, clears the upper bound and
 * enables cash mode. Modelo 349 clears both bounds and cash mode. Any model disables the range
 * fields.
 */
package app.ui;

import java.math.BigDecimal;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class LiquidationListener implements ChangeListener {
	final ConsumptionParamsDialog owner;
	LiquidationListener(ConsumptionParamsDialog owner) {
		this.owner = owner;
	}
	@Override
	public void stateChanged(ChangeEvent ev) {
		Integer modelo = (Integer)owner.liquidation.get();
		owner.consumptionFrom.setEnabled(modelo == null);
		owner.consumptionTo.setEnabled(modelo == null);
		if (modelo == null) {
			owner.cashMode.setEnabled(false);
			owner.cashMode.set(null);
		} else if (modelo == 347) {
			owner.consumptionFrom.set(new BigDecimal("3005.06"));
			owner.consumptionTo.set(null);
			owner.cashMode.setEnabled(true);
		} else {
			assert modelo == 349;
			owner.consumptionFrom.set(null);
			owner.consumptionTo.set(null);
			owner.cashMode.setEnabled(false);
			owner.cashMode.set(null);
		}
	}
}
