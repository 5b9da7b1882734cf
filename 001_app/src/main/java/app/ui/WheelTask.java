/*
 * Runnable queued by WheelListener that scrolls the browse panel by the event's wheel rotation; a
 * negative rotation means the wheel moved away from the user.
 */
package app.ui;

import java.awt.event.MouseWheelEvent;

class WheelTask implements Runnable
{
	final MouseWheelEvent event;
	final WheelListener listener;

	/* Constructor */

	WheelTask(WheelListener listener, MouseWheelEvent event)
	{
		this.listener = listener;
		this.event = event;
	}

	/* Public methods */

	@Override
	public void run()
	{
		listener.owner.scrollBy(event.getWheelRotation());
	}
}
