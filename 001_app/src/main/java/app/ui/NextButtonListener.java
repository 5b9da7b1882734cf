/*
 * Action listener for the next-page button that only forwards each click to the browse panel's
 * loadNextPage.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextButtonListener implements ActionListener
{
	final BrowsePanel owner;

	/* Constructor */

	NextButtonListener(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void actionPerformed(ActionEvent event)
	{
		owner.loadNextPage();
	}
}
