/*
 * Mouse wheel listener that does not scroll inside the handler; for each event it queues a
 * WheelTask on the event dispatch thread.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class WheelListener implements MouseWheelListener
{
	final BrowsePanel owner;

	/* Constructor */

	WheelListener(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void mouseWheelMoved(MouseWheelEvent event)
	{
		EventQueue.invokeLater(new WheelTask(WheelListener.this, event));
	}
}
