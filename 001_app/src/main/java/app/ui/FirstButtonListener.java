/*
 * Action listener for the first-page button that only forwards each click to the browse panel's
 * loadFirstPage.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstButtonListener implements ActionListener
{
	final BrowsePanel owner;

	/* Constructor */

	FirstButtonListener(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void actionPerformed(ActionEvent event)
	{
		owner.loadFirstPage();
	}
}
