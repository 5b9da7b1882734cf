/*
 * On each timer tick, shows the remaining count in the dialog title, then closes the dialog with
 * the timeout option.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CountdownTick implements ActionListener 
{
	final MessageDialog dialog;

	CountdownTick(MessageDialog dialog) 
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		dialog.setTitle(dialog.title + "..." + dialog.countdown);
		dialog.countdown--;

		// A countdown of 3 shows 3, 2, 1 and 0, and closes on the fourth tick.
		if (dialog.countdown < 0) {
			dialog.selectedIndex = dialog.timeoutIndex;
			dialog.closeDialog();
		}
	}
}
