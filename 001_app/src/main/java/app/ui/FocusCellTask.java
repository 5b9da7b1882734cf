/*
 * Runnable that asks the browse panel to focus its current cell when it runs.
 */
package app.ui;

class FocusCellTask implements Runnable
{
	final BrowsePanel owner;

	/* Constructor */

	FocusCellTask(BrowsePanel owner)
	{
		this.owner = owner;
	}

	/* Public methods */

	@Override
	public void run()
	{
		owner.focusCurrentCell();
	}
}
