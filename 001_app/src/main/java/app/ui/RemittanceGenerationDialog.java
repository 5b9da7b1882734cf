/*
 * Collects the remittance header: date, type (C or D), charge date, bank and three output options,
 * all bound by column name to the dialog values. The bank code drives three lookups: the bank's
 * name in CONTACTOS, a warning check, and its risk limit and current risk in BANCOS.
 * updateAvailableRisk shows the difference between the last two. showCentered clears the form and
 * then displays owner.total, which the panel set beforehand. init returns focus to the panel's
 * customer field and hands off to RemittanceExecutor.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;
import lib.util.XDate;

class RemittanceGenerationDialog extends DbDialog {
	DateField dateField;
	DateField chargeDateField;
	ChoiceGroup typeCombo;
	CodeTextField bankCodeField;
	private CodeTextField bankNameField;
	private DecimalField availableRiskField;
	private DecimalField totalRemittanceField;
	BoundCheckBox generateAccountingCheck;
	BoundCheckBox createDiskFileCheck;
	BoundCheckBox listRemittanceCheck;

//------------------------------------------------
	private SimpleHolder riskLimitField;
	private SimpleHolder currentRiskField;

//------------------------------------------------
	final RemesaDialog owner;

	RemittanceGenerationDialog(RemesaDialog owner) {
		super(owner.getSession(),"Realización de Remesas");
		this.owner = owner;
		dateField = new DateField();
		chargeDateField = new DateField();
		typeCombo = new ChoiceGroup(false);
		// The bank code width follows the remesa summary level, the same as the panel's customer
		// and management codes.
		bankCodeField = new IntegerField(this.owner.remesa.getSummaryLevel());
		bankNameField = new CodeTextField(40);
		availableRiskField = new DecimalField(10, 2);
		totalRemittanceField = new DecimalField(10, 2);
		generateAccountingCheck = new BoundCheckBox("Generar Asiento");
		createDiskFileCheck = new BoundCheckBox("Crear Archivo en Disco");
		listRemittanceCheck = new BoundCheckBox("Listar Remesa");
		initLayout();
		applyForeignKeys();
		buildLayout();
	}

	private void initLayout() {
		typeCombo.finishInit();
		typeCombo.addItem("Al Cobro", "C");
		typeCombo.addItem("Al Descuento", "D");
		// A type change is passed to RemittanceDateListener together with this dialog.
		typeCombo.addChangeListener(new RemittanceDateListener(this));

		// These holders receive RLIMITE and RACTUAL from the BANCOS lookup below;
		// updateAvailableRisk reads both.
		riskLimitField = new RemittanceDateRefresher(this);
		currentRiskField = new RemittanceAmountRefresher(this);
		// Available risk and total are computed values, so users cannot edit them.
		availableRiskField.setEnabled(false);
		totalRemittanceField.setEnabled(false);
	}

	private void applyForeignKeys() {
//field links
		Row r = getValues();
		r.addColumn("FECHA",dateField);
		r.addColumn("TIPO",typeCombo);
		r.addColumn("FCARGO",chargeDateField);
		r.addColumn("BANCO",bankCodeField);
		r.addColumn("GENASIENTO",generateAccountingCheck);
		r.addColumn("GENFICHDISCO",createDiskFileCheck);
		r.addColumn("LISTREMESA",listRemittanceCheck);
//query foreign keys
		Row data = new Row();
		// A constant "B" fills TIPO, so the CONTACTOS lookup on TIPO,CODIGO matches the bank code
		// only among type B contacts.
		data.addColumn("TIPO",new UnwrappingHolder("B"));
		data.addColumn("CODIGO",bankCodeField);
		data.addColumn("NOMBREF",bankNameField);
		showErrorWithOption("TIPO,CODIGO",data,"CONTACTOS","Banco");
		showWarning("CODIGO",data,"BancosRiesgos");
//risk limits
		data = new Row();
		// The same bankCodeField object is bound again here, so one typed code feeds both the name
		// and risk lookups.
		data.addColumn("CODIGO",bankCodeField);
		data.addColumn("RLIMITE",riskLimitField);
		data.addColumn("RACTUAL",currentRiskField);
		showError("CODIGO",data,"BANCOS");
//set defaults and validate
		setValue(dateField,new XDate());
		// Date defaults to today; date and bank are the required fields.
		addRequiredCheck(dateField,"Fecha Remesa");
		addRequiredCheck(bankCodeField,"Banco");
		// The accounting entry defaults to on and is shown only when AccountingParams.isEnabled().
		if (AccountingParams.isEnabled()) setValue(generateAccountingCheck,Boolean.TRUE);
		// The two dates each get their own validator, run when that field's value is checked.
		showResultFor(dateField,new RemittanceDateValidator(this,this));
		showResultFor(chargeDateField,new RemittanceChargeDateValidator(this,this));
	}

	/**
	 * Missing values count as zero. For example, a limit of 5000.00 and a current risk of 1200.00
	 * give 3800.00. No limit with a current risk of 300.00 gives -300.00.
	 */
	final void updateAvailableRisk() {
		BigDecimal b1 = (BigDecimal)riskLimitField.get();
		BigDecimal b2 = (BigDecimal)currentRiskField.get();
		if (b1 == null) b1 = BigDecimal.valueOf(0l);
		if (b2 == null) b2 = BigDecimal.valueOf(0l);
		availableRiskField.setDecimal(b1.subtract(b2));
	}

	void buildLayout() {
		FormPanel fp1 = new FormPanel();
		fp1.setBorder(new LabeledBorder());
		fp1.addLabeledRow("Fecha Remesa:",dateField);
		fp1.addLabeledRow("Tipo Remesa:",typeCombo);
		fp1.addLabeledRow("Fecha Cargo:",chargeDateField);
		fp1.addVerticalSpace(4);
		fp1.addLabeledPair("Banco:",bankCodeField,bankNameField);
		fp1.addLabeledRow("Riesgo Disponible:",availableRiskField);
		fp1.addLabeledRow("Total Remesa:",totalRemittanceField);
		fp1.addVerticalSpace(4);
		// The order of addLabeledRow calls is the on-screen row order.
		if (AccountingParams.isEnabled()) fp1.addLabeledRow("",generateAccountingCheck);
		fp1.addLabeledRow("",createDiskFileCheck);
		fp1.addLabeledRow("",listRemittanceCheck);
		getContentPane().add(fp1);
	}

	/**
	 * clearAll runs first, and any SQL error is only logged so the dialog still opens. The total
	 * is set after clearing so it shows the current owner.total.
	 */
	@Override
	public void showCentered() {
		try {
			clearAll();
		} catch (SQLException ex) {
			logError(ex);
		}
		totalRemittanceField.set(owner.total);
		super.showCentered();
	}

	@Override
	public void init() {
		UiHelper.requestFocus(owner.panel.customerField);
		// The executor is created with this dialog each time init runs.
		new RemittanceExecutor(this);
	}
}
