/*
 * On every resize event it lays the browse panel out again at once with relayout(false) and then
 * restarts the panel's refresh timer.
 */
package app.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class PanelResizeListener extends ComponentAdapter
{
	final BrowsePanel owner;

	/* Constructor */

	PanelResizeListener(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void componentResized(ComponentEvent event)
	{
		owner.relayout(false);
		owner.refreshTimer.restart();
	}
}
