/*
 * Queued to the event thread after a PDF export; it stops the progress timer and disposes the
 * frame.
 */
package app.ui;

class StopExportTask implements Runnable {
	
	final PdfExportTask task;
	
	StopExportTask(PdfExportTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.frame.worker.stop();
		task.frame.dispose();
	}
}
