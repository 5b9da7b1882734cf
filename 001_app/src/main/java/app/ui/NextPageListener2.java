package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Next button: moves forward one page, keeping one row of overlap.
 */
class NextPageListener2 implements ActionListener
{
	final GridPanel owner;

	NextPageListener2(GridPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.goNextPage();
	}
}
