/*
 * Runs Dialogs.showOptions and stores the chosen option's label in results[0]. The one-element
 * array takes the place of a return value, which run cannot give.
 */
package app.ui;

import java.awt.Component;

final class DialogTask implements Runnable 
{
	final String[] results;
	final Component parent;
	final String title;
	final String message;
	final String[] options;
	final MessageType type;

	DialogTask(String[] results, Component parent, 
			   String title, String message, 
			   String[] options, MessageType type) 
	{
		this.results = results;
		this.parent = parent;
		this.title = title;
		this.message = message;
		this.options = options;
		this.type = type;
	}

	@Override
	public void run() 
	{
		// showOptions answers the index of the option chosen.
		results[0] = options[Dialogs.showOptions(parent, title, message, options, type)];
	}
}
