package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Refresh timer: delegates to owner.fitToParent and holds no state.
 */
class RefreshTimerListener implements ActionListener
{
	final BrowsePanel owner;

	/* Constructor */

	RefreshTimerListener(BrowsePanel owner)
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
