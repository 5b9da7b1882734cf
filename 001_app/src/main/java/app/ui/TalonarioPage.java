/*
 * Master form over TALONARIO, where each record is one cheque or promissory note keyed by TIPO,
 * BANCO, SERIE and NUMERO. Of the record fields, only the four key fields are left enabled. Dates,
 * subject, amount and domiciliation are read-only, and so are concept, counter-account and entries
 * when accounting is enabled. buildPanel must run after the parent window's two detail pages
 * exist, because it puts their tables in tabs. After each load, onAfterLoad selects the tab that
 * matches the subject type. The menu action cancels the charge through AnularCargoTask, and print
 * offers either the cheque or a letter report.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JPanel;

class TalonarioPage extends DataForm {

	// FORM VARIABLES

	private ChoiceGroup tipo = new ChoiceGroup("Tipo:", true);
	private CodeTextField banco;
	private CodeTextField bancoNombre;
	private CodeTextField serie;
	private CodeTextField numero;
	private DateField fecha;
	private DateField fechaVencimiento;
	private DateField fechaCargo;
	private ChoiceGroup tipoSujeto;
	private CodeTextField codigoSujeto;
	private CodeTextField nombreSujeto;
	private CodeTextField importe;
	private CodeTextField asientoEmision;
	private CodeTextField asientoCargo;
	private CodeTextField domiciliacion;
	private CodeTextField concepto;
	private CodeTextField nombreConcepto;
	private CodeTextField contrapartida;
	private CodeTextField nombreContrapartida;
	private OptionDialog tabs;
	private TabbedPanel tabPanel;

	final ChequesWindow parent;

	TalonarioPage(ChequesWindow parent) {
		super (parent, "TALONARIO", "Cheques y Pagar\u00E9s");
		this.parent = parent;
		// banco and codigoSujeto take their width from the summary level, and contrapartida from
		// the movement level.
		banco = new IntegerField(parent.en.getSummaryLevel());
		bancoNombre = new CodeTextField(40);
		serie = new CodeTextField(4);
		numero = new IntegerField(8);
		fecha = new DateField();
		fechaVencimiento = new DateField();
		fechaCargo = new DateField();
		tipoSujeto = new ChoiceGroup(false);
		codigoSujeto = new IntegerField(parent.en.getSummaryLevel());
		nombreSujeto = new CodeTextField(34);
		importe = new DecimalField(9, 2);
		asientoEmision = new IntegerField(6);
		asientoCargo = new IntegerField(6);
		domiciliacion = new IntegerField(6);
		concepto = new IntegerField(3);
		nombreConcepto = new CodeTextField(15);
		contrapartida = new CodeTextField(parent.en.getMovementLevel());
		nombreContrapartida = new CodeTextField(30);
		tabPanel = new TabbedPanel();
		setDeleteAction(false);
		// Cheques come only from the realization of payments: an unknown number is refused, not
		// stored as a copy of the cheque shown.
		setInsertIfMissing(false);
		setSaveAction(true);
		setCloseAction(true);
		setPrintEnabled(true);
		tipo.finishInit();
		tipo.addItem("Cheque", "C");
		tipo.addItem("Pagar\u00E9", "P");
		// onAfterLoad branches on the codes C, P and A. A new code added here needs a branch there,
		// or it throws AssertionError.
		tipoSujeto.finishInit();
		tipoSujeto.addItem("Cliente", "C");
		tipoSujeto.addItem("Proveedor", "P");
		tipoSujeto.addItem("Acreedor", "A");
		addFields();
	}

	private void addFields() {
		Row record = getRecord();
		record.addColumn("TIPO", tipo);
		record.addColumn("BANCO", banco);
		record.addColumn("SERIE", serie);
		record.addColumn("NUMERO", numero);
		record.addColumn("FECHA", fecha);
		record.addColumn("FECHAVEN", fechaVencimiento);
		record.addColumn("FCARGO", fechaCargo);
		record.addColumn("CONTIP", tipoSujeto);
		record.addColumn("CONCOD", codigoSujeto);
		record.addColumn("IMPORTE", importe);
		record.addColumn("DOMPAGO", domiciliacion);
		// Accounting columns are mapped only when accounting is enabled. The lookups below bind
		// concepto and contrapartida in either case.
		if (AccountingParams.isEnabled()) {
			record.addColumn("CONCEP", concepto);
			record.addColumn("CONTRAP", contrapartida);
			record.addColumn("ASIENTOEMI", asientoEmision);
			record.addColumn("ASIENTOCAR", asientoCargo);
		}
		setKeyColumns("TIPO,BANCO,SERIE,NUMERO");
		setOrderBy("TIPO,BANCO,SERIE,NUMERO");
		ContactFormWindow
				.addContacts(this, banco, bancoNombre, "BANCOS");
		Row lookupContact = new Row();
		lookupContact.addColumn("TIPO", tipoSujeto);
		lookupContact.addColumn("CODIGO", codigoSujeto);
		lookupContact.addColumn("NOMBREF", nombreSujeto);
		// The subject name comes from CONTACTOS, matched on TIPO and CODIGO against tipoSujeto and
		// codigoSujeto.
		showError("TIPO,CODIGO", lookupContact, "CONTACTOS");
		Row lookupConcept = new Row();
		lookupConcept.addColumn("CODIGO", concepto);
		lookupConcept.addColumn("NOMBRE", nombreConcepto);
		showError("CODIGO", lookupConcept, "CONCONT");
		Row lookupAccount = new Row();
		lookupAccount.addColumn("CODIGO", contrapartida);
		lookupAccount.addColumn("NOMBRE", nombreContrapartida);
		showError("CODIGO", lookupAccount, "CUENTAS");
		if (AccountingParams.isEnabled()) {
			setComponentEnabled(concepto, false);
			setComponentEnabled(contrapartida, false);
			setComponentEnabled(asientoEmision, false);
			setComponentEnabled(asientoCargo, false);
		}
		setComponentEnabled(tipoSujeto, false);
		setComponentEnabled(codigoSujeto, false);
		setComponentEnabled(fecha, false);
		setComponentEnabled(fechaVencimiento, false);
		setComponentEnabled(fechaCargo, false);
		setComponentEnabled(importe, false);
		setComponentEnabled(domiciliacion, false);
		setComponentEnabled(tabPanel, false);
	}

	// GUI CONSTRUCTION

	final void buildPanel() {

		FormPanel f2 = new FormPanel();
		f2.setBorder(new LabeledBorder());
		f2.addRow("Banco:", banco, bancoNombre);
		f2.addRow("Serie:", serie);
		f2.addRow("N\u00FAmero:", numero);

		JPanel p0 = new JPanel(new BorderLayout());
		p0.add(tipo, BorderLayout.WEST);
		p0.add(f2, BorderLayout.CENTER);

		GridFormPanel f0 = new GridFormPanel();
		f0.setBorder(new LabeledBorder());
		f0.addLabeledRow("Tipo Sujeto:", tipoSujeto);
		f0.addLabeledPair("Sujeto Pasivo:", codigoSujeto, nombreSujeto);
		// These rows appear only when accounting is enabled, which matches the columns mapped in
		// addFields.
		if (AccountingParams.isEnabled()) {
			f0.addLabeledPair("Concepto:", concepto, nombreConcepto);
			f0.addLabeledPair("Contrapartida:", contrapartida, nombreContrapartida);
		}
		f0.addLabeledRow("Vencimiento:", fechaVencimiento);
		f0.addText("  Importe:");
		f0.addComponent(importe);

		GridFormPanel f1 = new GridFormPanel();
		f1.setBorder(new LabeledBorder());
		f1.addLabeledRow("Fecha Emisi\u00F3n:", fecha);

		if (AccountingParams.isEnabled()) {
			f1.addLabeledRow("Asiento:", asientoEmision);
			f1.addVerticalSpace(4);
		}
		f1.addLabeledRow("Fecha Cargo:", fechaCargo);

		if (AccountingParams.isEnabled()) {
			f1.addLabeledRow("Asiento:", asientoCargo);
			f1.addVerticalSpace(4);
		}
		f1.addLabeledRow("Domiciliaci\u00F3n:", domiciliacion);

		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(f0, BorderLayout.WEST);
		p1.add(f1, BorderLayout.CENTER);

		// Tabs
		tabPanel.addTab("Pagos a Cliente", parent.pagosPage.getTable());
		// Tab order matters: onAfterLoad selects index 0 for clients and index 1 for suppliers or
		// creditors.
		tabPanel.addTab("Pagos a Proveedor/Acreedor", parent.cobrosPage.getTable());
		// Both tabs stay disabled for the user; only onAfterLoad changes the shown tab.
		tabPanel.setEnabledAt(0, false);
		tabPanel.setEnabledAt(1, false);

		StackPanel p = new StackPanel(true);
		p.add(p0);
		p.add(p1);
		p.add(tabPanel, 1);

		parent.getContentPane().add(p);

	}

	// EVENT HANDLERS

	@Override
	public void deleteRecord()
		throws SQLException {
		// TALONARIO_DELETE gets the four key values from the fields, in key order.
		PreparedStatement ps =
			getConnection().prepareStatement(
					"CALL TALONARIO_DELETE (?,?,?,?)");
		try {
			int i = 1;
			ps.setObject(i++, tipo.get());
			ps.setObject(i++, banco.get());
			ps.setObject(i++, serie.get());
			ps.setObject(i++, numero.get());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public void showMenu() throws SQLException {
		// Only a record with a charge date can have its charge cancelled. Without one, the menu
		// does nothing.
		if (fechaCargo.get() != null) {
			if (Dialogs.confirm(
					getApplication(),
					"Atenci\u00F3n",
					"\u00BFDesea anular el cargo del cheque/pagar\u00E9 actual?",
					"S\u00ED", "No", Dialogs.QUESTION)) {
				new AnularCargoTask(this, this).execute();
				// The form shows the row as the procedure left it, unchanged.
				reloadRecord();
				// The row for this record in the TALONARIO search dialog's grid is reloaded as
				// well.
				getApplication().getSearchDialog("TALONARIO").grid.reloadAt(getRecord());
			}
		}
	}

	@Override
	public void printRecord() {
		// The option dialog is built on the first print and reused for later ones.
		if (tabs == null) {
			tabs = new OptionDialog(getApplication(), parent.getTitle());
			tabs.addOption("Imprimir Cheque o Pagar\u00E9", "TALONARIO");
			tabs.addOption("Imprimir Carta", "TalonarioCartas");
		}
		String processName = (String) tabs.showAndGetSelection();
		// A null selection prints nothing.
		if (processName != null) {
			// NUMINI and NUMFIN both get the current number, so the bounds are equal; for example,
			// 1234 and 1234.
			Row param = new Row("TIPO", "BANCO", "SERIE", "NUMINI", "NUMFIN");
			param.setValueByName("TIPO", tipo.get());
			param.setValueByName("BANCO", banco.get());
			param.setValueByName("SERIE", serie.get());
			param.setValueByName("NUMINI", numero.get());
			param.setValueByName("NUMFIN", numero.get());
			getApplication().runReport(processName, param);
		}
	}

	@Override
	public void onAfterLoad() {
		// This local tipo shadows the field and holds the subject type code, not the document
		// type.
		String tipo = (String) tipoSujeto.get();
		if ("C".equals(tipo)) {
			tabPanel.setSelectedIndex(0);
		} else if ("P".equals(tipo) || "A".equals(tipo)) {
			tabPanel.setSelectedIndex(1);
		} else {
			// A null subject type, as on a record with no CONTIP, also ends here.
			throw new AssertionError();
		}
	}

}
