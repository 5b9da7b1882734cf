/*
 * Moves the grid back one page on click; updateRows clamps a negative offset to zero.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrevPageListener implements ActionListener
{
	final GridPanel owner;

	PrevPageListener(GridPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.goPrevPage();
	}
}
