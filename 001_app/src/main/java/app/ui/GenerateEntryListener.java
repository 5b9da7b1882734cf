/*
 * Refreshes the collection dialog's entry fields whenever the generate entry checkbox changes. Any
 * SQL failure is logged instead of escaping the event.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GenerateEntryListener implements ChangeListener
{
	final CollectionDialog dialog;

	GenerateEntryListener(CollectionDialog program)
	{
		dialog = program;
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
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
