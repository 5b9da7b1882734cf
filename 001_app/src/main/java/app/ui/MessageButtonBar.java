/*
 * A button bar that stores the pressed button's index in its dialog and then closes it.
 */
package app.ui;

class MessageButtonBar extends ButtonBar 
{
	final MessageDialog dialog;

	MessageButtonBar(MessageDialog dialog, String... labels) 
	{
		super(labels);
		this.dialog = dialog;
	}

	@Override
	public void onButtonPressed(int index) 
	{
		dialog.selectedIndex = index;
		dialog.closeDialog();
	}
}
