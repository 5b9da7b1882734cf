/*
 * Builds a database action for carrying out remittances. It keeps the given accounting parameters
 * and creates its RemittancePanel, passing itself as owner.
 */
package app.ui;

import java.math.BigDecimal;

import lib.util.XDate;

public class RemesaDialog extends DbAction {
	AccountingParams remesa;
	RemittancePanel panel;
	Object result;
	BigDecimal total;
	XDate date;

	public RemesaDialog(Application aplicacion, AccountingParams modeloLunch) {
		super(aplicacion, "Realizaci\u00f3n de Remesas");
		this.remesa = modeloLunch;
		panel = new RemittancePanel(this);
	}
}
