/*
 * Date-range form for the Modelo 390 report. It binds FECHAINI and FECHAFIN, which
 * Vat390ReportPage passes to INF_IVA_390. It hands both fields to VatBookReport.setYearRange, as
 * the consumption dialog does, and lays them out in one labelled row.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class Vat390ParamsDialog extends ReportFrame {
	private DateField fromDate = new DateField(), toDate = new DateField();
	final Vat390Report owner;

	Vat390ParamsDialog(Vat390Report owner) {
		super(owner);
		this.owner = owner;

		Row row = getBindings();
		row.addColumn("FECHAINI", fromDate);
		row.addColumn("FECHAFIN", toDate);
		VatBookReport.setYearRange(this, fromDate, toDate);

		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new EmptyBorder(8, 8, 8, 8));

		panel.addLabeledText("Fecha Inicio:", fromDate, "  Fin:");
		panel.addComponent(toDate);

		getContentPane().add(panel);
	}
}
