/*
 * Edits one entry of a VAT register, either the REP kind (collections, IVASREP) or the SOP kind
 * (payments, IVASSOP), chosen from the register type given to the constructor. The constructor
 * builds the fields. configure binds them to record columns, the series lookup, the IVA_SELECT
 * fetch, defaults, checks and recalculation tasks. buildLayout then fills the owning window's
 * tabs, and it needs configure to have run first because the breakdown tab comes from a panel that
 * configure creates. recalcTotals derives each VAT amount and total from bases and percents. It
 * uses originalRow, shared with onAfterLoad, computeRow and the menu's VAT split, so that only
 * rows whose inputs changed are recomputed. Saves and updates pass two register flags and the
 * breakdown entries as extra params, and any ERRORFECHA message from the operation is shown after
 * the reload.
 */
package app.ui;

import apl.cont.call.CTES;

import java.awt.BorderLayout;
import java.awt.Component;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.DefaultFallbackHolder;
import lib.util.Holder;
import lib.util.SimpleHolder;
import lib.util.ValueEquality;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Subclasses supply buildFields, which configure calls after the key columns and lookups are set,
 * and buildExtraTab, which adds its tabs after the breakdown tab and before Rectificativa.
 */
public abstract class VatRegisterForm extends CurrencyEditor {

	private OptionDialog menu;
	private VatUpdateConfirmDialog updateDialog;
	private FinishDeferredVatDialog finishDialog;
	private LinkCollectionsDialog linkDialog;
	/**
	 * Message from the last save, update or delete. Each of these clears it first, afterOperation
	 * fills it from ERRORFECHA, and reloadFromDb shows it as a warning when it is not null.
	 */
	private String errorDate;
	/**
	 * These table names are set by the constructor from the register type: IVASREP, COBROS and
	 * COBROSIVA for REP, or IVASSOP, PAGOS and PAGOSIVA for SOP.
	 */
	String ivaTable;
	String kind;
	String recordsTable;
	String recordName;
	String ivaRecordsTable;
	String counterpartLabel;
	/**
	 * True on an IVASOP table when the company has no equivalence surcharge. The second column set
	 * of each VAT row then holds non-deductible VAT: its default percent is the VAT percent, its
	 * bases join the total base, and labels and headers change to match.
	 */
	private boolean hasNoDeductibleIva = false;

	/**
	 * Not assigned in this class. configure binds it as CONTIP both for saving and for IVA_SELECT,
	 * buildLayout shows it only when it is a JComponent, and recalcTotals calls equals on its
	 * value, so that value must not be null there.
	 */
	protected Holder contipHolder;
	/**
	 * Nothing here sets it. When it is non-null it enables the ledger option of showMenu, and its
	 * value is passed as CODIGO to the ApuntesCuentas form.
	 */
	protected Holder subjectHolder = new SimpleHolder();
	protected CodeTextField nameField = new CodeTextField(30);
	/**
	 * Bound as TIPOFAC from the series. R or X enables the rectification tab and fields. D allows
	 * finishing deferred VAT from the menu.
	 */
	protected SimpleHolder invoiceType = new SimpleHolder();
	protected SimpleHolder operationType = new SimpleHolder();
	protected SimpleHolder registerType = new SimpleHolder();
	protected SimpleHolder exemptHolder = new SimpleHolder();
	protected SimpleHolder counterpartHolder = new SimpleHolder();
	/**
	 * Optional. It is added as the DUA column of the series lookup only when a subclass has set it
	 * before configure runs.
	 */
	protected SimpleHolder duaHolder;

	protected IntegerField conceptCode;
	protected CodeTextField subjectName;
	protected CodeTextField counterpart;
	protected CodeTextField counterpartName;
	protected CodeTextField documentField;
	protected DateField registerDate;
	protected DateField documentDate;
	protected DateField operationDate;

	/**
	 * Three VAT rows, each a VAT triple (base, percent, amount) followed by a surcharge or
	 * non-deductible triple, saved as IVABIMn/IVAPORn/IVAIMPn and RECBIMn/RECPORn/RECIMPn.
	 */
	protected ForeignAmountField ivaBase1;
	protected ForeignAmountField ivaPercent1;
	protected ForeignAmountField ivaAmount1;
	protected ForeignAmountField surchargeBase1;
	protected ForeignAmountField surchargePercent1;
	protected ForeignAmountField surchargeAmount1;
	protected ForeignAmountField ivaBase2;
	protected ForeignAmountField ivaPercent2;
	protected ForeignAmountField ivaAmount2;
	protected ForeignAmountField surchargeBase2;
	protected ForeignAmountField surchargePercent2;
	protected ForeignAmountField surchargeAmount2;
	protected ForeignAmountField ivaBase3;
	protected ForeignAmountField ivaPercent3;
	protected ForeignAmountField ivaAmount3;
	protected ForeignAmountField surchargeBase3;
	protected ForeignAmountField surchargePercent3;
	protected ForeignAmountField surchargeAmount3;

	protected ForeignAmountField exemptBase;
	protected ForeignAmountField prepaymentDiscount;
	protected ForeignAmountField financeCharges;
	protected ForeignAmountField retentionBase;
	protected ForeignAmountField retentionPercent;
	protected ForeignAmountField retentionAmount;
	/**
	 * Calculated totals. configure disables them, so only recalcTotals and refreshAmountFields
	 * write them.
	 */
	protected ForeignAmountField totalBase;
	protected ForeignAmountField totalIva;
	protected ForeignAmountField totalSurcharge;
	protected ForeignAmountField totalInvoice;
	protected ForeignAmountField totalPayable;

	/**
	 * Accounting entry number, saved as ASIENTO. It is disabled, onLoad clears it for a new
	 * record, and after a load its presence selects and locks the entry check.
	 */
	private IntegerField entryNumber;
	protected IntegerField paymentMethod;
	protected CodeTextField paymentMethodText;
	protected IntegerField fixedDay1;
	protected IntegerField fixedDay2;
	protected MultiLineTextPanel rectifiedDocs;
	protected MultiLineTextPanel rectifiedMotive;
	protected MultiLineTextPanel observations;

	/**
	 * The entry flag and the register flag are the first two extra params of a save. validateForm
	 * copies their states into the update dialog.
	 */
	private BoundCheckBox registerEntryCheck;
	private BoundCheckBox registerCheck;

	/**
	 * Deferred VAT reference, saved as DIFANYO, DIFSERIE and DIFNUMERO and disabled in configure.
	 * A null DIFANYO is one condition for the finish-deferred option in showMenu.
	 */
	private CodeTextField deferredYear;
	private CodeTextField deferredSeries;
	private CodeTextField deferredNumber;

	protected CodeTextField duaNumber;
	protected DateField duaDate;
	protected DateField duaRegisterDate;

	/**
	 * Filled by IVA_SELECT only when forwarderName is set, and laid out by buildDuaPanel only when
	 * duaRegisterDate is set. This class leaves both of those null.
	 */
	protected CodeTextField unusedText1;
	protected CodeTextField unusedText2;
	protected CodeTextField unusedText3;

	protected CodeTextField forwarderName;
	protected CodeTextField forwarderSeries;
	protected CodeTextField forwarderNumber;

	/**
	 * When amounts are not shown in currency, refreshAmountFields sets each of these to its own
	 * current value, so whatever their set does runs again.
	 */
	protected SimpleHolder vatToggle;
	protected SimpleHolder receiptToggle;

	/**
	 * Base, percent and amount values as last used in a calculation. clearCalcTotals adds its
	 * columns, onAfterLoad copies the loaded record into it, and insertRecord clears it.
	 * computeRow, sumColumns and the menu's VAT split update it, so a row is recomputed only when
	 * its base or percent differs from it.
	 */
	protected Row originalRow;

	private BaseBreakdownPanel breakdownPanel;
	/**
	 * Both are filled by IVA_SELECT, as HAYCYP and DESGLOSE. onAfterLoad unboxes HAYCYP as a
	 * Boolean and iterates DESGLOSE as an XArray of entries, so both must be present after a load.
	 */
	private SimpleHolder hasCypHolder;
	private SimpleHolder breakdownHolder;
	/**
	 * Owning window. It supplies the year, series and number fields (codeField, exchangeField,
	 * amountField), the company settings and the tab pane that buildLayout fills.
	 */
	final InvoiceTaxForm invoiceForm;

	protected abstract void buildFields();

	protected abstract void buildExtraTab();

	/**
	 * registerType must be IVAREP or IVASOP. Any other value throws AssertionError once the fields
	 * are built.
	 */
	protected VatRegisterForm(InvoiceTaxForm form, String registerType, String title, String counterpartLabel) {
		super(form, registerType, title, 10, true);
		invoiceForm = form;

		// Each code field and its name field together take 40. With a summary level of 4, for
		// example, the concept code gets 4 and the subject name 36. The counterpart pair does the
		// same with the movement level.
		conceptCode = new IntegerField(form.company.getSummaryLevel());
		subjectName = new CodeTextField(40 - form.company.getSummaryLevel());
		counterpart = new ZeroPaddedField(form.company.getMovementLevel());
		counterpartName = new CodeTextField(40 - form.company.getMovementLevel());
		documentField = new CodeTextField(15);
		registerDate = new DateField();
		documentDate = new DateField();
		operationDate = new DateField();

		// Every base passes true to newAmountField and every amount passes false; all of them use
		// the 9,2 size, and percents use 4,2.
		ivaBase1 = newAmountField(true);
		ivaPercent1 = newPercentField();
		ivaAmount1 = newAmountField(false);

		surchargeBase1 = newAmountField(true);
		surchargePercent1 = newPercentField();
		surchargeAmount1 = newAmountField(false);

		ivaBase2 = newAmountField(true);
		ivaPercent2 = newPercentField();
		ivaAmount2 = newAmountField(false);

		surchargeBase2 = newAmountField(true);
		surchargePercent2 = newPercentField();
		surchargeAmount2 = newAmountField(false);

		ivaBase3 = newAmountField(true);
		ivaPercent3 = newPercentField();
		ivaAmount3 = newAmountField(false);

		surchargeBase3 = newAmountField(true);
		surchargePercent3 = newPercentField();
		surchargeAmount3 = newAmountField(false);

		exemptBase = new ForeignAmountField(this, 9, 2, true);
		prepaymentDiscount = new ForeignAmountField(this, 9, 2, true);
		financeCharges = new ForeignAmountField(this, 9, 2, true);
		retentionBase = new ForeignAmountField(this, 10, 2, true);
		retentionPercent = new ForeignAmountField(this, 4, 2);
		retentionAmount = new ForeignAmountField(this, 10, 2);
		totalBase = new ForeignAmountField(this, 10, 2);
		totalIva = new ForeignAmountField(this, 10, 2);
		totalSurcharge = new ForeignAmountField(this, 10, 2);
		totalInvoice = new ForeignAmountField(this, 10, 2);
		totalPayable = new ForeignAmountField(this, 10, 2);

		entryNumber = new IntegerField(6);
		paymentMethod = new IntegerField(2);
		paymentMethodText = new CodeTextField(22);
		fixedDay1 = new IntegerField(2);
		fixedDay2 = new IntegerField(2);
		rectifiedDocs = new MultiLineTextPanel();
		rectifiedMotive = new MultiLineTextPanel();
		observations = new MultiLineTextPanel();

		registerEntryCheck = new BoundCheckBox("Registrar Asiento");

		deferredYear = new IntegerField(4);
		deferredSeries = new CodeTextField(2);
		deferredNumber = new IntegerField(6);

		duaNumber = new CodeTextField(25);
		duaDate = new DateField();

		// originalRow starts with no columns; configure adds them through clearCalcTotals before
		// any calculation.
		vatToggle = new VatToggleListener(this);
		receiptToggle = new ReceiptFieldsToggle(this);
		originalRow = new Row();
		hasCypHolder = new SimpleHolder();
		breakdownHolder = new SimpleHolder();

		setReloadOnInsert(true);
		setProcName("FRM_IVA");

		hasNoDeductibleIva = isIvaSop() && !form.company.getVatParams().isEquivalenceSurcharge();
		this.counterpartLabel = counterpartLabel;
		// Runs after counterpartLabel is stored, because both the check's text and the update
		// dialog take that label.
		registerCheck = new BoundCheckBox("Registrar " + counterpartLabel);
		updateDialog = new VatUpdateConfirmDialog(this, counterpartLabel);

		if (registerType.equals("IVAREP")) {
			kind = "REP";
			recordsTable = "COBROS";
			recordName = "COBRO";
			ivaRecordsTable = "COBROSIVA";
			ivaTable = "IVASREP";
		} else {
			if (!registerType.equals("IVASOP")) {
				throw new AssertionError();
			}
			kind = "SOP";
			recordsTable = "PAGOS";
			recordName = "PAGO";
			ivaRecordsTable = "PAGOSIVA";
			ivaTable = "IVASSOP";
		}

		setConfirmUnsaved(true);
		setEditable(true);
	}

	/**
	 * clearCalcTotals runs first so that originalRow has its columns before any recalculation task
	 * can fire. fillSaveArgs then binds the form record to the fields.
	 */
	public void configure() {
		clearCalcTotals();

		fillSaveArgs(getRecord());

		// Columns read from ivaTable through the series code in exchangeField. They fill the name,
		// invoice class, exempt flag, counterpart, operation and register types for the chosen
		// series.
		Row ivaArgs = new Row();
		ivaArgs.addColumn("CODIGO", invoiceForm.exchangeField);
		ivaArgs.addColumn("NOMBRE", nameField);
		ivaArgs.addColumn("TIPOFAC", invoiceType);
		ivaArgs.addColumn("EXENTO", exemptHolder);
		ivaArgs.addColumn("CONTRAP", new DefaultFallbackHolder(counterpart));
		ivaArgs.addColumn("TIPOPER", operationType);
		ivaArgs.addColumn("TIPOREG", registerType);
		if (duaHolder != null) ivaArgs.addColumn("DUA", duaHolder);
		addLinkedField("CODIGO", ivaArgs, ivaTable, "SERIE", "Serie");

		// A second binding against ivaTable by series code, given to showError. Its CONTRAP goes
		// to counterpartHolder, which becomes the default value of counterpart further down.
		Row contipArgs = new Row();
		contipArgs.addColumn("CODIGO", invoiceForm.exchangeField);
		contipArgs.addColumn("CONTRAP", counterpartHolder);
		showError("CODIGO", contipArgs, ivaTable);
		setKeyColumns("ANYO,SERIE,NUMERO");
		// Year, number and date are searched through the register's own lookup, which orders by
		// each of them; FRM_IVA inserts by key, without a line order.
		addTableLookup("ANYO,NUMERO,FECHAREG");

		buildFields();

		configure((Holder) conceptCode, (Holder) registerDate);
		addAfterAction(invoiceForm.exchangeField, new TabStateRefreshTask(this, this));
		showResultFor(rectifiedDocs, new RectifiedDocsCheck(this, this));
		addDefaultValue((Holder) counterpart, (Object) counterpartHolder);
		// With accounting enabled, AccountSupport takes over the counterpart and its name field;
		// without it, the counterpart stays disabled.
		if (AccountingParams.isEnabled()) {
			AccountSupport.replaceAccountInDataAccess(this, counterpart, counterpartName, "Contrapartida");
		} else {
			setComponentEnabled(counterpart, false);
		}
		addCheckedKeyPair(paymentMethod, paymentMethodText, "FORMASPAGO", "Forma de Pago");

		// IVA_SELECT reads the entry by year, series, number and subject type. Besides the fields
		// it returns HAYCYP and DESGLOSE, which onAfterLoad consumes.
		Row fetchArgs = new Row();
		fetchArgs.addColumn("ANYO", invoiceForm.codeField);
		fetchArgs.addColumn("SERIE", invoiceForm.exchangeField);
		fetchArgs.addColumn("NUMERO", invoiceForm.amountField);
		fetchArgs.addColumn("CONTIP", contipHolder);
		fetchArgs.addColumn("HAYCYP", hasCypHolder);
		fetchArgs.addColumn("DESGLOSE", breakdownHolder);
		if (forwarderName != null) {
			// IVA_SELECT gives the forwarder's entry that points at this DUA, shown read-only; the
			// entry's own TRDU columns (the DUA it points at) are forwarderName and the next two.
			fetchArgs.addColumn("TRDUANYO", unusedText1);
			fetchArgs.addColumn("TRDUSERIE", unusedText2);
			fetchArgs.addColumn("TRDUNUMERO", unusedText3);
		}
		addProcedure("ANYO,SERIE,NUMERO,CONTIP", fetchArgs, "IVA_SELECT");

		// A new record's year defaults to the company exercise for today, and bindYearCheck ties
		// that year to the registration date.
		addDefaultValue(invoiceForm.codeField, invoiceForm.company.getExerciseFor(new XDate()));
		addRequiredCheck(invoiceForm.codeField, "Año");
		addRequiredCheck(invoiceForm.exchangeField, "Serie");
		addRequiredCheck(invoiceForm.amountField, "Número");
		addRequiredCheck(registerDate, "Fecha de Registro");
		invoiceForm.company.bindYearCheck(this, invoiceForm.codeField, registerDate);
		addRequiredCheck(paymentMethod, "Forma de Pago");

		addDefaultValue(prepaymentDiscount, CTES.CERO);
		addDefaultValue(exemptBase, CTES.CERO);
		addDefaultValue(financeCharges, CTES.CERO);
		// Each row's VAT percent defaults from company VAT type n. The second percent defaults to
		// that same VAT percent when it holds non-deductible VAT, and to the equivalence rate
		// otherwise. For example, with type 1 at 21 on an IVASOP table without surcharge, both
		// IVAPOR1 and RECPOR1 default to 21.
		for (int index = 1; index <= 3; index++) {
			VatType vatType = invoiceForm.company.getVatParams().getVatType(index);
			addDefaultValue("IVABIM" + index, CTES.CERO);
			addDefaultValue("IVAPOR" + index, vatType.getPercent());
			addDefaultValue("IVAIMP" + index, CTES.CERO);
			BigDecimal surchargePercent = hasNoDeductibleIva ? vatType.getPercent() : vatType.getEquivalenceRate();
			addDefaultValue("RECBIM" + index, CTES.CERO);
			addDefaultValue("RECPOR" + index, surchargePercent);
			addDefaultValue("RECIMP" + index, CTES.CERO);
		}
		addDefaultValue(retentionBase, CTES.CERO);
		addDefaultValue(retentionAmount, CTES.CERO);
		addDefaultValue(totalBase, CTES.CERO);
		addDefaultValue(totalIva, CTES.CERO);
		addDefaultValue(totalSurcharge, CTES.CERO);
		addDefaultValue(totalInvoice, CTES.CERO);
		addDefaultValue(totalPayable, CTES.CERO);

		// The kind decides which company flags give the two check defaults: receipt and collection
		// flags for REP, sales and payment flags for SOP. Any other kind throws.
		boolean hasEntryGlobal;
		boolean hasRecordGlobal;
		if (kind.equals("REP")) {
			hasEntryGlobal = invoiceForm.company.getVatParams().isReceiptRegistered();
			hasRecordGlobal = invoiceForm.company.getVatParams().isCollectionRegistered();
		} else if (kind.equals("SOP")) {
			hasEntryGlobal = invoiceForm.company.getVatParams().isSalesRegistered();
			hasRecordGlobal = invoiceForm.company.getVatParams().isPaymentRegistered();
		} else {
			throw new AssertionError();
		}
		// The entry check can default to true only when accounting is enabled.
		addDefaultValue(registerEntryCheck, Boolean.valueOf(AccountingParams.isEnabled() && hasEntryGlobal));
		addDefaultValue(registerCheck, Boolean.valueOf(hasRecordGlobal));
		markPending(invoiceForm.codeField);
		markPending(registerDate);

		// A single RecalcTotalsTask serves every base, percent and amount column of the three
		// rows, the DUA columns on an IVASOP table, and the retention, exempt and finance fields.
		RecalcTotalsTask resetTask = new RecalcTotalsTask(this, this);
		for (int index = 1; index <= 3; index++) {
			addResult("IVABIM" + index, resetTask);
			addResult("IVAPOR" + index, resetTask);
			addResult("IVAIMP" + index, resetTask);
			addResult("RECBIM" + index, resetTask);
			addResult("RECPOR" + index, resetTask);
			addResult("RECIMP" + index, resetTask);
			if (isIvaSop()) {
				addResult("DUABIM" + index, resetTask);
				addResult("DUAPOR" + index, resetTask);
				addResult("DUAIMP" + index, resetTask);
			}
		}
		addAfterAction(retentionBase, resetTask);
		addAfterAction(retentionPercent, resetTask);
		addAfterAction(retentionAmount, resetTask);
		addAfterAction(exemptBase, resetTask);
		addAfterAction(financeCharges, resetTask);

		showResultFor(fixedDay1, new StartDayCheck(this, this));
		showResultFor(fixedDay2, new EndDayCheck(this, this));
		showResult(new DayRangeOrder(this, this));

		// breakdownPanel exists only when accounting is enabled. Every later use is guarded by
		// isEnabled or a null check, and buildLayout relies on this method having created it.
		if (AccountingParams.isEnabled()) {
			breakdownPanel = new BaseBreakdownPanel(getApplication(), invoiceForm.company, counterpart);
		}

		// Totals are derived, so they are never typed.
		setComponentEnabled(totalBase, false);
		setComponentEnabled(totalIva, false);
		setComponentEnabled(totalSurcharge, false);
		setComponentEnabled(totalInvoice, false);
		setComponentEnabled(totalPayable, false);

		setComponentEnabled(registerEntryCheck, true);
		setComponentEnabled(registerCheck, true);
		setComponentEnabled(entryNumber, false);
		setComponentEnabled(deferredYear, false);
		setComponentEnabled(deferredSeries, false);
		setComponentEnabled(deferredNumber, false);

		// The DUA fields stay off until refreshTabState sees operation type X.
		setDuaEnabled(false);
	}

	/**
	 * Enables the tab at invoiceForm.currentIndex (the Rectificativa tab, as placed by
	 * buildLayout) and the rectification fields only for invoice class R or X. Enables the DUA
	 * fields only for operation type X.
	 */
	protected void refreshTabState() {
		Object invoiceClass = invoiceType.get();
		boolean isRectified = "R".equals(invoiceClass) || "X".equals(invoiceClass);
		invoiceForm.tabs.setEnabledAt(invoiceForm.currentIndex, isRectified);
		setComponentEnabled(rectifiedDocs, isRectified);
		setComponentEnabled(rectifiedMotive, isRectified);
		setDuaEnabled("X".equals(operationType.get()));
	}

	protected void setDuaEnabled(boolean enabled) {
		setComponentEnabled(duaNumber, enabled);
		setComponentEnabled(duaDate, enabled);
	}

	/**
	 * Puts the header on the owning window and adds tabs in this order: Datos, Otros, Desglose
	 * Bases when accounting is enabled, the subclass tabs, Rectificativa, Descripción and
	 * Documentos.
	 */
	public void buildLayout() {
		FormPanel headerPanel = new FormPanel();
		headerPanel.setBorder(new LabeledBorder());
		headerPanel.addLabeledField("Año:", invoiceForm.codeField);
		headerPanel.addLabeledField(" Serie:", invoiceForm.exchangeField);
		headerPanel.addComponent(nameField);
		headerPanel.addLabeledField(" Número:", invoiceForm.amountField);
		headerPanel.addLabeledField(" Fecha:", registerDate);
		UiHelper.addEnterFocusHandler(registerDate, new JComponent[]{conceptCode});

		FormPanel subjectPanel = new FormPanel();
		subjectPanel.setBorder(new LabeledBorder());
		// The subject-type selector appears only when contipHolder is a component; otherwise the
		// subject is labelled Cliente.
		if (contipHolder instanceof JComponent) {
			subjectPanel.addLabeledRow("Tipo Sujeto:", (JComponent) contipHolder);
			subjectPanel.addLabeledPair("Sujeto Pasivo:", conceptCode, subjectName);
		} else {
			subjectPanel.addLabeledPair("Cliente:", conceptCode, subjectName);
		}
		if (AccountingParams.isEnabled()) {
			subjectPanel.addLabeledPair("Contrapartida:", counterpart, counterpartName);
			UiHelper.addEnterFocusHandler(counterpart, documentField, ivaBase1, exemptBase);
		}

		FormPanel accountingPanel = new FormPanel();
		accountingPanel.setBorder(new LabeledBorder());
		if (AccountingParams.isEnabled()) {
			accountingPanel.addLabeledRow("Asiento:", entryNumber);
			accountingPanel.addSpanned(registerEntryCheck, 2);
			accountingPanel.nextRow();
		}
		accountingPanel.addSpanned(registerCheck, 2);

		FormPanel paymentPanel = new FormPanel();
		paymentPanel.setBorder(new LabeledBorder());
		paymentPanel.addTextSpanned("Forma de Pago:", 2);
		paymentPanel.nextRow();
		paymentPanel.addNext(paymentMethod);
		paymentPanel.addNext(paymentMethodText);
		paymentPanel.nextRow();
		paymentPanel.addTextAligned("Días Fijos de Pago:", 2, FormPanel.alignRight);
		paymentPanel.addComponent(fixedDay1);
		paymentPanel.addComponent(fixedDay2);

		FormPanel duaPanel = new FormPanel(FormPanel.anchorSouthWest);
		duaPanel.setBorder(new LabeledBorder());
		addDocumentFields(duaPanel);

		UiHelper.addEnterFocusHandler(documentDate, ivaBase1, exemptBase);

		FormPanel basePanel = new FormPanel();
		basePanel.setBorder(new LabeledBorder());
		basePanel.addTextRow("Base Exenta:");
		basePanel.addComponentRow(exemptBase);
		basePanel.addTextRow("Gastos Finan:");
		basePanel.addComponentRow(financeCharges);

		FormPanel feePanel = new FormPanel();
		feePanel.setBorder(new LabeledBorder());
		feePanel.addTextRow("Dto. P. Pago:");
		feePanel.addComponentRow(prepaymentDiscount);

		// The third total's label follows what the second column set of the VAT rows holds.
		String labelTotal2 = hasNoDeductibleIva ? "Total No Deducible:" : "Total Recargo:";
		FormPanel totalsPanel = new FormPanel();
		totalsPanel.setBorder(new LabeledBorder());
		totalsPanel.setGaps(4, 0);
		totalsPanel.addTextNext("Total Base:");
		totalsPanel.addTextNext("Total IVA:");
		totalsPanel.addTextNext(labelTotal2);
		totalsPanel.nextRow();
		totalsPanel.addNext(totalBase);
		totalsPanel.addNext(totalIva);
		totalsPanel.addNext(totalSurcharge);
		totalsPanel.nextRow();
		totalsPanel.addTextNext("Base Retención:");
		totalsPanel.addTextNext("%:");
		totalsPanel.addTextNext("Importe Retención:");
		totalsPanel.nextRow();
		totalsPanel.addNext(retentionBase);
		totalsPanel.addNext(retentionPercent);
		totalsPanel.addNext(retentionAmount);

		FormPanel grandTotalPanel = new FormPanel();
		grandTotalPanel.setBorder(new LabeledBorder());
		grandTotalPanel.setGaps(2, 0);
		JLabel totalFacturaLabel = new JLabel("Total  Factura:");
		totalFacturaLabel.setFont(UiHelper.boldFont);
		grandTotalPanel.addComponentRow(totalFacturaLabel);
		grandTotalPanel.addComponentRow(totalInvoice);
		JLabel totalPagarLabel = new JLabel("Total  a  Pagar:");
		totalPagarLabel.setFont(UiHelper.boldFont);
		grandTotalPanel.addComponentRow(totalPagarLabel);
		grandTotalPanel.addComponentRow(totalPayable);

		StackPanel leftColumn = new StackPanel(false);
		leftColumn.add(subjectPanel, 1);
		leftColumn.add(new AlignedPanel(duaPanel, paymentPanel, true));

		StackPanel rightColumn = new StackPanel(false);
		rightColumn.add(accountingPanel);
		rightColumn.add(buildPanel(), 1);
		rightColumn.add(new AlignedPanel(paymentPanel, duaPanel, true));

		JPanel totalsRow = new JPanel(new BorderLayout());
		totalsRow.add(totalsPanel, "Center");
		totalsRow.add(grandTotalPanel, "East");

		JComponent ivaSummary = buildIvaPanel();

		JPanel midButtom = new JPanel(new BorderLayout());
		JPanel rightButtom = new JPanel(new BorderLayout());
		midButtom.add(new AlignedPanel(ivaSummary, basePanel, false), "North");
		midButtom.add(totalsRow, "Center");
		rightButtom.add(new AlignedPanel(basePanel, ivaSummary, false), "North");
		rightButtom.add(feePanel, "Center");

		JPanel bottomContainer = new JPanel(new BorderLayout());
		bottomContainer.add(rightButtom, "Center");
		bottomContainer.add(midButtom, "East");

		StackPanel datosPanel = new StackPanel(true);
		datosPanel.add(leftColumn);
		datosPanel.add(rightColumn);
		datosPanel.add(bottomContainer, 1);

		invoiceForm.tabs.addTab(" Datos ", datosPanel);
		JComponent otrosPanel = buildOtherTab();
		invoiceForm.tabs.addTab(" Otros ", otrosPanel);
		if (AccountingParams.isEnabled()) {
			invoiceForm.tabs.addTab("Desglose Bases", breakdownPanel.buildPanel());
		}
		buildExtraTab();
		// Records the index at which Rectificativa is about to be added, after a variable number
		// of subclass tabs, so that refreshTabState enables the right tab.
		invoiceForm.currentIndex = invoiceForm.tabs.getTabCount();
		invoiceForm.tabs.addTab("Rectificativa", buildRectifyPanel());
		invoiceForm.tabs.addTab("Descripción", observations);
		invoiceForm.tabs.addTab("Documentos", invoiceForm.taxForm.buildDocumentsPanel());

		invoiceForm.getContentPane().add(headerPanel, "North");
		invoiceForm.getContentPane().add(invoiceForm.tabs, "Center");
	}

	/**
	 * Protected, so a subclass can replace the document block placed in the Datos tab.
	 */
	protected void addDocumentFields(FormPanel targetPanel) {
		targetPanel.addLabeledRow("Documento:", documentField);
		targetPanel.addLabeledRow("  Fecha:", documentDate);
	}

	/**
	 * Grid of the three VAT rows under two header rows. The second group's header names
	 * non-deductible VAT or equivalence surcharge, following hasNoDeductibleIva.
	 */
	private JComponent buildIvaPanel() {
		String surchargeHeader = hasNoDeductibleIva ? "I V A   No  Deducible" : "Recargo de Equivalencia";
		FormPanel ivaPanel = new FormPanel();
		ivaPanel.applyPanelBorder();
		ivaPanel.addDecoratedTextSpanned("", 2, 2);
		ivaPanel.addDecoratedText("I V A", 3, 2, 2);
		ivaPanel.addDecoratedText(surchargeHeader, 3, 2, 2);
		ivaPanel.nextRow();
		ivaPanel.addDecoratedTextSpanned(" Tipo ", 2, 2);
		ivaPanel.addDecoratedTextSpanned("B. Imponible", 2, 2);
		ivaPanel.addDecoratedTextSpanned("%", 2, 2);
		ivaPanel.addDecoratedTextSpanned("Importe", 2, 2);
		ivaPanel.addDecoratedTextSpanned("B. Imponible", 2, 2);
		ivaPanel.addDecoratedTextSpanned("%", 2, 2);
		ivaPanel.addDecoratedTextSpanned("Importe", 2, 2);
		ivaPanel.nextRow();
		ivaPanel.addDecoratedTextSpanned("1", 2, 2);
		ivaPanel.decorateBorderSpanned(ivaBase1, 1, 1);
		ivaPanel.decorateBorderSpanned(ivaPercent1, 1, 1);
		ivaPanel.decorateBorderSpanned(ivaAmount1, 2, 1);
		ivaPanel.decorateBorderSpanned(surchargeBase1, 1, 1);
		ivaPanel.decorateBorderSpanned(surchargePercent1, 1, 1);
		ivaPanel.decorateBorderSpanned(surchargeAmount1, 2, 1);
		ivaPanel.nextRow();
		ivaPanel.addDecoratedTextSpanned("2", 2, 2);
		ivaPanel.decorateBorderSpanned(ivaBase2, 1, 1);
		ivaPanel.decorateBorderSpanned(ivaPercent2, 1, 1);
		ivaPanel.decorateBorderSpanned(ivaAmount2, 2, 1);
		ivaPanel.decorateBorderSpanned(surchargeBase2, 1, 1);
		ivaPanel.decorateBorderSpanned(surchargePercent2, 1, 1);
		ivaPanel.decorateBorderSpanned(surchargeAmount2, 2, 1);
		ivaPanel.nextRow();
		ivaPanel.addDecoratedTextSpanned("3", 2, 2);
		ivaPanel.decorateBorderSpanned(ivaBase3, 1, 2);
		ivaPanel.decorateBorderSpanned(ivaPercent3, 1, 2);
		ivaPanel.decorateBorderSpanned(ivaAmount3, 2, 2);
		ivaPanel.decorateBorderSpanned(surchargeBase3, 1, 2);
		ivaPanel.decorateBorderSpanned(surchargePercent3, 1, 2);
		ivaPanel.decorateBorderSpanned(surchargeAmount3, 2, 2);
		// Chains the bases of each column from row 1 to row 3 and then on to retentionBase.
		UiHelper.addEnterFocusHandler(ivaBase1, new JComponent[]{ivaBase2});
		UiHelper.addEnterFocusHandler(ivaBase2, new JComponent[]{ivaBase3});
		UiHelper.addEnterFocusHandler(ivaBase3, retentionBase, invoiceForm.codeField);
		UiHelper.addEnterFocusHandler(surchargeBase1, new JComponent[]{surchargeBase2});
		UiHelper.addEnterFocusHandler(surchargeBase2, new JComponent[]{surchargeBase3});
		UiHelper.addEnterFocusHandler(surchargeBase3, retentionBase, invoiceForm.codeField);
		return ivaPanel;
	}

	/**
	 * Otros tab: operation date and deferred VAT on the left, and the DUA block, titled by kind,
	 * in the center.
	 */
	private JComponent buildOtherTab() {
		JPanel leftEdge = new JPanel(new BorderLayout());
		leftEdge.add(buildDuaPanel(), "North");
		JPanel duaBox = new JPanel(new BorderLayout());
		duaBox.setBorder(new LabeledBorder(duaTitle()));
		duaBox.add(leftEdge, "West");

		JPanel result = new JPanel(new BorderLayout());
		result.add(buildDatesPanel(), "West");
		result.add(duaBox, "Center");
		return result;
	}

	/**
	 * REP registers carry export DUAs and SOP registers import DUAs.
	 */
	private String duaTitle() {
		return kind.equals("REP") ? "DUA Exportación" : "DUA Importación";
	}

	protected FormPanel buildDatesPanel() {
		FormPanel datesPanel = new FormPanel();
		datesPanel.setBorder(new LabeledBorder());
		datesPanel.addLabeledRow("Fecha Operación:", operationDate);
		datesPanel.addLabeledPair("IVA Diferido:", deferredYear, deferredSeries);
		datesPanel.addComponent(deferredNumber);
		datesPanel.addVerticalSpace(8);
		return datesPanel;
	}

	/**
	 * The registration date and forwarder rows are added only when a subclass has created
	 * duaRegisterDate.
	 */
	protected JComponent buildDuaPanel() {
		FormPanel duaFields = new FormPanel();
		duaFields.setBorder(new LabeledBorder());
		duaFields.addLabeledRow("Número DUA:", duaNumber);
		duaFields.addLabeledRow("Fecha DUA:", duaDate);
		if (duaRegisterDate != null) {
			duaFields.addLabeledRow("Fecha Registro:", duaRegisterDate);
			duaFields.addLabeledPair("Transitario:", unusedText1, unusedText2);
			duaFields.addComponent(unusedText3);
		}
		return duaFields;
	}

	private JComponent buildRectifyPanel() {
		JPanel leftBox = new JPanel(new BorderLayout());
		leftBox.setBorder(new LabeledBorder("Facturas Rectificadas:"));
		leftBox.add(rectifiedDocs);
		JPanel rightBox = new JPanel(new BorderLayout());
		rightBox.setBorder(new LabeledBorder("Motivo de la Rectificación:"));
		rightBox.add(rectifiedMotive);
		SplitPane result = new SplitPane(true, leftBox, rightBox);
		result.setResizeWeight(0.2);
		return result;
	}

	/**
	 * Base and amount fields share the 9,2 size; the flag is passed through unchanged.
	 */
	private ForeignAmountField newAmountField(boolean allowNegative) {
		return new ForeignAmountField(this, 9, 2, allowNegative);
	}

	private ForeignAmountField newPercentField() {
		return new ForeignAmountField(this, 4, 2);
	}

	@Override
	public void saveTask() throws SQLException {
		// The amounts follow the bases however they were left: their check recalculates only on
		// Enter, so a base left with Tab or a click would be saved with its old VAT.
		recalcTotals();
		errorDate = null;
		// Extra params, in order: the entry flag, the register flag, and the breakdown entries
		// (null without accounting). update sends the same three, taking the flags from the
		// confirm dialog.
		XArray arrayHist = new XArray();
		// configure gives this check a Boolean default, and the value is unboxed for
		// collectEntries, so it must not be null here.
		Boolean entryFlag = (Boolean) registerEntryCheck.get();
		arrayHist.add(entryFlag);
		arrayHist.add(registerCheck.get());
		arrayHist.add(breakdownPanel == null ? null : breakdownPanel.collectEntries(entryFlag.booleanValue()));
		setExtraParams(arrayHist);
		super.saveTask();
	}

	/**
	 * Flags come from updateDialog, which validateForm seeded from the form's checks and the user
	 * may have changed. No recalcTotals runs here, unlike saveTask.
	 */
	@Override
	public void update() throws SQLException {
		errorDate = null;
		XArray arrayHist = new XArray();
		Boolean entryFlag = (Boolean) updateDialog.entryLabel.get();
		arrayHist.add(entryFlag);
		arrayHist.add(updateDialog.updateLabel.get());
		arrayHist.add(breakdownPanel == null ? null : breakdownPanel.collectEntries(entryFlag.booleanValue()));
		setExtraParams(arrayHist);
		super.update();
	}

	/**
	 * Clears the previous message so only one produced by this delete can be shown.
	 */
	@Override
	public void deleteRecord() throws SQLException {
		errorDate = null;
		super.deleteRecord();
	}

	/**
	 * Every operation that reaches afterOperation replaces the message; a null ERRORFECHA leaves
	 * reloadFromDb silent.
	 */
	@Override
	protected void afterOperation(ResultSet rs, String name) throws SQLException {
		super.afterOperation(rs, name);
		errorDate = rs.getString("ERRORFECHA");
	}

	/**
	 * The date is proposed before the insert, and originalRow is cleared so no values from the
	 * previously shown record are compared against.
	 */
	@Override
	public void insertRecord() throws SQLException {
		loadNextDate();
		originalRow.clearValues();
		super.insertRecord();
	}

	// Proposes the last registration date of the series, moved past the closing date if needed.
	private void loadNextDate() throws SQLException {
		PreparedStatement stmt;
		ResultSet rs;
		Object date;
		String seriesVal = invoiceForm.exchangeField.getStringValue();
		XDate nextDate = new XDate();
		// Without a series nothing is proposed and registerDate keeps its value.
		if (seriesVal == null) {
			return;
		}
		// Only the first row is read. The order puts the latest FECHAREG of the series first,
		// breaking ties by year and then number, both descending.
		stmt = getConnection().prepareStatement("SELECT FECHAREG FROM " + getTableName() + " ORDER BY SERIE DESC,FECHAREG DESC,ANYO DESC,NUMERO DESC" + " INDEX SERIE=?");
		stmt.setFetchSize(1);
		stmt.setObject(1, seriesVal);
		rs = stmt.executeQuery();
		if (rs.next()) {
			date = rs.getObject("FECHAREG");
			nextDate = (XDate) date;
		}
		stmt.close();
		// Today is used when the series has no rows or its latest FECHAREG is null.
		if (nextDate == null) {
			nextDate = new XDate();
		}
		XDate lastDate = invoiceForm.company.getVatParams().getLockDate();
		// A proposal on or before the lock date becomes the day after the lock date. For example,
		// a lock on day 10 with a last date of day 8 or day 10 gives day 11, while a last date of
		// day 12 is kept.
		if (lastDate != null && lastDate.compareTo(nextDate) >= 0) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(lastDate);
			cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
			nextDate = new XDate(cal.getTime());
		}
		registerDate.set((Object) nextDate);
	}

	/**
	 * The reload runs first; the window is then brought to front so the warning is shown over it.
	 */
	@Override
	public void reloadFromDb() throws SQLException {
		super.reloadFromDb();
		if (errorDate == null) return;
		window().moveToFront();
		Dialogs.showMessage(getApplication(), "Atención", errorDate, "Aceptar", Dialogs.WARNING);
	}

	/**
	 * Re-enables the two checks, which onAfterLoad may have locked. With accounting, it also
	 * empties the breakdown and frees the counterpart.
	 */
	@Override
	public void startEditing() throws SQLException {
		super.startEditing();
		registerCheck.setEnabled(true);
		if (AccountingParams.isEnabled()) {
			registerEntryCheck.setEnabled(true);
			breakdownPanel.reset();
			setComponentEnabled(counterpart, true);
		}
		// On a non-IVASOP table with a series, class R or X gets the company rectification code as
		// its motive.
		Object type = invoiceType.get();
		if (invoiceForm.exchangeField.get() != null && !isIvaSop() && ("R".equals(type) || "X".equals(type))) {
			rectifiedMotive.set((Object) invoiceForm.company.getVatParams().getRectificationCode());
		}
	}

	/**
	 * A new number typed over a shown invoice keeps what was shown, but not its entry number, which
	 * the save makes (FRM_IVA).
	 */
	@Override
	public void onLoad(boolean newRecord) throws SQLException {
		super.onLoad(newRecord);
		if (newRecord) entryNumber.set(null);
	}

	/**
	 * The loaded record is copied into originalRow before recalcTotals, so only rows differing
	 * from what was loaded get recomputed. A selected HAYCYP locks the register check on.
	 */
	@Override
	public void onAfterLoad() throws SQLException {
		super.onAfterLoad();
		originalRow.copyFrom(getRecord());
		recalcTotals();
		refreshAmountFields();

		// Unboxed directly, so IVA_SELECT must return HAYCYP.
		boolean hasCyp = (Boolean) hasCypHolder.get();
		XArray dataMat = (XArray) breakdownHolder.get();
		registerCheck.setSelected(hasCyp);
		// With no AccountingParams, the entry check and breakdown are not touched.
		registerCheck.setEnabled(!hasCyp);
		if (!AccountingParams.isEnabled()) return;

		registerEntryCheck.setSelected(entryNumber.get() != null);
		registerEntryCheck.setEnabled(entryNumber.get() == null);

		// Each DESGLOSE entry holds five values in this order: account, name, imputation,
		// imputation name and amount.
		ArrayList<Row> entriesList = new ArrayList<Row>(dataMat.size());
		for (Object entry : dataMat) {
			XArray entryArray = (XArray) entry;
			Row rec;
			int i;
			rec = breakdownPanel.getData();
			i = 0;
			rec.setValueByName("CUENTA", entryArray.get(i++));
			rec.setValueByName("NOMBRE", entryArray.get(i++));
			rec.setValueByName("IMPUTACION", entryArray.get(i++));
			rec.setValueByName("I.NOMBRE", entryArray.get(i++));
			rec.setValueByName("IMPORTE", entryArray.get(i++));
			entriesList.add(rec);
		}

		// A single entry without IMPUTACION is a plain counterpart: it fills the counterpart
		// fields and the breakdown is emptied. Otherwise the breakdown shows the entries, and the
		// counterpart is cleared and editable only when there are none.
		if (entriesList.size() == 1 && entriesList.get(0).isNullByName("IMPUTACION")) {
			Row linkRecord = entriesList.get(0);
			counterpart.set(linkRecord.getValueByName("CUENTA"));
			counterpartName.set(linkRecord.getValueByName("NOMBRE"));
			setComponentEnabled(counterpart, true);
			breakdownPanel.reset();
		} else {
			counterpart.set((Object) null);
			counterpartName.set((Object) null);
			setComponentEnabled(counterpart, entriesList.isEmpty());
			breakdownPanel.setEntries(entriesList);
		}

		updateState();
	}

	/**
	 * Only adds columns to originalRow: the six columns of each VAT row plus retention base,
	 * percent and amount, exempt base and finance charges.
	 */
	protected void clearCalcTotals() {
		for (int idx = 1; idx <= 3; idx++) {
			originalRow.addColumn("IVABIM" + idx);
			originalRow.addColumn("IVAPOR" + idx);
			originalRow.addColumn("IVAIMP" + idx);
			originalRow.addColumn("RECBIM" + idx);
			originalRow.addColumn("RECPOR" + idx);
			originalRow.addColumn("RECIMP" + idx);
		}
		originalRow.addColumn("BASERET");
		originalRow.addColumn("PORRET");
		originalRow.addColumn("IMPRET");
		originalRow.addColumn("BASEEX");
		originalRow.addColumn("GASTOSF");
	}

	/**
	 * Protected, so a subclass can add columns. The names bound here (IVABIMn, RECPORn, BASERET
	 * and so on) are the ones the calculation methods read through getRecord.
	 */
	protected void fillSaveArgs(Row saveArgs) {
		saveArgs.addColumn("ANYO", invoiceForm.codeField);
		saveArgs.addColumn("SERIE", invoiceForm.exchangeField);
		saveArgs.addColumn("NUMERO", invoiceForm.amountField);
		saveArgs.addColumn("CONTIP", contipHolder);
		saveArgs.addColumn("CONCOD", conceptCode);
		saveArgs.addColumn("FECHAREG", registerDate);
		saveArgs.addColumn("FECHADOC", documentDate);
		saveArgs.addColumn("FECHAOPE", operationDate);
		saveArgs.addColumn("DOCUMENTO", documentField);
		saveArgs.addColumn("CAMBIO", rateField);
		saveArgs.addColumn("IVABIM1", ivaBase1);
		saveArgs.addColumn("IVAPOR1", ivaPercent1);
		saveArgs.addColumn("IVAIMP1", ivaAmount1);
		saveArgs.addColumn("RECBIM1", surchargeBase1);
		saveArgs.addColumn("RECPOR1", surchargePercent1);
		saveArgs.addColumn("RECIMP1", surchargeAmount1);
		saveArgs.addColumn("IVABIM2", ivaBase2);
		saveArgs.addColumn("IVAPOR2", ivaPercent2);
		saveArgs.addColumn("IVAIMP2", ivaAmount2);
		saveArgs.addColumn("RECBIM2", surchargeBase2);
		saveArgs.addColumn("RECPOR2", surchargePercent2);
		saveArgs.addColumn("RECIMP2", surchargeAmount2);
		saveArgs.addColumn("IVABIM3", ivaBase3);
		saveArgs.addColumn("IVAPOR3", ivaPercent3);
		saveArgs.addColumn("IVAIMP3", ivaAmount3);
		saveArgs.addColumn("RECBIM3", surchargeBase3);
		saveArgs.addColumn("RECPOR3", surchargePercent3);
		saveArgs.addColumn("RECIMP3", surchargeAmount3);
		saveArgs.addColumn("BASEEX", exemptBase);
		saveArgs.addColumn("PRONPAGO", prepaymentDiscount);
		saveArgs.addColumn("GASTOSF", financeCharges);
		saveArgs.addColumn("BASERET", retentionBase);
		saveArgs.addColumn("PORRET", retentionPercent);
		saveArgs.addColumn("IMPRET", retentionAmount);
		saveArgs.addColumn("ASIENTO", entryNumber);
		saveArgs.addColumn("FORMAPAGO", paymentMethod);
		saveArgs.addColumn("DFPAGO1", fixedDay1);
		saveArgs.addColumn("DFPAGO2", fixedDay2);
		saveArgs.addColumn("RECTIFD", rectifiedDocs);
		saveArgs.addColumn("RECTIFM", rectifiedMotive);
		saveArgs.addColumn("DIFANYO", deferredYear);
		saveArgs.addColumn("DIFSERIE", deferredSeries);
		saveArgs.addColumn("DIFNUMERO", deferredNumber);
		saveArgs.addColumn("DUANUMERO", duaNumber);
		saveArgs.addColumn("DUAFECHA", duaDate);
		saveArgs.addColumn("OBSERV", observations);
	}

	/**
	 * An empty field (the VAT rows of an exempt series, cleared by VatToggleListener) counts as zero.
	 */
	private BigDecimal evaluate(ForeignAmountField field) {
		BigDecimal value = field.evaluate();
		return value == null ? CTES.CERO : value;
	}

	/**
	 * Zero when either value is null; otherwise base times percent divided by 100, rounded half-up
	 * to 2 decimals. For example, 100.00 at 21 gives 21.00, and 0.05 at 10 gives 0.005, which
	 * rounds to 0.01.
	 */
	private BigDecimal computeIva(BigDecimal base, BigDecimal percent) {
		BigDecimal result = CTES.CERO;
		if (base != null && percent != null) {
			result = base.multiply(percent).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
		}
		return result;
	}

	// Recomputes the amount column only when base or percent changed since the last calculation.
	private void computeRow(String baseCol, String percentCol, String amountCol) {
		Row ivaArgs = getRecord();
		String[] allArgs = new String[]{baseCol, percentCol};
		// When base and percent match the snapshot, the amount is left alone, even if it was typed
		// by hand.
		if (ivaArgs.matchesColumns(originalRow, allArgs)) return;
		BigDecimal ivaAmount = computeIva(ivaArgs.getDecimal(baseCol), ivaArgs.getDecimal(percentCol));
		ivaArgs.setValueByName(amountCol, ivaAmount);
		// Records inputs and result so a later call with the same values does nothing.
		for (int idx = 0; idx < allArgs.length; idx++) {
			originalRow.setValueByName(allArgs[idx], ivaArgs.getValueByName(allArgs[idx]));
		}
		originalRow.setValueByName(amountCol, ivaAmount);
	}

	/**
	 * Adds the listed columns, counting nulls as zero, writes the sum into target and records each
	 * column in originalRow. Recording IVABIMn here means the next recalcTotals no longer copies
	 * that base into RECBIMn. For example, IVAIMP1 21.00, IVAIMP2 null and IVAIMP3 4.00 give
	 * 25.00.
	 */
	private void sumColumns(DecimalField target, String list) {
		Row ivaArgs = getRecord();
		BigDecimal accumulated = BigDecimal.valueOf(0L);
		for (StringTokenizer tok = new StringTokenizer(list, ","); tok.hasMoreTokens(); ) {
			String colName = tok.nextToken().trim();
			BigDecimal colValue = ivaArgs.getDecimal(colName);
			originalRow.setValueByName(colName, colValue);
			if (colValue != null) {
				accumulated = accumulated.add(colValue);
			}
		}
		target.setDecimal(accumulated);
	}

	/**
	 * Steps run in order: changed VAT bases are copied into surcharge bases, rows with changed
	 * inputs are recomputed, then totals are summed, and with accounting the breakdown's base
	 * total is set.
	 */
	final void recalcTotals() {
		Row ivaArgs = getRecord();
		// Only with real surcharge (enabled, no non-deductible VAT, subject type other than A). A
		// base that differs from the snapshot is copied, so the surcharge row also differs and
		// gets recomputed. For example, IVABIM1 going from 100 to 200 with RECPOR1 at 5.2 makes
		// RECBIM1 200 and RECIMP1 10.40.
		if (surchargePercent1.isEnabled() && !hasNoDeductibleIva && !contipHolder.get().equals("A")) {
			for (int idx = 1; idx <= 3; idx++) {
				if (!ValueEquality.equalValues(ivaArgs.getValueByName("IVABIM" + idx), originalRow.getValueByName("IVABIM" + idx))) {
					ivaArgs.setValueByName("RECBIM" + idx, ivaArgs.getValueByName("IVABIM" + idx));
				}
			}
		}
		for (int idx = 1; idx <= 3; idx++) {
			computeRow("IVABIM" + idx, "IVAPOR" + idx, "IVAIMP" + idx);
			computeRow("RECBIM" + idx, "RECPOR" + idx, "RECIMP" + idx);
			if (isIvaSop()) {
				computeRow("DUABIM" + idx, "DUAPOR" + idx, "DUAIMP" + idx);
			}
		}
		computeRow("BASERET", "PORRET", "IMPRET");
		// The total base adds the three VAT bases, the exempt base and finance charges, plus the
		// non-deductible bases when hasNoDeductibleIva is true.
		String baseSumList = "IVABIM1,IVABIM2,IVABIM3,BASEEX,GASTOSF";
		if (hasNoDeductibleIva) {
			baseSumList = baseSumList + ",RECBIM1,RECBIM2,RECBIM3";
		}
		sumColumns(totalBase, baseSumList);
		sumColumns(totalIva, "IVAIMP1,IVAIMP2,IVAIMP3");
		sumColumns(totalSurcharge, "RECIMP1,RECIMP2,RECIMP3");
		// Invoice total is base plus VAT plus surcharge, and payable subtracts the retention
		// amount; payable is left as it was when either value is null. For example, 1000 + 210 +
		// 52 gives 1262, and a retention of 150 leaves 1112 payable.
		totalInvoice.setDecimal(totalBase.getDecimal().add(totalIva.getDecimal()).add(totalSurcharge.getDecimal()));
		BigDecimal totalFactura = totalInvoice.getDecimal();
		BigDecimal impRetencion = retentionAmount.getDecimal();
		if (totalFactura != null && impRetencion != null) {
			totalPayable.setDecimal(totalFactura.subtract(impRetencion));
		}

		// The breakdown's base total adds exempt base, prepayment discount and the three VAT
		// bases; financeCharges is not part of it. It reads through evaluate, so empty fields
		// count as zero.
		if (AccountingParams.isEnabled()) {
			BigDecimal baseTotal = evaluate(exemptBase).add(evaluate(prepaymentDiscount)).add(evaluate(ivaBase1)).add(evaluate(ivaBase2)).add(evaluate(ivaBase3));
			// Non-deductible bases are always added; their amounts are added too unless the
			// register is on cash basis. For example, a base of 100 at 21 adds 100 and 21.00.
			if (hasNoDeductibleIva) {
				BigDecimal l1 = evaluate(surchargeBase1);
				BigDecimal l2 = evaluate(surchargeBase2);
				BigDecimal l3 = evaluate(surchargeBase3);
				baseTotal = baseTotal.add(l1).add(l2).add(l3);
				if (!isCashBasis()) {
					// With an exchange rate of exactly 1 the displayed non-deductible amounts are
					// added. Any other rate recomputes them from the bases and percents. A CAMBIO not
					// yet set (no subject read) counts as 1, as in ForeignAmountField.evaluate.
					BigDecimal rate = ivaArgs.getDecimal("CAMBIO");
					if (rate == null || rate.compareTo(CTES.UNO) == 0) {
						baseTotal = baseTotal.add(evaluate(surchargeAmount1)).add(evaluate(surchargeAmount2)).add(evaluate(surchargeAmount3));
					} else {
						baseTotal = baseTotal.add(computeIva(l1, surchargePercent1.getDecimal())).add(computeIva(l2, surchargePercent2.getDecimal())).add(computeIva(l3, surchargePercent3.getDecimal()));
					}
				}
			}
			breakdownPanel.setBaseTotal(baseTotal);
		}
	}

	/**
	 * True when the form's table is IVASOP. It gates the DUA rows, non-deductible VAT, cash basis
	 * and the prorate option.
	 */
	private boolean isIvaSop() {
		return getTableName().equals("IVASOP");
	}

	/**
	 * Cash basis leaves non-deductible amounts out of the breakdown base in recalcTotals.
	 */
	private boolean isCashBasis() {
		return isIvaSop() && "I".equals(operationType.get());
	}

	/**
	 * The dialog is built on the first call, with its options fixed by accounting and prorate
	 * settings at that moment. Each call then enables options from the current state and runs the
	 * one chosen.
	 */
	@Override
	public void showMenu() throws SQLException {
		String subjetaSubmenu;
		String ledgerSubmenu;
		String clearBreakdownSubmenu;
		int submenuIdx;
		String extractVatSubmenu;
		String totalSubmenu;
		String assignDiscSubmenu;
		String assignFiltSubmenu;
		String unassignAllSubmenu;
		boolean hasDeductibleVat;
		subjetaSubmenu = "Consultar Asiento";
		ledgerSubmenu = "Apuntes Cuenta del Sujeto Pasivo";
		clearBreakdownSubmenu = "Limpiar Desglose de Bases";
		extractVatSubmenu = "Desglosar Importe con IVA Incluido";
		totalSubmenu = "Prorratear IVA Deducible";
		assignDiscSubmenu = "Finalizar IVA Diferido";
		assignFiltSubmenu = "Vincular " + counterpartLabel;
		unassignAllSubmenu = "Desvincular " + counterpartLabel;
		// The prorating option needs a received-VAT register without equivalence surcharge and a
		// nonzero prorate percent. This implies hasNoDeductibleIva.
		hasDeductibleVat = isIvaSop() && !invoiceForm.company.getVatParams().isEquivalenceSurcharge() && invoiceForm.company.getVatParams().getProrataPercent().signum() != 0;
		if (menu == null) {
			menu = new OptionDialog(getApplication(), "Registro de IVA - Menú");
			if (AccountingParams.isEnabled()) {
				menu.addStringOption(subjetaSubmenu);
				menu.addStringOption(ledgerSubmenu);
				menu.addStringOption(clearBreakdownSubmenu);
			}
			menu.addStringOption(extractVatSubmenu);
			if (hasDeductibleVat) {
				menu.addStringOption(totalSubmenu);
			}
			menu.addStringOption(assignDiscSubmenu);
			menu.addStringOption(assignFiltSubmenu);
			menu.addStringOption(unassignAllSubmenu);
		}
		Object entryNumberVal = entryNumber.get();
		Object subjectVal = subjectHolder.get();
		submenuIdx = 0;
		Row ivaArgs = getRecord();
		// The first focused VAT base (row 1 to 3) becomes the target row. With no base focused,
		// the split and prorate options stay disabled.
		for (int idx = 1; idx <= 3 && submenuIdx == 0; idx++) {
			if (((Component) ivaArgs.holderOf("IVABIM" + idx)).isFocusOwner()) {
				submenuIdx = idx;
				menu.selectOption(extractVatSubmenu);
			}
		}
		if (AccountingParams.isEnabled()) {
			menu.setOptionEnabled(subjetaSubmenu, entryNumberVal != null);
			menu.setOptionEnabled(ledgerSubmenu, subjectVal != null);
		}
		menu.setOptionEnabled(extractVatSubmenu, submenuIdx != 0);
		menu.setOptionEnabled(assignDiscSubmenu, "D".equals(invoiceType.get()));
		if (hasDeductibleVat) {
			menu.setOptionEnabled(totalSubmenu, submenuIdx != 0);
		}
		// The link, unlink and finish-deferred options need a saved, writable record.
		boolean canEdit = !isNewRecord() && !isReadOnly();
		menu.setOptionEnabled(assignDiscSubmenu, "D".equals(invoiceType.get()) && ivaArgs.isNullByName("DIFANYO") && canEdit);
		menu.setOptionEnabled(assignFiltSubmenu, canEdit);
		menu.setOptionEnabled(unassignAllSubmenu, canEdit);
		Object choice = menu.showAndGetSelection();
		if (subjetaSubmenu.equals(choice)) {
			Row rec;
			rec = new Row();
			rec.addColumn("CODIGO");
			rec.setValueByName("CODIGO", entryNumberVal);
			getApplication().runForm("ASIENTOS", rec);
		} else if (ledgerSubmenu.equals(choice)) {
			Row rec;
			rec = new Row();
			rec.addColumn("CODIGO");
			rec.setValueByName("CODIGO", subjectVal);
			getApplication().runForm("ApuntesCuentas", rec);
		} else if (clearBreakdownSubmenu.equals(choice)) {
			breakdownPanel.reset();
			setComponentEnabled(counterpart, true);
			UiHelper.requestFocusLater(counterpart);
		} else if (extractVatSubmenu.equals(choice)) {
			// Splits an amount that includes VAT (and surcharge) into base and tax.
			int subtotalByIdx;
			BigDecimal grossAmount;
			BigDecimal ivaPercent;
			BigDecimal surchargePercent;
			BigDecimal totalAmount;
			BigDecimal netBase;
			BigDecimal ivaAmount;
			BigDecimal surchargeAmount;
			// When the second column set is active surcharge, the gross amount carries both
			// percents; otherwise it carries VAT only.
			subtotalByIdx = surchargePercent1.isEnabled() && !hasNoDeductibleIva ? 1 : 0;
			grossAmount = ivaArgs.getDecimal("IVABIM" + submenuIdx);
			ivaPercent = ivaArgs.getDecimal("IVAPOR" + submenuIdx);
			surchargePercent = ivaArgs.getDecimal("RECPOR" + submenuIdx);
			// With any of gross, VAT percent or surcharge percent null, the row's base and VAT are
			// written as zero.
			totalAmount = ivaPercent;
			netBase = CTES.CERO;
			ivaAmount = CTES.CERO;
			surchargeAmount = CTES.CERO;
			// Net base is gross times 100 divided by (100 plus the percents). For example, 126.20
			// at 21 plus 5.2 gives 100.00, VAT 21.00 and surcharge 5.20, while 121.00 at 21 alone
			// gives 100.00 and VAT 21.00.
			if (grossAmount != null && ivaPercent != null && surchargePercent != null) {
				if (subtotalByIdx != 0) {
					totalAmount = ivaPercent.add(surchargePercent);
				}
				netBase = grossAmount.multiply(CTES.CIEN).divide(totalAmount.add(CTES.CIEN), 2, RoundingMode.HALF_UP);
				if (subtotalByIdx != 0) {
					ivaAmount = netBase.multiply(ivaPercent).divide(CTES.CIEN, 2, RoundingMode.HALF_UP);
					// Surcharge takes the remainder, so base, VAT and surcharge always add up to
					// the gross despite rounding.
					surchargeAmount = grossAmount.subtract(netBase).subtract(ivaAmount);
				} else {
					ivaAmount = grossAmount.subtract(netBase);
				}
			}
			ivaArgs.setValueByName("IVABIM" + submenuIdx, netBase);
			ivaArgs.setValueByName("IVAIMP" + submenuIdx, ivaAmount);
			// Recording the new base in originalRow keeps recalcTotals from copying it into
			// RECBIMn again.
			originalRow.setValueByName("IVABIM" + submenuIdx, netBase);
			originalRow.setValueByName("IVAIMP" + submenuIdx, ivaAmount);
			if (subtotalByIdx != 0) {
				ivaArgs.setValueByName("RECBIM" + submenuIdx, netBase);
				ivaArgs.setValueByName("RECIMP" + submenuIdx, surchargeAmount);
				originalRow.setValueByName("RECBIM" + submenuIdx, netBase);
				originalRow.setValueByName("RECIMP" + submenuIdx, surchargeAmount);
			}
			recalcTotals();
		} else if (totalSubmenu.equals(choice)) {
			BigDecimal adjustIvaBase;
			adjustIvaBase = ivaArgs.getDecimal("IVABIM" + submenuIdx);
			// Splits a nonzero base by the prorate percent: the share stays as VAT base and the
			// rest replaces the non-deductible base. For example, 1000 at 80 gives 800.00 and
			// 200.00. A zero or empty base is left as it is.
			if (adjustIvaBase != null && adjustIvaBase.signum() != 0) {
				BigDecimal nowDue = adjustIvaBase.multiply(invoiceForm.company.getVatParams().getProrataPercent()).divide(CTES.CIEN, 2, RoundingMode.HALF_UP);
				ivaArgs.setValueByName("IVABIM" + submenuIdx, nowDue);
				ivaArgs.setValueByName("RECBIM" + submenuIdx, adjustIvaBase.subtract(nowDue));
			}
			recalcTotals();
		} else if (assignDiscSubmenu.equals(choice)) {
			if (finishDialog == null) finishDialog = new FinishDeferredVatDialog(this);
			finishDialog.showCentered();
		} else if (assignFiltSubmenu.equals(choice)) {
			linkRecord();
		} else if (unassignAllSubmenu.equals(choice)) {
			unlinkRecord();
		}
	}

	/**
	 * The record is reloaded after the dialog closes, whatever the dialog did.
	 */
	private void linkRecord() throws SQLException {
		if (linkDialog == null) linkDialog = new LinkCollectionsDialog(this);
		linkDialog.showCentered();
		reloadRecord();
	}

	/**
	 * Nothing is deleted or reloaded unless the user confirms.
	 */
	private void unlinkRecord() throws SQLException {
		if (Dialogs.confirm(getApplication(), "Atención", "¿Desea desvincular los " + counterpartLabel + " de este registro de IVA?", "Sí", "No", Dialogs.WARNING)) {
			new DeleteRowsTask(this, this).execute();
			reloadRecord();
		}
	}

	/**
	 * Recomputes the amount from the base's raw value with no change check and writes the amount's
	 * raw value; used only when amounts are shown in currency.
	 */
	private void computeCell(String baseCol, String percentCol, String amountCol) {
		Row ivaArgs = getRecord();
		ForeignAmountField baseField = (ForeignAmountField) ivaArgs.holderOf(baseCol);
		BigDecimal baseVal = baseField.getRawValue();
		BigDecimal percentVal = ivaArgs.getDecimal(percentCol);
		BigDecimal amountVal = computeIva(baseVal, percentVal);
		ForeignAmountField amountField = (ForeignAmountField) ivaArgs.holderOf(amountCol);
		amountField.setRawValue(amountVal);
	}

	/**
	 * refreshAmountFields adds these values directly, so every field it reads must hold a raw
	 * value.
	 */
	private BigDecimal cellValue(String key) {
		Row ivaArgs = getRecord();
		ForeignAmountField field = (ForeignAmountField) ivaArgs.holderOf(key);
		return field.getRawValue();
	}

	/**
	 * When shown in currency, all amounts and totals are rebuilt from raw values, the way
	 * recalcTotals does it but without DUA rows or the breakdown. Otherwise the two toggles are
	 * re-applied.
	 */
	@Override
	public void refreshAmountFields() {
		super.refreshAmountFields();
		if (showInCurrencyCheck.isSelected()) {
			for (int idx = 1; idx <= 3; idx++) {
				computeCell("IVABIM" + idx, "IVAPOR" + idx, "IVAIMP" + idx);
				computeCell("RECBIM" + idx, "RECPOR" + idx, "RECIMP" + idx);
			}
			computeCell("BASERET", "PORRET", "IMPRET");
			// Starts from exempt base and finance charges; the three VAT bases, and the
			// non-deductible bases when present, are added in the loop.
			BigDecimal runningBase = cellValue("BASEEX").add(cellValue("GASTOSF"));
			BigDecimal runningIva = CTES.CERO;
			BigDecimal runningSurcharge = CTES.CERO;
			for (int idx = 1; idx <= 3; idx++) {
				runningBase = runningBase.add(cellValue("IVABIM" + idx));
				runningIva = runningIva.add(cellValue("IVAIMP" + idx));
				runningSurcharge = runningSurcharge.add(cellValue("RECIMP" + idx));
				if (hasNoDeductibleIva) {
					runningBase = runningBase.add(cellValue("RECBIM" + idx));
				}
			}
			totalBase.setRawValue(runningBase);
			totalIva.setRawValue(runningIva);
			totalSurcharge.setRawValue(runningSurcharge);
			BigDecimal retencionImporte = cellValue("IMPRET");
			BigDecimal invoiceTotal = runningBase.add(runningIva).add(runningSurcharge);
			totalInvoice.setRawValue(invoiceTotal);
			BigDecimal payable = invoiceTotal.subtract(retencionImporte);
			totalPayable.setRawValue(payable);
		} else {
			vatToggle.set(vatToggle.get());
			receiptToggle.set(receiptToggle.get());
		}
	}

	/**
	 * For an existing record with either check on, the update dialog's answer replaces the normal
	 * validation, and update then reads its flags. New records, or records with both checks off,
	 * go through super.validateForm.
	 */
	@Override
	public boolean validateForm() throws SQLException {
		updateDialog.entryLabel.setSelected(registerEntryCheck.isSelected());
		updateDialog.updateLabel.setSelected(registerCheck.isSelected());
		if (!isNewRecord() && (registerEntryCheck.isSelected() || registerCheck.isSelected())) {
			updateDialog.showCentered();
			return updateDialog.isConfirmed();
		}
		return super.validateForm();
	}

	/**
	 * Focus starts on the series, which the series lookup and loadNextDate depend on.
	 */
	@Override
	public JComponent firstEnabledComponent() {
		return invoiceForm.exchangeField;
	}

}
