/*
 * Form over REMESAS showing one remittance: its number, date, bank, type and three stored totals.
 * The number of effects is looked up from COBROSREM. Most fields are read-only. Deletion goes
 * through REMESAS_DELETE, and the menu and print actions run a process and a report on the current
 * record. RemesaTotalsRefresher, registered as an after-action, fills the derived fields.
 * buildPanel places the parent's effectsPanel table, so that panel must exist before buildPanel is
 * called.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.Holder;
import lib.util.SimpleHolder;

class RemesaPage extends DataForm {

	private CodeTextField codigo = new IntegerField(6);
	private CodeTextField fecha = new DateField();
	private CodeTextField banco;
	private CodeTextField bancoNombre;
	/**
	 * tipo is a plain holder with no widget, so its code is seen only through tipoDescripcion,
	 * which the refresher fills from it.
	 */
	SimpleHolder tipo;
	CodeTextField tipoDescripcion;
	/**
	 * efectos is not a record column. It is filled by the COUNT lookup on CODIGO.
	 */
	private IntegerField efectos;
	DecimalField totalCobro;
	DecimalField totalPagado;
	DecimalField totalImpagado;
	DecimalField total;
	/**
	 * The record holds ASIENTO without a widget. The refresher copies it into this field, or shows
	 * ? when CONTABLE is set and ASIENTO is null.
	 */
	CodeTextField asiento;

	final RemittancesWindow parent;

	RemesaPage(RemittancesWindow parent) {
		super (parent, "REMESAS", "Remesas");
		this.parent = parent;
		banco = new IntegerField(parent.config.getSummaryLevel());
		bancoNombre = new CodeTextField(40);
		tipo = new SimpleHolder();
		tipoDescripcion = new CodeTextField(12);
		efectos = new IntegerField(6);
		totalCobro = new DecimalField(9, 2);
		totalPagado = new DecimalField(9, 2);
		totalImpagado = new DecimalField(9, 2);
		total = new DecimalField(9, 2);
		asiento = new CodeTextField(6);

		setDeleteAction(false);
		// The toolbar menu button writes the bank file (showMenu) and print prints the remesa.
		setCloseAction(true);
		// The refresher reads fields created above, so it is registered only after they exist.
		addAfterAction(new RemesaTotalsRefresher(this, this, parent));
		addFields();
	}

	private void addFields() {
		Row record = getRecord();
		record.addColumn("CODIGO", codigo);
		record.addColumn("FECHA", fecha);
		record.addColumn("BANCO", banco);
		record.addColumn("TIPO", tipo);
		record.addColumn("TOTALC", totalCobro);
		record.addColumn("TOTPAG", totalPagado);
		record.addColumn("TOTIMP", totalImpagado);
		// ASIENTO and CONTABLE have no widget. The refresher reads them from the record.
		record.addColumn("ASIENTO");
		record.addColumn("CONTABLE");

		setKeyColumns("CODIGO");
		setOrderBy("CODIGO");
		// Remittances come only from REMESAS_REALIZAR: an unknown number is refused, not inserted
		// with the values of the remittance shown before; the number is searched in the list.
		setInsertIfMissing(false);
		addTableLookup("CODIGO");
		ContactFormWindow.addContacts(this, banco, bancoNombre, "BANCOS");
		// Each bound column is read-only here.
		bindField("FECHA");
		bindField("BANCO");
		bindField("TOTALC");
		bindField("TOTPAG");
		bindField("TOTIMP");
		bindField("CONTABLE");

		Row lookup = new Row();
		lookup.addColumn("CODIGO", codigo);
		lookup.addColumn("COUNT", efectos);
		// The lookup source runs SELECT COUNT FROM COBROSREM WHERE REMESA=? with the current code,
		// and its COUNT column fills efectos.
		showError("CODIGO",
				lookup,
				"QUERY('COUNT INTEGER',"+
				"'SELECT COUNT FROM COBROSREM WHERE REMESA=?')");
		setComponentEnabled(tipoDescripcion, false);
		setComponentEnabled(total, false);
		setComponentEnabled(asiento, false);
		parent.bindKeyListeners(codigo);
	}

	/**
	 * Only holders that are JComponents can be made read-only.
	 */
	private void bindField(String fieldName) {
		Holder field = getRecord().holderOf(fieldName);
		if (field instanceof JComponent) {
			setComponentEnabled((JComponent) field, false);
		}
	}

	final void buildPanel() {
		FormPanel f0 = new FormPanel();
		f0.setBorder(new LabeledBorder());
		f0.addRow("N\u00FAmero:", codigo);
		f0.addSpacer();
		f0.addRow("Fecha:", fecha);
		f0.addSpacer();
		f0.addRow("Banco:", banco, bancoNombre);
		// The journal-entry row is shown only when accounting is enabled.
		if (AccountingParams.isEnabled()) {
			f0.addSpacer();
			f0.addRow("Asiento:", asiento);
		}

		FormPanel f1 = new FormPanel();
		f1.setBorder(new LabeledBorder());
		f1.addRow("Tipo:", tipoDescripcion);
		f1.addRow("Efectos:", efectos);

		JLabel l2 = new JLabel("Total  Remesa:");
		l2.setFont(UiHelper.boldFont);
		GridFormPanel f2 = new GridFormPanel();
		f2.setBorder(new LabeledBorder());
		f2.setGaps(2, 0);
		f2.addTextNext("Total al cobro:");
		f2.addTextNext("Pagado:");
		f2.addTextNext("Impagado:");
		// The blank heading matches the addEmpty cell in the second row, so total sits under the
		// bold Total Remesa label in the fifth column.
		f2.addTextNext(" ");
		f2.addNext(l2);
		f2.nextRow();
		f2.addNext(totalCobro);
		f2.addNext(totalPagado);
		f2.addNext(totalImpagado);
		f2.addEmpty();
		f2.addNext(total);

		StackPanel p0 = new StackPanel(false);
		p0.add(f1);
		p0.add(f2, 1);

		StackPanel p1 = new StackPanel(true);
		p1.add(f0);
		p1.add(p0);
		p1.add(parent.effectsPanel.getTable(), 1);

		parent.getContentPane().add(p1);
	}

	@Override
	public void deleteRecord()
		throws SQLException {
		PreparedStatement ps =
			getConnection().prepareStatement(
					"CALL REMESAS_DELETE (?)");
		try {
			// The procedure takes the remittance number straight from the field.
			ps.setObject(1, codigo.get());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public void showMenu() {
		// Nothing runs while no remittance number is loaded.
		if (codigo.get() != null) {
			getApplication().runProcess(
					"RemesasDisco",
					getRecord());
		}
	}

	@Override
	public void printRecord() {
		// Same guard as showMenu: with no number loaded, no report is run.
		if (codigo.get() != null) {
			getApplication().runReport(
					"REMESAS",
					getRecord());
		}
	}

}
