/*
 * Jumps the grid to its first record on click, then focuses the chosen column's cell in the top
 * row.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GridFirstPageListener implements ActionListener
{
	final GridPanel owner;

	GridFirstPageListener(GridPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.goFirst();
	}
}
