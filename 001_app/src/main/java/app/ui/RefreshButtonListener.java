package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Refresh button: delegates to owner.fitToParent and holds no state.
 */
class RefreshButtonListener implements ActionListener
{
	final BrowsePanel owner;

	/* Constructor */

	RefreshButtonListener(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void actionPerformed(ActionEvent event)
	{
		owner.fitToParent();
	}
}
