/*
 * Moves the grid to its last page on click; updateRows clamps goLast's oversized offset to the
 * final full page.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GridLastPageListener implements ActionListener
{
	final GridPanel owner;

	GridLastPageListener(GridPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.goLast();
	}
}
