/*
 * Puts the current balance in debitTotal, the sum of DEBE minus HABER over fourteen period pairs,
 * skipping any pair with a null side. It puts the review balance, RDEBE minus RHABER, in
 * creditTotal.
 */
package app.ui;

import java.math.BigDecimal;

class ReviewTotalsTask extends BackgroundTask {

	final ReviewFrame frame;
	final ReviewAccountForm form;

	ReviewTotalsTask(ReviewAccountForm form, MessageHandler errorHandler, ReviewFrame frame) {
		super(errorHandler);
		this.form = form;
		this.frame = frame;
	}

	@Override
	public void perform() {
		Row row = form.getRecord();
		BigDecimal balance = AppConstants.CERO;
		for (int i = 0; i < 14; i++) {
			BigDecimal debit = row.getDecimal("DEBE"+i);
			BigDecimal credit = row.getDecimal("HABER"+i);
			if (debit != null && credit != null)
				balance = balance.add(debit.subtract(credit));
		}
		form.debitTotal.setDecimal(balance);
		BigDecimal reviewBalance = AppConstants.CERO;
		BigDecimal reviewDebit = row.getDecimal("RDEBE"),
			reviewCredit = row.getDecimal("RHABER");
		// When either review total is null the review balance stays zero; e.g. RDEBE 500 and
		// RHABER 200 give 300.
		if (reviewDebit != null && reviewCredit != null)
			reviewBalance = reviewDebit.subtract(reviewCredit);
		form.creditTotal.setDecimal(reviewBalance);
	}
}
