/*
 * Parameter dialog for the forecast report: a single date field bound as FECHA, the name
 * AmortizCalcPage reads, with its default taken from the accounting parameters' default date
 * holder.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class AmortizForecastDialog extends ReportFrame {
	private DateField dateInput=new DateField();
	final AmortizForecastReport owner;

	AmortizForecastDialog(AmortizForecastReport report) {
		super(report);
		owner=report;
		getBindings().addColumn("FECHA",dateInput);
		addDefault(dateInput,report.params.getDefaultDateHolder());
		GridFormPanel formPanel=new GridFormPanel();
		formPanel.setBorder(new EmptyBorder(5,5,5,5));
		formPanel.addLabeledRow("Fecha de Previsi\u00f3n de Amortizaci\u00f3n:",
			dateInput);
		getContentPane().add(formPanel);
	}
}
