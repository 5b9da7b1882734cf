/*
 * Recomputes the derived figures of an AccountDetailForm: the yearly debit and credit totals and
 * their balance, the two opening differences and a running balance per period. It then refreshes
 * NIVEL and the movement label.
 */
package app.ui;

import java.math.BigDecimal;

class AccountTotalsUpdater extends BackgroundTask {
    final AccountDetailForm owner;

    AccountTotalsUpdater(AccountDetailForm owner, MessageHandler messageHandler) {
        super(messageHandler);
        this.owner = owner;
    }

    @Override
    public void perform() {
        BigDecimal totalRDEBE = AppConstants.CERO;
        BigDecimal totalRHABER = AppConstants.CERO;
        Row row = owner.getRecord();

        // Totals read DEBE0 to DEBE13 and HABER0 to HABER13 from the record; the balance field
        // gets debit minus credit.
        for (int index = 0; index < 14; index++) {
            totalRDEBE = totalRDEBE.add(row.getDecimal("DEBE" + index));
            totalRHABER = totalRHABER.add(row.getDecimal("HABER" + index));
        }
        owner.totalDebitField.setDecimal(totalRDEBE);
        owner.totalCreditField.setDecimal(totalRHABER);
        owner.balanceTotalField.setDecimal(totalRDEBE.subtract(totalRHABER));

        owner.openDifferenceField.setDecimal(
                owner.openDebitField.getDecimal().subtract(
                        owner.openCreditField.getDecimal()));
        owner.open2DifferenceField.setDecimal(
                owner.open2DebitField.getDecimal().subtract(
                        owner.open2CreditField.getDecimal()));

        // Running balance up to each period, shown on the debit or credit side
        BigDecimal rYEAR = AppConstants.CERO;
        // rYEAR stays zero, serving both as the starting balance and as the zero written to the
        // empty side.
        BigDecimal[] rPERIOD = new BigDecimal[14];
        for (int j = 0; j < 14; j++) {
            rPERIOD[j] = rYEAR;
        }
        // Period i's movement is added to every rPERIOD[m] with m at least i, so rPERIOD[i] ends
        // as the sum of periods 0 to i. With period 0 debit 100 and period 1 credit 150,
        // rPERIOD[0] is 100, shown as debit, and rPERIOD[1] is -50, shown as 50 credit.
        for (int i = 0; i < 14; i++) {
            for (int m = i; m < 14; m++) {
                rPERIOD[m] = rPERIOD[m].add(owner.debitPeriodFields[i].getDecimal())
                        .subtract(owner.creditPeriodFields[i].getDecimal());
            }
            if (rPERIOD[i].signum() < 0) {
                owner.balanceDebitFields[i].setDecimal(rYEAR);
                owner.balanceCreditFields[i].setDecimal(rPERIOD[i].negate());
            } else {
                owner.balanceDebitFields[i].setDecimal(rPERIOD[i]);
                owner.balanceCreditFields[i].setDecimal(rYEAR);
            }
        }
        // Runs last, so that NIVEL and the label follow the current code.
        owner.updateMovementType();
    }
}
