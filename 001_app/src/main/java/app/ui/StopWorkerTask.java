/*
 * Queued to the event thread after printing; it stops the progress timer and disposes the frame.
 */
package app.ui;

class StopWorkerTask implements Runnable {
	
	final PrintTask task;
	
	StopWorkerTask(PrintTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.frame.worker.stop();
		task.frame.dispose();
	}
}
