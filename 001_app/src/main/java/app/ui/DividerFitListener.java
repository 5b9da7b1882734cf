/*
 * Runs the grid's adjustDivider when its one-shot 333 ms resize timer fires, once resizing has
 * paused.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DividerFitListener implements ActionListener
{
	final GridPanel owner;

	DividerFitListener(GridPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.adjustDivider();
	}
}
