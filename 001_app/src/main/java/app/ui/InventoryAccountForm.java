/*
 * Header form for one inventory account in INVENCAB, keyed by CUENTA, with its running TOTAL shown
 * read-only. The account name is resolved through CUENTASMOV at the company's movement level and
 * checked against CUENTAS. Fourteen DEBE/HABER pairs in a separate lines model are summed into the
 * balance field by an after-action. buildLayout must run only after the window's line form exists.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.UnwrappingHolder;

@SuppressWarnings("serial")
class InventoryAccountForm extends DataForm
{
    CodeTextField accountCode;
    private CodeTextField accountName;
    DecimalField balanceField;
    DecimalField totalField;
    Row linesModel;
    final InventoryWindow inventoryWindow;

    InventoryAccountForm(InventoryWindow window)
    {
	super(window, "INVENCAB", "Inventario");
	inventoryWindow = window;

	accountCode = new TextFieldEnhancer(window.company);
	accountName = new CodeTextField(40);
	balanceField = new DecimalField(9, 2);
	totalField = new DecimalField(9, 2);
	linesModel = new Row();

	Row record = getRecord();
	record.addColumn("CUENTA", accountCode);
	record.addColumn("TOTAL", totalField);
	setKeyColumns("CUENTA");
	getOriginalRecord().setHolderOf("TOTAL", totalField);

	Row detailRecord = new Row();
	// NIVEL is fixed to the company's movement level, so only accounts at that level are matched
	// through CUENTASMOV.
	detailRecord.addColumn("NIVEL",
			       new UnwrappingHolder(window.company
						    .getMovementLevel()));
	detailRecord.addColumn("CODIGO", accountCode);
	detailRecord.addColumn("NOMBRE", accountName);
	addLinkedForeignKey("CODIGO", detailRecord, "CUENTASMOV", "CUENTA");

	linesModel.addColumn("CODIGO", accountCode);
	linesModel.addColumn("NOMBRE", accountName);
	// The columns are named DEBE0..DEBE13 and HABER0..HABER13. AccountTotalCalculator loops over
	// the same fourteen indices, so both counts must change together.
	for (int i = 0; i < 14; i++) {
	    linesModel.addColumn("DEBE" + i);
	    linesModel.addColumn("HABER" + i);
	}
	showErrorWithOption("CODIGO", linesModel, "CUENTAS", "Cuenta");

	// Balance and total are computed values: the total is changed by the line form and the balance
	// by the after-action.
	setComponentEnabled(balanceField, false);
	setComponentEnabled(totalField, false);
	addDefaultValue(totalField, BigDecimal.valueOf(0));
	// After each action, the calculator recomputes the balance from the lines model.
	addAfterAction(new AccountTotalCalculator(this, this, window));
    }

    /**
     * Reads inventoryWindow.lineForm, so it can only be called once the line form has been
     * constructed.
     */
    final void buildLayout()
    {
	FormPanel panel = new FormPanel();
	panel.setBorder(new LabeledBorder());
	panel.addLabeledPair("Cuenta:", accountCode, accountName);
	panel.addLabeledField("Saldo:", balanceField);
	panel.addText("  Total:");
	panel.addComponent(totalField);
	panel.addComponent(new JLabel(Icons.saveIcon));


	inventoryWindow.bindKeyListeners(new JComponent[] { accountCode });
	Container content = inventoryWindow.getContentPane();
	content.add(panel, BorderLayout.NORTH);
	content.add(inventoryWindow.lineForm.buildPanel(), BorderLayout.CENTER);
    }
}
