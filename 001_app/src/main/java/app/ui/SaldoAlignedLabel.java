/*
 * A label that reports the sizes of the first running-balance debit field, so the Saldo header in
 * the summary tab matches the width of the balance columns.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.JLabel;

class SaldoAlignedLabel extends JLabel {
    final AccountDetailForm owner;

    SaldoAlignedLabel(AccountDetailForm owner, String paramString, int paramInt) {
        super(paramString, paramInt);
        this.owner = owner;
    }

    @Override
    public Dimension getMinimumSize() {
        return owner.balanceDebitFields[0].getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize() {
        return owner.balanceDebitFields[0].getPreferredSize();
    }
}
