/*
 * Advances the grid one page on click; the offset grows by visible rows minus one, so one row
 * overlaps.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GridNextPageListener implements ActionListener
{
	final GridPanel owner;

	GridNextPageListener(GridPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.goNextPage();
	}
}
