/*
 * Builds the supplier card on top of PartyAccountForm: it creates the counterpart, retention and
 * bank fields, and configureQuery binds them to the given table (PROVEEDORES by default), to
 * TIPOSRET retention types and to account and bank lookups. The constructor builds every field
 * before it calls configureQuery, and calls it only when configure is true, leaving query setup to
 * the caller otherwise. buildExtraFields arranges the tabs and panels on the owner's content pane,
 * and a change of retention type runs RetentionStateUpdater.
 */
package app.ui;

import lib.util.DefaultFallbackHolder;
import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Card file window for suppliers.
 * It inherits the form, data and methods from
 * the {@link PartyAccountForm} class.
 */

public class SupplierForm extends PartyAccountForm {

	/**
	 * Name of the detail table that configureQuery joins on CODIGO; it is set in the constructor
	 * just before configureQuery can run.
	 */
	protected final String tableName;
	protected CodeTextField counterpartAccount;
	protected CodeTextField counterpartAccountName;
	protected CodeTextField retentionType;
	protected CodeTextField retentionTypeName;
	protected CodeTextField retentionPercent;
	protected CodeTextField retentionAccount;
	protected CodeTextField retentionAccountName;
	protected CodeTextField bank;
	protected CodeTextField bankName;
	private BoundCheckBox cashBasisRegime;

	protected SupplierForm(
		SupplierRecordForm recordForm, boolean configure) {
		this(recordForm, "PROVEEDORES", "PROVEEDOR", "Proveedores", configure);
	}

	protected SupplierForm(SupplierRecordForm recordForm,
		String table, String singularName,
		String title, boolean configure) {
		super(recordForm, table, singularName, title);

		// owner is set before any field is built because the field widths below read owner.entity.
		owner = recordForm;
		counterpartAccount = new TextFieldEnhancer(
			owner.entity);
		// Name width is 43 minus the movement level; for example a level of 8 gives 35 characters.
		counterpartAccountName = new CodeTextField(
			43 - owner.entity.getMovementLevel());
		retentionType = new IntegerField(2);
		retentionTypeName = new CodeTextField(30);
		retentionPercent = new DecimalField(4,2);
		retentionAccount = new TextFieldEnhancer(
			owner.entity);
		retentionAccountName = new CodeTextField(
			43 - owner.entity.getMovementLevel());
		// Bank code width is the summary level and the name gets 36 minus it, so both sum to 36; a
		// level of 4 gives 4 and 32.
		bank = new IntegerField(owner.entity.getSummaryLevel());
		bankName = new CodeTextField(36 - owner.entity.getSummaryLevel());
		cashBasisRegime = new BoundCheckBox("Régimen especial del criterio de caja");

		// tableName is set before configureQuery, which reads it in addDetailTable.
		tableName = table;

		if (configure) {
			configureQuery();
		}
	}

	/**
	 * Declared after the constructors but assigned first in the second constructor, before any
	 * field that reads owner.entity.
	 */
	final SupplierRecordForm owner;

	/*-------------------------------------------------*\
	| Protected Methods								  |
	\*-------------------------------------------------*/
	@Override
	protected void configureQuery() {
		// The base query setup runs first, then the code, names and tax id are added as lookup
		// fields over ContactosPorTipo.
		super.configureQuery();
		addLookupField("CODIGO,NOMBREF,NOMBREC,DNICIF", "ContactosPorTipo");

		// addFields is protected, so a subclass can change which columns the detail row binds
		// before it is joined.
		Row row = new Row();
		addFields(row);
		addDetailTable("CODIGO", row, tableName);

		row = new Row();
		row.addColumn("CODIGO", retentionType);
		row.addColumn("NOMBRE", retentionTypeName);
		// Account and percent are bound through DefaultFallbackHolder wrappers instead of the
		// fields themselves.
		row.addColumn("CUENTA", new lib.util.DefaultFallbackHolder(retentionAccount));
		row.addColumn("PORCENT", new lib.util.DefaultFallbackHolder(retentionPercent));
		addCheckedForeignKey("CODIGO", row, "TIPOSRET", "Tipo Retención");

		AccountSupport.replaceAccountInDataAccess(
			this, counterpartAccount, counterpartAccountName, "Contrapartida");

		AccountSupport.replaceAccountInDataAccess(
			this, retentionAccount, retentionAccountName, "Cuenta de retención fiscal");

		ContactFormWindow.addContactsByType(
			this, bank, bankName, "BANCOS", "Banco");

		// The default percent is CERO, the same value RetentionStateUpdater sets when no type is
		// chosen.
		setDefaultValue(retentionPercent, AppConstants.CERO);
		showResultFor(
			retentionType, new RetentionStateUpdater(this, this));
		// setupFields runs last, after every row, foreign key and validator has been registered.
		setupFields();
	}

	protected void addFields(Row row) {
		row.addColumn("TIPO", contactType);
		row.addColumn("CODIGO", code);
		row.addColumn("IVA", ivaLabel);
		row.addColumn("RECC", cashBasisRegime);
		row.addColumn("MONEDA", currencyCode);
		row.addColumn("FORMAPAGO", paymentCode);
		row.addColumn("DFPAGO1", day1);
		row.addColumn("DFPAGO2", day2);
		row.addColumn("PAGOSPDT", rate);
		row.addColumn("CONTRAP", counterpartAccount);
		row.addColumn("TIPORET", retentionType);
		row.addColumn("RETENCION", retentionPercent);
		row.addColumn("RETCUENTA", retentionAccount);
		row.addColumn("BANCO", bank);
	}

	@Override
	protected void buildExtraFields() {

		UiHelper.addEnterFocusHandler(endDate, new JComponent[]{ivaLabel});

		tabs.addTab("General", buildAddressPanel());
		tabs.addTab("Económicos", createEconomicPanel(true));
		tabs.addTab("Otros", createOtherPanel());
		tabs.addTab("Observaciones", notes);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildContactPanel(), "North");
		panel.add(tabs, "Center");

		owner.getContentPane().add(panel);
	}

	/**
	 * complete adds the pending-payments row, the save icon and key listeners on retentionPercent;
	 * buildExtraFields passes true.
	 */
	protected JComponent createEconomicPanel(boolean complete) {
		GridFormPanel taxPanel = new GridFormPanel();
		taxPanel.setBorder(new LabeledBorder());
		taxPanel.addNext(ivaLabel);
		taxPanel.addText("  ");
		taxPanel.addNext(cashBasisRegime);

		GridFormPanel paymentPanel = new GridFormPanel();
		paymentPanel.setBorder(new LabeledBorder());
		paymentPanel.addLabeledPair("Moneda:", currencyCode, currencyName);
		paymentPanel.addLabeledPair("Forma de Pago:", paymentCode, paymentName);
		paymentPanel.addLabeledPair("Días Fijos de Pago:", day1, day2);
		if (complete) {
			paymentPanel.addLabeledRow("Pagos Pdtes:", rate);
		}
		paymentPanel.addLabeledPair("Banco:", bank, bankName);

		GridFormPanel accountingPanel = new GridFormPanel();
		accountingPanel.setBorder(new LabeledBorder());
		// With accounting enabled both account pairs are shown; otherwise only retention type and
		// percent appear, though both accounts stay bound in the detail row.
		if (AccountingParams.isEnabled()) {
			accountingPanel.addTextSpanned("Contrapartida", 2);
			accountingPanel.nextRow();
			accountingPanel.addLabeledPair("    Cuenta:", counterpartAccount, counterpartAccountName);
			accountingPanel.addVerticalSpace(6);
			accountingPanel.addTextSpanned("Retención Fiscal", 2);
			accountingPanel.nextRow();
			accountingPanel.addLabeledPair("Tipo:", retentionType, retentionTypeName);
			accountingPanel.addLabeledPair("    Cuenta:", retentionAccount, retentionAccountName);
			accountingPanel.addLabeledRow("%:", retentionPercent);
		} else {
			accountingPanel.addTextSpanned("Retención Fiscal", 2);
			accountingPanel.addLabeledPair("Tipo:", retentionType, retentionTypeName);
			accountingPanel.addLabeledRow("%:", retentionPercent);
		}
		if (complete) {
			accountingPanel.addIcon(Icons.saveIcon);
			owner.bindKeyListeners(new JComponent[]{retentionPercent});
		}
		StackPanel stack = new StackPanel(true);
		stack.add(taxPanel);
		stack.add(paymentPanel);
		stack.add(accountingPanel, 1);

		return stack;
	}

	protected JComponent createOtherPanel() {
		TabbedPanel tabbedPanel = new TabbedPanel();
		// The classification tab reuses the side panel built by the owning record form.
		tabbedPanel.addTab("Clasificación", owner.buildSidePanel());
		tabbedPanel.addTab("Documentos", buildDetailTab());

		return tabbedPanel;
	}
}
