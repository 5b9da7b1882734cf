/*
 * On each resize, refits the visible rows at once, then restarts the timer so adjustDivider runs
 * only after resizing stops.
 */
package app.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class GridResizeListener extends ComponentAdapter
{
	final GridPanel owner;

	GridResizeListener(GridPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		owner.fitRows();

		owner.resizeTimer.restart();
	}
}
