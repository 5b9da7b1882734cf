/*
 * Dialog that realizes the selected collections. Its fields are bound to named columns (FECHAPAG,
 * BANCO, EMITIR and the rest), and calculateTask passes them, with the CODIGO of every row
 * selected in the collection panel's table, to the PAGOS_REALIZAR procedure. When the procedure
 * returns a DOMPAGO code and the save box is ticked, the DomPagosDisco process is queued with it.
 * Each showCentered first resets the fields through clearAll, where applyForeignKeys and then
 * updateEntryFields set which fields are usable; init resets the collection panel.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.UnwrappingHolder;
import lib.util.XArray;
import lib.util.XDate;

class RealizationDialog extends DbDialog {

	private DateField realizationDate = new DateField();
	private CodeTextField bankField, bankNameField;
	/**
	 * Holds the codes "C" (Cheque), "P" (Pagaré) and "D" (Domiciliación), which applyForeignKeys
	 * switches on.
	 */
	ChoiceGroup emitTypeCombo;
	DateField dueDateField;
	CodeTextField serieField;
	CodeTextField numberField;
	BoundCheckBox generateEntryCheck;
	CodeTextField conceptField;
	private CodeTextField conceptDescField;
	CodeTextField counterpartField;
	private CodeTextField counterpartNameField;
	private BoundCheckBox saveDomiciliationCheck;

	//----

	RealizationDialog(ClientPaymentsDialog owner) {
		super(owner.getSession(), "Realización de Pagos a Clientes");

		// Assigned before the fields are built, because the bank and counterpart fields read the
		// company through it.
		paymentsDialog = owner;

		// Campos de entrada de datos
		{
			bankField = new IntegerField(paymentsDialog.empresa.getSummaryLevel());
			bankNameField = new CodeTextField(40);

			emitTypeCombo = new ChoiceGroup(false);
			dueDateField = new DateField();
			serieField = new CodeTextField(4, true);
			numberField = new IntegerField(8);
			generateEntryCheck = new BoundCheckBox("Generar Asiento");
			conceptField = new IntegerField(3);
			conceptDescField = new CodeTextField(15);
			counterpartField = new TextFieldEnhancer(paymentsDialog.empresa);
			counterpartNameField = new CodeTextField(36);
			saveDomiciliationCheck = new BoundCheckBox("Guardar Domiciliación en Disco");
		}

		// Fields must exist before initLayout adds listeners, bindParameters binds parameters and
		// layoutPanel places them.
		initLayout();
		bindParameters();
		layoutPanel();
	}

	private void initLayout() {
		emitTypeCombo.autoSelect = false;
		emitTypeCombo.addItem("Cheque", "C");
		emitTypeCombo.addItem("Pagaré", "P");
		emitTypeCombo.addItem("Domiciliación", "D");
		emitTypeCombo.addChangeListener(new RealizationEmitTypeListener(this));
		FormHelper.bindAction(realizationDate, new RealizationDateListener(this));
		dueDateField.setEnabled(false);
		{
			// The entry listener is added only with accounting enabled, matching layoutPanel,
			// which places the entry fields only then.
			if (AccountingParams.isEnabled())
				generateEntryCheck.addChangeListener(new GenerateAccountListener(this));
		}
	}

	//----

	final void applyForeignKeys() {
		String emitCode = (String)emitTypeCombo.get();

		// Due date only for P, series and number for C or P, and saving the domiciliation only for
		// D, unticked otherwise; for example, "C" enables series and number and disables the due
		// date.
		dueDateField.setEnabled("P".equals(emitCode));
		serieField.setEnabled("C".equals(emitCode) || "P".equals(emitCode));
		numberField.setEnabled("C".equals(emitCode) || "P".equals(emitCode));
		{
			// Enabled unconditionally here. updateEntryFields must run afterwards to disable them again
			// when no entry is generated.
			conceptField.setEnabled(true);
			counterpartField.setEnabled(true);

			if (!"D".equals(emitCode))
				saveDomiciliationCheck.setSelected(false);
			saveDomiciliationCheck.setEnabled("D".equals(emitCode));
		}

		// Domiciliation clears due date, series and number; any other code must be C or P, and the
		// due date starts as the realization date.
		if ("D".equals(emitCode)) {
			dueDateField.set(null);
			serieField.set(null);
			numberField.set(null);
		} else {
			assert "C".equals(emitCode) || "P".equals(emitCode);

			dueDateField.set(realizationDate.get());
		}
	}

	void bindParameters() {
		// These column names are the ones the bindings row carries for the parameters.
		Row definition = getValues();
		{
			definition.addColumn("FECHAPAG", realizationDate);
			definition.addColumn("BANCO", bankField);
			definition.addColumn("EMITIR", emitTypeCombo);
			definition.addColumn("FECHAVEN", dueDateField);
			definition.addColumn("SERIE", serieField);
			definition.addColumn("NUMERO", numberField);

			definition.addColumn("GENASIENTO", generateEntryCheck);
			definition.addColumn("CONCEP", conceptField);
			definition.addColumn("CONTRAP", counterpartField);

			definition.addColumn("DOMDISCO", saveDomiciliationCheck);
		}

		{
			{
				// Bank lookup with TIPO fixed to "B"; its CUENTA value goes into the handler,
				// which passes the bank's account on to counterpartField.
				CounterpartAccountListener counterpartHandler = new CounterpartAccountListener(this);
				// Banco
				Row test = new Row();
				{
					test.addColumn("TIPO", new UnwrappingHolder("B"));
					test.addColumn("CODIGO", bankField);
					test.addColumn("NOMBREF", bankNameField);
					// Cuenta de contrapartida
					test.addColumn("CUENTA", counterpartHandler);
				}
				showErrorWithOption("TIPO,CODIGO", test,
					"CONTACTOS", "Gestión");
				showWarning("CODIGO", test, "ContactosPorTipo");
			}

			addKeyPair(conceptField, conceptDescField, "CONCONT", "Concepto");
			AccountSupport.replaceAccountInTable(this, counterpartField, counterpartNameField,
				"Contrapartida");

			// VALIDACIÓN
			{
				// Date and bank are required; the remaining fields get their own check objects.
				addRequiredCheck(realizationDate, "Fecha de Realización");
				addRequiredCheck(bankField, "Banco");

				showResultFor(dueDateField, new ExpiryDateCheck(this, this));
				showResultFor(serieField, new ChequeSeriesCheck(this, this));
				showResultFor(numberField, new ChequeNumberCheck(this, this));
				showResultFor(conceptField, new ConceptCheck(this, this));
				showResultFor(counterpartField, new CounterpartCheck(this, this));
			}
		}
	}

	private void layoutPanel() {
		GridFormPanel layout = new GridFormPanel();
		layout.setBorder(new LabeledBorder());
		layout.addLabeledRow("F. Realización:", realizationDate);
		layout.addLabeledPair("Banco:", bankField, bankNameField);
		layout.addVerticalSpace(4);
		layout.addLabeledRow("Emitir:", emitTypeCombo);
		layout.addLabeledRow("Vencimiento:", dueDateField);
		layout.addText(" Serie:");
		layout.addComponent(serieField);
		layout.addText(" Número:");
		layout.addComponent(numberField);
		layout.addText("del 1º");

		{
			if (AccountingParams.isEnabled()) {
			layout.addVerticalSpace(4);
			layout.addLabeledRow("", generateEntryCheck);
			layout.addLabeledPair("Concepto:", conceptField, conceptDescField);
			layout.addLabeledPair("Contrapartida:", counterpartField, counterpartNameField);
			}
		}
		layout.addLabeledRow("", saveDomiciliationCheck);

		getContentPane().add(layout);
	}

	//----

	final ClientPaymentsDialog paymentsDialog;

	@Override
	public void clearAll() throws SQLException {
		// Realization and due dates default to today and the bank to the GESCODIGO of the
		// collection panel's criteria; entry generation is ticked only with accounting enabled.
		super.clearAll();

		Row selectionRow = paymentsDialog.paymentsPanel.getBindings();

		realizationDate.set(new XDate());
		dueDateField.set(new XDate());
		bankField.set(selectionRow.getValueByName("GESCODIGO"));

		if (AccountingParams.isEnabled()) {
			generateEntryCheck.setSelected(true);
		}

		// applyForeignKeys must run before updateEntryFields, which narrows what it enabled.
		applyForeignKeys();

		updateEntryFields();
	}

	/**
	 * Concept and counterpart are usable only when an entry is generated, and the concept then
	 * defaults to the company's check payment account; FinalizeCheck runs in either case.
	 */
	final void updateEntryFields() throws SQLException {
		{
			boolean generateAccount = generateEntryCheck.isSelected();

			conceptField.setEnabled(generateAccount);
			counterpartField.setEnabled(generateAccount);

			if (generateAccount)
				conceptField.set(paymentsDialog.empresa.getCashParams().getCheckPaymentAccount());
		}
		new FinalizeCheck(this, this).execute();
	}

	@Override
	public void showCentered() {
		// The dialog is reused, so every showing starts from the defaults set by clearAll.
		try {
			if (false)
				throw (SQLException) null;
			clearAll();
		} catch (SQLException e) { logError(e); }
		super.showCentered();
	}

	@Override
	public void init() throws SQLException {
		super.init();

		// After the base init, the collection panel's total is zeroed and its table reloaded.
		paymentsDialog.paymentsPanel.resetRealization();
	}

	@Override
	public void calculateTask() throws SQLException {
		// REFERENCIAS

		ArrayList references = paymentsDialog.paymentsPanel.collectionsTable.getSelections();
		// Collects the CODIGO of each selected row; the array goes in as the last procedure
		// argument.
		XArray refs = new XArray(references.size());
		for (Row selected : (ArrayList<Row>) references)
			refs.add(selected.getValueByName("CODIGO"));

		// EJECUTAR PROCEDIMIENTO
		{
			PreparedStatement stmt;
			stmt = getConnection().prepareStatement(
				"CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)");
			Object domPago;
			try {

				// The order must match the twelve placeholders: "COBRO", bank, date, emit type,
				// due date, series, number, the fixed true, entry flag, concept, counterpart and
				// references.
				int index = 1;
				stmt.setObject(index++, "COBRO");
				stmt.setObject(index++, bankField.get());
				stmt.setObject(index++, realizationDate.get());
				stmt.setObject(index++, emitTypeCombo.get());
				stmt.setObject(index++, dueDateField.get());
				stmt.setObject(index++, serieField.get());
				stmt.setObject(index++, numberField.get());
				stmt.setObject(index++, true);

				stmt.setObject(index++, generateEntryCheck.get());
				stmt.setObject(index++, conceptField.get());
				stmt.setObject(index++, counterpartField.get());

				stmt.setObject(index++, refs);

				// Only the first result row is read; with no row, DOMPAGO is taken as null.
				ResultSet resultSet = stmt.executeQuery();

				if (resultSet.next())
					domPago = resultSet.getObject("DOMPAGO");
				else
					domPago = null;
			} finally {
				// The statement is closed even if setting arguments or running the call fails.
				stmt.close();
			}

			// Queues DomPagosDisco with a CODIGO row only when a code came back and the save box
			// is ticked.
			if (domPago != null) {
				if (saveDomiciliationCheck.isSelected()) {
					Row save = new Row("CODIGO");
					save.setValueByName("CODIGO", domPago);

					getApp().runProcessLater("DomPagosDisco", save);
				}
			}
		}
	}
}
