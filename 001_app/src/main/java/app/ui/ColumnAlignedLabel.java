/*
 * A label that reports the minimum and preferred size of the form's first period date field, so a
 * header using it keeps the width of that column.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.JLabel;

class ColumnAlignedLabel extends JLabel {
    final AccountDetailForm owner;

    ColumnAlignedLabel(AccountDetailForm owner, String paramString, int paramInt) {
        super(paramString, paramInt);
        this.owner = owner;
    }

    @Override
    public Dimension getMinimumSize() {
        return owner.periodLabels[0].getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize() {
        return owner.periodLabels[0].getPreferredSize();
    }
}
