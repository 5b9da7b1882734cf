/*
 * Default title provider. It returns the disposals title when the situation value is the disposal
 * condition, and the report's own title otherwise, including when nothing is selected.
 */
package app.ui;

import lib.util.SimpleHolder;

class ReportTitleSupplier extends SimpleHolder {
	final AmortizationReportOptions owner;

	ReportTitleSupplier(AmortizationReportOptions parent) {
		this.owner = parent;
	}

	@Override
	public Object get() {
		String situation = (String) this.owner.situationField.get();
		return situation != null && situation
			.equals("FECHABAJ<>NULL") ? "Listado de Bajas de Amortizaciones"
			: this.owner.owner.getTitle();
	}
}
