/*
 * Dialog that records collections for the rows selected in the parent window's collection table.
 * It captures a date, a cash or bank management and, optionally, the concept and counterpart of an
 * accounting entry, then passes them to COBROS_REALIZAR. The constructor creates the fields, binds
 * them to columns and lookups, and lays them out, in that order. Changes to the management type or
 * to the entry checkbox go through updateEntryFields, which refills the entry fields and reruns
 * the foreign key lookups.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

class CollectionDialog extends DbDialog
{
	private DateField date = new DateField();
	ChoiceGroup managementType = new ChoiceGroup(false);
	CodeTextField managementCode;
	CodeTextField managementName;
	BoundCheckBox generateEntry;
	CodeTextField concept;
	private CodeTextField conceptDetail;
	CodeTextField counterpart;
	private CodeTextField counterpartDetail;

	final CollectionExecutionWindow parent;

	CollectionDialog(CollectionExecutionWindow run)
	{
		super(run.getSession(), "Realización de Cobros");

		parent = run;

		/* Campos editables */
		managementCode = new IntegerField(parent.params.getSummaryLevel());
		managementName = new CodeTextField(40);
		generateEntry = new BoundCheckBox("Generar Asiento");
		concept = new IntegerField(3);
		conceptDetail = new CodeTextField(15);
		counterpart = new TextFieldEnhancer(parent.params);
		counterpartDetail = new CodeTextField(36);

		initLayout();
		applyForeignKeys();
		buildLayout();
	}

	private void initLayout()
	{
		/* Tipos de la gestion */
		managementType.addItem("Caja", null);
		managementType.addItem("Banco", "B");
		managementType.addChangeListener(new CollectionDialogManagementTypeListener(this));
		// Starts disabled because the initial type is cash, which has no code. The type listener
		// enables it when Banco is chosen.
		managementCode.setEnabled(false);

		// The entry controls react only when AccountingParams.isEnabled(); otherwise clickAccept also
		// leaves them off the panel.
		if (AccountingParams.isEnabled())
			generateEntry.addChangeListener(new GenerateEntryListener(this));
	}

	private void applyForeignKeys()
	{
		/* Campos del registro */
		Row values = getValues();
		values.addColumn("FECHAPAG", date);
		values.addColumn("GESTIPO", managementType);
		values.addColumn("GESCODIGO", managementCode);
		values.addColumn("GENASIENTO", generateEntry);
		values.addColumn("CONCEP", concept);
		values.addColumn("CONTRAP", counterpart);

		/* Cuentas */
		AccountPickerListener accountListener = new AccountPickerListener(this);
		Row accountRow = new Row();
		accountRow.addColumn("TIPO", managementType);
		accountRow.addColumn("CODIGO", managementCode);
		accountRow.addColumn("NOMBREF", managementName);
		accountRow.addColumn("CUENTA", accountListener);
		showErrorWithOption("TIPO,CODIGO", accountRow, "CONTACTOS", "Gestión");
		showWarning("CODIGO", accountRow, "ContactosPorTipo");

		/* Conceptos */
		addKeyPair(concept, conceptDetail, "CONCONT", "Concepto");

		/* Contrapartida */
		AccountSupport.replaceAccountInTable
			(this, counterpart, counterpartDetail, "Contrapartida");

		/* Validación */
		showResultFor(managementCode, new ManagementTypeCheck(this, this));
		showResultFor(concept, new ConceptCheck(this, this));
		showResultFor(counterpart, new CounterpartCheck(this, this));
	}

	void buildLayout()
	{
		FormPanel panel = new FormPanel();
		panel.setBorder(new LabeledBorder());

		panel.addLabeledRow("F. Realización:", date);
		panel.addLabeledRow("Tipo Gestión:", managementType);
		panel.addLabeledPair("Gestión:", managementCode, managementName);
		if (AccountingParams.isEnabled())
		{
			panel.addVerticalSpace(4);
			panel.addLabeledRow("", generateEntry);
			panel.addLabeledPair("Concepto:", concept, conceptDetail);
			panel.addLabeledPair("Contrapartida:", counterpart, counterpartDetail);
		}
		getContentPane().add(panel);
	}

	@Override
	public void clearAll() throws SQLException
	{
		super.clearAll();

		// The search panel's current filter supplies the default management. A B filter carries
		// over its type and code; anything else resets to cash.
		Row row = parent.searchPanel.getBindings();
		date.setDate(new XDate());

		/* Generación de asiento */
		if (AccountingParams.isEnabled())
			generateEntry.setSelected(true);

		/* Tipos */
		if ("B".equals(row.getValueByName("GESTIPO")))
		{
			managementType.set(row.getValueByName("GESTIPO"));
			managementCode.set(row.getValueByName("GESCODIGO"));
		}
		else
			managementType.set(null);

		updateEntryFields();
	}

	/**
	 * With the box ticked, enables concept and counterpart and fills them from CashParams. For
	 * cash, both are filled, from the contra account and the cash account. For a bank, only the
	 * concept is set, and the counterpart keeps what the account listener put there. With the box
	 * unticked, both fields are disabled and cleared. The method then reruns the foreign key
	 * lookups so the detail fields match.
	 */
	final void updateEntryFields() throws SQLException
	{
		if (generateEntry.isSelected())
		{
			CashParams params = parent.params.getCashParams();
			concept.setEnabled(true);
			counterpart.setEnabled(true);

			if (managementType.get() == null)
			{
				concept.set(params.getCashContraAccount());
				counterpart.set(params.getCashAccount());
			}
			else concept.set(params.getBankContraAccount());
		}
		else
		{
			concept.setEnabled(false);
			counterpart.setEnabled(false);
			concept.set(null);
			counterpart.set(null);
		}

		new ForeignKeysTask(this, this).execute();
	}

	@Override
	public void showCentered()
	{
		try
		{
			// Resets the fields to their defaults each time the dialog is shown. A SQL failure is
			// logged and the dialog still opens.
			clearAll();
		}
		catch (SQLException error)
		{
			logError(error);
		}

		super.showCentered();
	}

	@Override
	public void init() throws SQLException
	{
		super.init();
		parent.searchPanel.resetRealization();
	}

	@Override
	public void calculateTask() throws SQLException
	{
		// Each selected row becomes a three-item array of CODIGO, CLIENTE and IMPORTE, so two
		// selections give a two-by-three table for the last parameter.
		ArrayList<Row> selection = parent.searchPanel.collectionTable.getSelections();
		XArray table = new XArray(selection.size());
		for (Row row : selection)
		{
			XArray cell = new XArray(3);
			cell.add(row.getValueByName("CODIGO"));
			cell.add(row.getValueByName("CLIENTE"));
			cell.add(row.getValueByName("IMPORTE"));
			table.add(cell);
		}

		PreparedStatement sqlSt = getConnection().prepareStatement
		(
			"CALL COBROS_REALIZAR (?,?,?,?,?,?,?)"
		);

		try
		{
			// Order must match COBROS_REALIZAR: type, code, date, entry flag, concept,
			// counterpart, then the selection table.
			int index = 1;
			sqlSt.setObject(index++, managementType.get());
			sqlSt.setObject(index++, managementCode.get());
			sqlSt.setObject(index++, date.get());
			sqlSt.setObject(index++, generateEntry.get());
			sqlSt.setObject(index++, concept.get());
			sqlSt.setObject(index++, counterpart.get());
			sqlSt.setObject(index++, table);
			sqlSt.executeUpdate();
		}
		finally
		{
			sqlSt.close();
		}
	}
}
