/*
 * Keeps the management fields in step with the type. Cash clears and disables the code and clears
 * the name. A bank enables the code and clears the counterpart. In both cases the entry fields are
 * then refreshed, and SQL failures are logged.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CollectionDialogManagementTypeListener implements ChangeListener
{
	final CollectionDialog dialog;

	CollectionDialogManagementTypeListener(CollectionDialog program)
	{
		dialog = program;
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		if (dialog.managementType.get() == null)
		{
			dialog.managementCode.set(null);
			dialog.managementName.set(null);
			dialog.managementCode.setEnabled(false);
		}
		else
		{
			dialog.managementCode.setEnabled(true);
			dialog.counterpart.set(null);
		}

		try
		{
			dialog.updateEntryFields();
		}
		catch (SQLException error)
		{
			dialog.logError(error);
		}
	}
}
