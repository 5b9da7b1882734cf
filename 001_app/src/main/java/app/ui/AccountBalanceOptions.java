/*
 * Builds the options window for the account balance listing: account range, level, opening-balance
 * range, cutoff date and two yes/no flags. The constructor creates every field first, then lays
 * them out in syncBorder and binds them in applyLinks, since both methods read the fields. Each
 * field is bound to a named column (DESDE … SELECCION), and AccountBalancePage reads those names
 * as procedure parameters and selection text. Defaults for level and date come from the report's
 * AccountingParams, reached through outer.settings.
 */
package app.ui;

class AccountBalanceOptions extends ReportFrame {
	
	private CodeTextField fromAccount, fromAccountName, toAccount, toAccountName;
	private CodeTextField openingBalanceFrom, openingBalanceTo;
	private IntegerField level;
	private DateField calcDate;
	private BoundCheckBox includeZeroBalance, includeSelection;
	
	/**
	 * The owning report; its settings supply field widths, defaults and the date check.
	 */
	final AccountBalanceReport outer;
	

	AccountBalanceOptions(AccountBalanceReport parent) {
		super(parent);
		outer = parent;
		
		// Account code fields are sized by the movement level, the same width AccountBalancePage
		// uses to format its CODIGO column.
		fromAccount = new ZeroPaddedField(outer.settings.getMovementLevel());
		fromAccountName = new CodeTextField(40);
		
		toAccount = new ZeroPaddedField(outer.settings.getMovementLevel());
		toAccountName = new CodeTextField(40);
		
		openingBalanceFrom = new DecimalField(12,2);
		openingBalanceTo = new DecimalField(12,2);
		
		level = new IntegerField(2);
		calcDate = new DateField();

		includeZeroBalance = new BoundCheckBox("Sí");		
		includeSelection = new BoundCheckBox("Sí");	
		
		syncBorder();
		applyLinks();
	}
	

	private void syncBorder() {
		
		// Accounts go on the left, and the balance range sits above the date and flags on the
		// right.
		StackPanel wrapper = new StackPanel(true);
		
		FormPanel leftForm = new FormPanel();
		leftForm.setBorder(new LabeledBorder("Cuentas"));
		leftForm.addLabeledPair("Inicio:", fromAccount, fromAccountName); 
		leftForm.addLabeledPair("Fin:", toAccount, toAccountName);
		leftForm.addLabeledRow("Nivel:", level);
		
		FormPanel topForm = new FormPanel();
		topForm.setBorder(new LabeledBorder("Saldos"));
		topForm.addLabeledRow("Inicio:", openingBalanceFrom);
		topForm.addLabeledRow("Fin:", openingBalanceTo);
		
		FormPanel bottomForm = new FormPanel();
		bottomForm.setBorder(new LabeledBorder());
		bottomForm.addLabeledRow("Calcular saldos hasta fecha:", calcDate);
		bottomForm.addLabeledRow("Incluir cuentas con saldo 0:", includeZeroBalance);
		bottomForm.addLabeledRow("Incluir selección en listado:", includeSelection);
		
		StackPanel rightStack = new StackPanel(false);
		rightStack.add(topForm);
		rightStack.add(bottomForm);
		
		wrapper.add(leftForm);
		wrapper.add(rightStack);
		
		getContentPane().add(wrapper);		
	}


	private void applyLinks() {
		
		Row rec = getBindings();
		
		// These column names are the keys AccountBalancePage reads, so renaming one here breaks
		// the procedure call or the selection printout there.
		rec.addColumn("DESDE", fromAccount);
		// The *_NOM columns are not sent to the procedure; the page only prints them in the
		// selection block.
		rec.addColumn("DESDE_NOM", fromAccountName);
		rec.addColumn("HASTA", toAccount);
		rec.addColumn("HASTA_NOM", toAccountName);
		rec.addColumn("NIVEL", level);
		
		rec.addColumn("SALDOINI", openingBalanceFrom);
		rec.addColumn("SALDOFIN", openingBalanceTo);
		
		rec.addColumn("FECHAFIN", calcDate);
		rec.addColumn("SALDOCERO", includeZeroBalance);		
		rec.addColumn("SELECCION", includeSelection);
		
		// Pairs each code field with its name field against the CUENTAS table, once for the start
		// account and once for the end account.
		addUniqueKey(fromAccount, fromAccountName, "CUENTAS");
		addUniqueKey(toAccount, toAccountName, "CUENTAS");

		
		// Level and cutoff date start from the accounting settings rather than being left empty.
		addDefault(level, outer.settings.getMovementLevel());
		addDefault(calcDate, outer.settings.getDefaultDateHolder());
		
		outer.settings.bindDateCheck(this, calcDate);
		
		// Zero-balance accounts are included by default, and the selection printout is off by
		// default.
		setValue(includeZeroBalance, true);
		setValue(includeSelection, false);
	}
}
