package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.UnwrappingHolder;

/**
 * Account header for the ledger window. Its detail lines come from CUENTASMOV, and it shows the
 * account balance.
 */
class AccountQueryForm extends BaseTableForm {

	final LedgerFrame ledger;

	private CodeTextField accountName = new CodeTextField(40);
	DecimalField balanceField = new DecimalField(12, 2);

	AccountQueryForm(LedgerFrame ledger) {
		super(ledger, "CUENTAS", "Consulta de Apuntes por Cuenta");
		this.ledger = ledger;
		Row row = getRecord();
		row.addColumn("CODIGO", ledger.accountField);
		row.addColumn("NOMBRE", accountName);
		// NIVEL is fixed to the movement level from the accounting parameters.
		row.addColumn("NIVEL",  new UnwrappingHolder(ledger.params.getMovementLevel()));
		// Fourteen pairs, DEBE0 to DEBE13 and HABER0 to HABER13, which AccountTotalsTask sums.
		for (int i = 0; i < 14; i++) {
			row.addColumn("DEBE" + i);
			row.addColumn("HABER" + i);
		}
		setKeyColumns("CODIGO");
		// An account not found is reported, not taken as a new one the form cannot insert.
		setInsertIfMissing(false);
		addLookupField("CODIGO", "CUENTASMOV");
		addAfterAction(new AccountTotalsTask(this, this, ledger));

		setComponentEnabled(accountName, false);
		setComponentEnabled(balanceField, false);
	}

	final void buildPanel() {
		final GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addTextNext("Cuenta:");
		form.addComponent(ledger.accountField);
		form.addComponent(accountName);
		form.addText("  Saldo:");
		form.addComponent(balanceField);
		form.addIcon(Icons.saveIcon);
		ledger.bindKeyListeners(new JComponent[]{ledger.accountField});
		final Container content = ledger.getContentPane();
		content.add(form, BorderLayout.NORTH);
		content.add(ledger.entryLines.buildEditPanel(), BorderLayout.CENTER);
	}

	/**
	 * Loads the account also when it has no lines: skipped, the header kept the previous values and
	 * Enter then tried an UPDATE ("No se ha encontrado la fila anterior"). A loaded account hands
	 * the view to its lines, as a numbered header does after its key is left; only after the grid
	 * reload the load queued, which otherwise finds the lines current and keeps the rows of the
	 * account shown before.
	 */
	@Override
	public void loadRecord() throws SQLException {
		super.loadRecord();
		if (isLoaded())
			refreshViewLater();
	}
}
