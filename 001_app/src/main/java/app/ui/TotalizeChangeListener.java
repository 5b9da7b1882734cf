/*
 * Relabels the totalize check box whenever the ordering selector changes. Index 0, the client
 * ordering, reads "por Cliente", and any other index reads "por Fecha".
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TotalizeChangeListener
        implements ChangeListener
{
    final PendingCollectionsListingDialog owner;

    TotalizeChangeListener(PendingCollectionsListingDialog owner_)
    {
        owner=owner_;
    }

    @Override
    public void stateChanged(ChangeEvent changeEvent)
    {
        if (owner.orderingSelector.getSelectedIndex()==0) {
            owner.totalizeCheckBox.setText("Totalizar por Cliente");
        } else {
            owner.totalizeCheckBox.setText("Totalizar por Fecha");
        }
    }
}
