/*
 * Runnable used by BackgroundTask.execute: it runs the task's perform and stores any thrown
 * Throwable in result, and execute then rethrows it.
 */
package app.ui;

import lib.util.MutableValue;

class TaskRunner implements Runnable
{
	final MutableValue result;
	final BackgroundTask task;

	/* Constructor */

	TaskRunner(BackgroundTask task, MutableValue result)
	{
		this.task = task;
		this.result = result;
	}

	/* Public methods */

	@Override
	public void run()
	{
		try
		{
			task.perform();
		}
		catch (Throwable ex)
		{
			result.setValue(ex);
		}
	}
}
