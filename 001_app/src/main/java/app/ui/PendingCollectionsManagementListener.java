/*
 * Keeps the management code field usable only while a management type other than the first,
 * "Caja", is selected. Choosing Caja, or nothing, clears the code and name and disables the code
 * field, so no stale management filter is left bound.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PendingCollectionsManagementListener
        implements ChangeListener
{
    final PendingCollectionsListingDialog owner;

    PendingCollectionsManagementListener(PendingCollectionsListingDialog owner_)
    {
        owner=owner_;
    }

    @Override
    public void stateChanged(ChangeEvent changeEvent)
    {
        if ((0 == owner.managementTypeSelector.getSelectedIndex())||
                (null == owner.managementTypeSelector.get())) {
            owner.managementCodeField.set(null);
            owner.managementNameField.set(null);
            owner.managementCodeField.setEnabled(false);
        } else {
            owner.managementCodeField.setEnabled(true);
        }
    }
}
