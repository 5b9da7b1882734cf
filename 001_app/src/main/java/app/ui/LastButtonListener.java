/*
 * Action listener for the last-page button that only forwards each click to the browse panel's
 * loadLastPage.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LastButtonListener implements ActionListener
{
	final BrowsePanel owner;

	/* Constructor */

	LastButtonListener(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void actionPerformed(ActionEvent event)
	{
		owner.loadLastPage();
	}
}
