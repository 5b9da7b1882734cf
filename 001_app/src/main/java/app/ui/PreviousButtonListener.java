/*
 * Action listener for the previous-page button that only forwards each click to the browse panel's
 * loadPrevPage.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousButtonListener implements ActionListener
{
	final BrowsePanel owner;

	/* Constructor */

	PreviousButtonListener(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void actionPerformed(ActionEvent event)
	{
		owner.loadPrevPage();
	}
}
