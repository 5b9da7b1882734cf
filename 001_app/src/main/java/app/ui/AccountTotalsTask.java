/*
 * Shows the balance of the loaded ledger account: it sums debit minus credit over the fourteen
 * period pairs DEBE0–13 and HABER0–13 and puts the result in the form's balance field.
 */
package app.ui;

import java.math.BigDecimal;

class AccountTotalsTask extends BackgroundTask {

	final LedgerFrame ledger;
	final AccountQueryForm form;

	AccountTotalsTask(AccountQueryForm form, MessageHandler errorHandler, LedgerFrame ledger) {
		super(errorHandler);
		this.form = form;
		this.ledger = ledger;
	}

	@Override
	public void perform() {
		Row row = form.getRecord();
		BigDecimal balance = BigDecimal.valueOf(0);
		for (int i = 0; i < 14; i++) {
			BigDecimal debit = row.getDecimal("DEBE"+i);
			BigDecimal credit = row.getDecimal("HABER"+i);
			// A pair is skipped when either side is null; e.g. DEBE0=100, HABER0=40 and DEBE1 null
			// give 60.
			if (debit != null && credit != null)
				balance = balance.add(debit.subtract(credit));
		}
		form.balanceField.setDecimal(balance);
	}

}
