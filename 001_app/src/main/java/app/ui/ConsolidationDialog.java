/*
 * Dialog that gathers the trial-balance options and page settings for its TrialBalanceReport. Its
 * fields are created, bound to column names of the dialog's binding Row, given defaults and then
 * laid out. DESDE, HASTA, NIVEL, FECHAFIN and CONSOLIDAR are the names TrialBalancePage and
 * TrialBalanceRows read back when the report runs.
 */
package app.ui;

import lib.util.Holder;
import lib.util.XDate;

class ConsolidationDialog extends ReportFrame {
	private CodeTextField title = new CodeTextField(40);
	private DateField infoDate = new DateField();
	private IntegerField pageStart = new IntegerField(5);
	private IntegerField leftMargin = new IntegerField(3);
	private CodeTextField fromAccount;
	private CodeTextField fromAccountName;
	private CodeTextField toAccount;
	private CodeTextField toAccountName;
	private CodeTextField level;
	private CodeTextField endDate;
	private BoundCheckBox consolidateCheck;
	final TrialBalanceReport context;

	/**
	 * The account fields are sized from context.module, so context is assigned before they are
	 * built. bindFields runs before layoutFields so every field is bound and defaulted before it
	 * is placed.
	 */
	ConsolidationDialog(TrialBalanceReport report) {
		super(report);
		context = report;
		fromAccount = new ZeroPaddedField(context.module.getMovementLevel());
		fromAccountName = new CodeTextField(40);
		toAccount = new ZeroPaddedField(context.module.getMovementLevel());
		toAccountName = new CodeTextField(40);
		level = new IntegerField(2);
		endDate = new DateField();
		consolidateCheck = new BoundCheckBox("Consolidar empresas del grupo");
		bindFields();
		layoutFields();
	}

	private void bindFields() {
		Row record = getBindings();
		record.addColumn("DESDE", fromAccount);
		record.addColumn("HASTA", toAccount);
		record.addColumn("NIVEL", level);
		record.addColumn("FECHAFIN", endDate);
		record.addColumn("CONSOLIDAR", consolidateCheck);
		record.addColumn("TITULO", title);
		record.addColumn("FECHAINF", infoDate);
		record.addColumn("PAGINI", pageStart);
		record.addColumn("MARGENIZQ", leftMargin);
		// Each account code field is paired with its name field under the CUENTAS key.
		addUniqueKey(fromAccount, fromAccountName, "CUENTAS");
		addUniqueKey(toAccount, toAccountName, "CUENTAS");
		// The end-date default and its date check both come from the module.
		addDefault(endDate, context.module.getDefaultDateHolder());
		context.module.bindDateCheck(this, endDate);
		// The level defaults to the movement level, the same width the account fields use.
		addDefault(level, Integer.valueOf(context.module.getMovementLevel()));
		addDefault((Holder) title, (Object) context.getTitle());
		addDefault(infoDate, new XDate());
		addDefault(pageStart, Integer.valueOf(1));
		addDefault(leftMargin, Integer.valueOf(context.module.getSelectedPeriod()));
	}

	private void layoutFields() {
		StackPanel splitPanel = new StackPanel(true);
		FormPanel leftPanel;
		FormPanel leftPanelRef = leftPanel = new FormPanel();
		leftPanel.setBorder(new LabeledBorder());
		leftPanel.addLabeledPair("Cuenta Inicio:", fromAccount, fromAccountName);
		leftPanel.addLabeledPair("Fin:", toAccount, toAccountName);
		leftPanel.addLabeledRow("Nivel:", level);
		leftPanel.addLabeledRow("Fecha Fin:", endDate);
		leftPanel.addLabeledRow("", consolidateCheck);
		FormPanel optionsPanel;
		FormPanel optionsPanelRef = optionsPanel = new FormPanel();
		optionsPanel.setBorder(new LabeledBorder("Opciones Página"));
		optionsPanel.addLabeledRow("Título:", title);
		optionsPanel.addLabeledText("Fecha:", infoDate, "  Página Inicio:");
		optionsPanel.addComponent(pageStart);
		optionsPanel.addLabeledText("Margen:", leftMargin, "milímetros a la izquierda");
		splitPanel.add(leftPanelRef);
		splitPanel.add(optionsPanelRef);
		// The destination panel is supplied by the report and inserted at index 1 of the split
		// panel.
		splitPanel.add(context.createDestinationPanel(true), 1);

		getContentPane().add(splitPanel);
	}
}
