package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ManagementTypeListener implements ChangeListener
{
	final PendingCollectionsDialog dialog;

	ManagementTypeListener(PendingCollectionsDialog dialog)
	{
		this.dialog=dialog;
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		// The code stays enabled only for a non-first entry that has a value. Otherwise code and
		// name are cleared, so no code from an earlier type stays in the selection.
		if(dialog.managementTypeCombo.getSelectedIndex()!=0 &&
			dialog.managementTypeCombo.get()!=null)
			dialog.managementCodeField.setEnabled(true);
		else
		{
			dialog.managementCodeField.set(null);
			dialog.managementNameField.set(null);
			dialog.managementCodeField.setEnabled(false);
		}
	}
}
