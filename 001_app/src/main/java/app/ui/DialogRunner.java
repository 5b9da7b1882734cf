/*
 * Keeps the arguments of one Dialogs.showMessage call, so that the call can be made later by
 * anything that runs a Runnable.
 */
package app.ui;

import java.awt.Component;

final class DialogRunner implements Runnable 
{
	final Component parent;
	final String title;
	final String message;
	final String detail;
	final MessageType type;

	DialogRunner(Component parent, String title, 
			     String message, String detail, MessageType type) 
	{
		this.parent = parent;
		this.title = title;
		this.message = message;
		this.detail = detail;
		this.type = type;
	}

	@Override
	public void run() 
	{
		Dialogs.showMessage(parent, title, message, detail, type);
	}
}
