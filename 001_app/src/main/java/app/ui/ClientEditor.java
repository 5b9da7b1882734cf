package app.ui;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleHolder;

/**
 * Client form: adds the surcharge flag, two vacation periods, a default bank account row in
 * CLICUBAN and three linked accounts to the shared party-account form.
 */
public class ClientEditor extends PartyAccountForm {

	// Campos del formulario:
    protected BoundCheckBox	surcharge   = new BoundCheckBox(" Recargo de Equivalencia");
	/**
	 * Each vacation period is four two-digit fields: start day, start month, end day and end
	 * month. Each period gets its own VacationPeriodValidator in configureQuery.
	 */
	protected IntegerField vacStartDay1 = new IntegerField(2), vacStartMonth1 = new IntegerField(2), vacEndDay1 = new IntegerField(2), vacEndMonth1 = new IntegerField(2),
	                            vacStartDay2 = new IntegerField(2), vacStartMonth2 = new IntegerField(2), vacEndDay2 = new IntegerField(2), vacEndMonth2 = new IntegerField(2);
	// Datos de la cuenta prededefinida del cliente:
	protected SimpleHolder clientCode = new SimpleHolder();
	protected CodeTextField 	iban 		= new CodeTextField(34, true),
								bankEntity  = new ZeroPaddedField(4, true),
								bankBranch  = new ZeroPaddedField(4, true),
								checkDigits = new ZeroPaddedField(2),
								bankAccount = new ZeroPaddedField(10, true),
								bic         = new CodeTextField(11, true),
								mandateDate = new DateField(),
								bankName    = new CodeTextField(40);
	// Campos CLIENTES - 'otros' datos
    protected CodeTextField	representative, representativeCode;
	protected BoundCheckBox 	assignCollections;
    protected CodeTextField 	withholding, withholdingAccount,
				 		   		promptPaymentDiscount, promptPaymentAccount,
    					   		financialExpense, financialExpenseAccount;
    // Objeto de la aplicación relacionado con este formulario:
    final ClientList   owner;

	/**
	 * configureQuery runs here only when queryIndex is true. Without it, no tables are bound, no
	 * fields are disabled and no validators are added.
	 */
	protected ClientEditor(ClientList parent, boolean queryIndex) {
		super(parent, "CLIENTES", "CLIENTE", "Clientes");
		
		owner = parent;
        // These fields are created here rather than where they are declared because they need
        // owner.entity, which is reachable only once owner is assigned.
        representative = new IntegerField(owner.entity.getSummaryLevel());
        representativeCode = new CodeTextField(34);
        assignCollections = new BoundCheckBox("Asignar Cobros al Representante");
        withholding = new TextFieldEnhancer(owner.entity);
        withholdingAccount = new CodeTextField(40);
        promptPaymentDiscount = new TextFieldEnhancer(owner.entity);
        promptPaymentAccount = new CodeTextField(40);
        financialExpense = new TextFieldEnhancer(owner.entity);
        financialExpenseAccount = new CodeTextField(40);
        // Keeps the surcharge box enabled only while ivaLabel is selected.
        ivaLabel.addChangeListener(new SurchargeToggleListener(this, parent));
        if (queryIndex)
        	configureQuery();
	}

	@Override
	protected void configureQuery() {
		super.configureQuery();

		// Definición de las tablas de datos:
        addLookupField("CODIGO,NOMBREF,NOMBREC,DNICIF", "ContactosPorTipo");
        // Campo 'código de cliente' asociado con la tabla 'CLIENTES':
        Row cli = new Row();
        // The client columns are added to the record before addDetailTable registers it with
        // CLIENTES.
        bindClientFields(cli);
        addDetailTable("CODIGO", cli, "CLIENTES");
        // Resto de campos búsqueda:
        ContactFormWindow.addContactsByType(this, representative, representativeCode, "REPRESENTANTES", "Representante");
        // Asociación de los campos documentales de 'cuentas':
		if (AccountingParams.isEnabled()) {
			// The account name fields are linked only when AccountingParams.isEnabled(). The "Cuentas"
			// tab in createDetailTabs follows the same condition.
			AccountSupport.replaceAccountInDataAccess(this, withholding, withholdingAccount, "Cuenta Retención Fiscal");
			AccountSupport.replaceAccountInDataAccess(this, promptPaymentDiscount, promptPaymentAccount, "Cuenta Descuento Pronto Pago");
			AccountSupport.replaceAccountInDataAccess(this, financialExpense, financialExpenseAccount, "Cuenta Gastos Financieros");
		}
		// Tabla dependiente de la cuenta bancaria habitual:
		Row cli2 = new Row();
		// The CLICUBAN row is keyed by the client code plus clientCode, the two key columns of this
		// read-only lookup link.
		cli2.addColumn("CLIENTE", code);
		cli2.addColumn("CODIGO", clientCode);
		cli2.addColumn("IBAN", iban);
		cli2.addColumn("ENTIDAD", bankEntity);
		cli2.addColumn("SUCURSAL", bankBranch);
		cli2.addColumn("DCONTROL", checkDigits);
		cli2.addColumn("CUENTA", bankAccount);
		cli2.addColumn("BIC", bic);
		cli2.addColumn("FECHAFIRMA", mandateDate);
		cli2.addColumn("NOMBRE", bankName);
		showError("CLIENTE,CODIGO", cli2, "CLICUBAN");
		
		// All tables are registered before setupFields. The fields below are adjusted after it.
		setupFields();
		
		// Entity, branch and account number can be seen but not edited. The surcharge box starts
		// disabled until SurchargeToggleListener enables it.
		setComponentEnabled(bankEntity, false);
		setComponentEnabled(bankBranch, false);
		setComponentEnabled(bankAccount, false);
        setComponentEnabled(surcharge, false);
        // The validators receive the owner, this form as context and the four fields of one vacation period.
        showResult(new VacationPeriodValidator(owner, this, vacStartDay1, vacStartMonth1, vacEndDay1, vacEndMonth1));
        showResult(new VacationPeriodValidator(owner, this, vacStartDay2, vacStartMonth2, vacEndDay2, vacEndMonth2));

	}

	protected void bindClientFields(Row cli) {
		cli.addColumn("TIPO", contactType);
		cli.addColumn("CODIGO", code);
		cli.addColumn("IVA", ivaLabel);
		cli.addColumn("REQUIV", surcharge);
		cli.addColumn("MONEDA", currencyCode);
		cli.addColumn("FORMAPAGO", paymentCode);
		cli.addColumn("DFPAGO1", day1);
		cli.addColumn("DFPAGO2", day2);
		cli.addColumn("PAGOSPDT", rate);
        cli.addColumn("VACINID1", vacStartDay1);
        cli.addColumn("VACINIM1", vacStartMonth1);
        cli.addColumn("VACFIND1", vacEndDay1);
        cli.addColumn("VACFINM1", vacEndMonth1);
        cli.addColumn("VACINID2", vacStartDay2);
        cli.addColumn("VACINIM2", vacStartMonth2);
        cli.addColumn("VACFIND2", vacEndDay2);
        cli.addColumn("VACFINM2", vacEndMonth2);
        cli.addColumn("CUEBAN", clientCode);
        cli.addColumn("REPRESENTANTE", representative);
        cli.addColumn("REPASIGCOBROS", assignCollections);
        cli.addColumn("CURETFIS", withholding);
        cli.addColumn("CUDPPAGO", promptPaymentDiscount);
        cli.addColumn("CUGASFIN", financialExpense);
	}

	/**
	 * A new client typed over a shown one keeps what was shown, but not the shown client's usual
	 * bank account: a new client has no CLICUBAN rows yet, and its Bancos tab sets the link.
	 */
	@Override
	public void onLoad(boolean newRecord) throws SQLException {
		super.onLoad(newRecord);
		if (newRecord)
			clientCode.set(null);
	}

	/**
	 * With includeNumbers, adds pending payments, collections assignment, representative, the save
	 * icon and the focus registration of vacEndMonth2.
	 */
	protected JComponent createEconomicTab(boolean includeNumbers) {
		FormPanel economicPanel = new FormPanel();
		economicPanel.setBorder(new LabeledBorder());
		economicPanel.addLabeledPair("Moneda:", currencyCode, currencyName);
		economicPanel.addLabeledPair("Forma de Pago:", paymentCode, paymentName);
		economicPanel.addLabeledPair("Días Fijos de Pago:", day1, day2);
		if (includeNumbers) {
			economicPanel.addText("  Pagos Pdtes:");
			economicPanel.addComponent(rate);
			economicPanel.addLabeledRow("", assignCollections);
			economicPanel.addLabeledPair("Representante:", representative, representativeCode);
		}
		FormPanel auxPanel = new FormPanel();
		auxPanel.setBorder(new LabeledBorder());
		auxPanel.addLabeledRow("Periodo Vacacional  1.  Inicio:", vacStartDay1);
		auxPanel.addComponent(vacStartMonth1);
		auxPanel.addText("Fin:");
		auxPanel.addComponent(vacEndDay1);
		auxPanel.addComponent(vacEndMonth1);
		auxPanel.addText("(día y mes)");
		auxPanel.addLabeledRow("''        2.  Inicio:", vacStartDay2);
		auxPanel.addComponent(vacStartMonth2);
		auxPanel.addText("Fin:");
		auxPanel.addComponent(vacEndDay2);
		auxPanel.addComponent(vacEndMonth2);
		auxPanel.addText("    ''    ");
		if (includeNumbers) {
			auxPanel.addIcon(Icons.saveIcon);
			// vacEndMonth2 is the last field of the vacation panel and is registered with the
			// owner as a focus component.
			owner.bindKeyListeners(new JComponent[]{vacEndMonth2});
		}
		FormPanel ccPanel = new FormPanel();
		ccPanel.setBorder(new LabeledBorder("Cuenta Bancaria Por Defecto:"));
		ccPanel.addLabeledRow("CCC - Entidad:", bankEntity);
		ccPanel.addText("Sucursal:");
		ccPanel.addComponent(bankBranch);
		ccPanel.addText("DC:");
		ccPanel.addComponent(checkDigits);
		ccPanel.addText("Cuenta:");
		ccPanel.addComponent(bankAccount);
		ccPanel.addLabeledRow("IBAN:", iban);
		ccPanel.addLabeledRow("  BIC:", bic);
		ccPanel.addText("Fecha Firma Mandato:");
		ccPanel.addComponent(mandateDate);
		ccPanel.addLabeledRow("Banco:", bankName);
		StackPanel upperPanel = new StackPanel(true);
		upperPanel.add(createSurchargeBox());
		upperPanel.add(economicPanel);
		upperPanel.add(auxPanel);
		upperPanel.add(ccPanel, 1);
		return upperPanel;
	}

	private FormPanel createSurchargeBox() {
		FormPanel holderPanel = new FormPanel();
		holderPanel.setBorder(new LabeledBorder());
		holderPanel.addNext(ivaLabel);
		holderPanel.addTextNext("    ");
		holderPanel.addNext(surcharge);
		return holderPanel;
	}

	protected FormPanel createWithholdingTab() {
		FormPanel links = new FormPanel();
		links.setBorder(new LabeledBorder());
		links.addTextRow("Retención Fiscal:");
		links.addNext(withholding);
		links.addComponent(withholdingAccount);
		links.nextRow();
		links.addTextRow("Descuento Pronto Pago:");
		links.addNext(promptPaymentDiscount);
		links.addComponent(promptPaymentAccount);
		links.nextRow();
		links.addTextRow("Gastos Financieros:");
		links.addNext(financialExpense);
		links.addComponent(financialExpenseAccount);
		links.nextRow();
		return links;
	}

	protected JComponent createDetailTabs() {
		TabbedPanel bottomPanel = new TabbedPanel();
		bottomPanel.addTab("Bancos", owner.bankTab.createContent());
		bottomPanel.addTab("Clasificación", owner.buildSidePanel());
		// The "Cuentas" tab exists only when AccountingParams.isEnabled(), matching the account wiring in
		// configureQuery.
		if (AccountingParams.isEnabled()) 
			bottomPanel.addTab("Cuentas", createWithholdingTab());
		bottomPanel.addTab("Documentos", buildDetailTab());
		return bottomPanel;
	}

	@Override
	protected void buildExtraFields() {
        // Orden de foco alternativo:
        UiHelper.addEnterFocusHandler(endDate, new JComponent[]{ivaLabel});
        tabs.addTab("General", buildAddressPanel());
        tabs.addTab("Económicos", createEconomicTab(true));
        tabs.addTab("Otros", createDetailTabs());
        tabs.addTab("Observaciones", notes);

        JPanel clientPanel = new JPanel(new BorderLayout());
        clientPanel.add(buildContactPanel(), BorderLayout.NORTH);
        clientPanel.add(tabs, BorderLayout.CENTER);
		// The contact header sits above the tabs, and the whole panel goes into the owner's
		// content pane.
		owner.getContentPane().add(clientPanel);
	}
}
