/*
 * Background task that sums debit minus credit over the fourteen DEBE/HABER column pairs of the
 * inventory form's lines model and writes the sum into the form's balance field.
 */
package app.ui;

import java.math.BigDecimal;

class AccountTotalCalculator extends BackgroundTask
{
    final InventoryWindow inventoryWindow;
    final InventoryAccountForm accountForm;

    AccountTotalCalculator(InventoryAccountForm form, MessageHandler context,
			   InventoryWindow window)
    {
	super(context);
	accountForm = form;
	inventoryWindow = window;
    }

    @Override public void perform()
    {
	BigDecimal total = BigDecimal.valueOf(0);
	for (int i = 0; i < 14; i++) {
	    BigDecimal debit = accountForm.linesModel.getDecimal("DEBE" + i);
	    BigDecimal credit = accountForm.linesModel.getDecimal("HABER" + i);
	    // A pair counts only when both its debit and credit values are present.
	    if (debit != null && credit != null) {
		total = total.add(debit.subtract(credit));
	    }
	}
	accountForm.balanceField.setDecimal(total);
    }
}
