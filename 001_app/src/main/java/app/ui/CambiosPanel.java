/*
 * Edits the exchange rates of the currency shown in MonedasPanel, with a rate grid on the left and
 * a date and rate form beside it. The constructor binds the fields to the CAMBIOS record, keys it
 * on MONEDA and FECHA, and links it to the parent currency form. MonedasPanel.buildPanel later
 * calls buildPanel to embed this view.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CambiosPanel extends TableLookupForm {
	private CodeTextField fecha = new DateField();
	private CodeTextField cambio = new DecimalField(9, 6);

	final MonedasFrame owner;

	CambiosPanel(MonedasFrame frame) {
		super(frame, "CAMBIOS", "Cambios");
		this.owner = frame;

		getRecord().addColumn("MONEDA");
		getRecord().addColumn("FECHA", fecha);
		getRecord().addColumn("CAMBIO", cambio);
		setKeyColumns("MONEDA,FECHA");

		// frame.monedas must already exist here, and MonedasFrame ensures this by creating
		// MonedasPanel first.
		linkParent(frame.monedas);
		showResult(new CambioRequiredValidator(this, this, frame));

		BrowsePanel grid = createTable(4);
		grid.setMinVisibleRows(4);
		grid.addBooleanField("FECHA", "Fecha", "MONEDA DESC,FECHA DESC");
		grid.addRangeField("CAMBIO", "Cambio", 9, 6);
	}

	final JComponent buildPanel() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.setGaps(2, 0);
		form.addTextRow("Fecha:");
		form.addComponentRow(fecha);
		form.addTextRow("Cambio:");
		form.addComponentRow(cambio);
		form.addIcon(Icons.saveIcon);

		owner.bindKeyListeners(new JComponent[] { cambio });
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getTable(), BorderLayout.WEST);
		panel.add(form, BorderLayout.CENTER);
		return panel;
	}
}
