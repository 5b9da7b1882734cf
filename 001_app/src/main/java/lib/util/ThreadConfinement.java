/*
 * Owns one WorkerThread, started at construction, which runs tasks with its own stdout and stderr
 * bindings. runOnWorker checks isBusy up to four times, 125 ms apart (about half a second), then
 * throws ConcurrentModificationException if a task is still pending.
 */
package lib.util;

import java.io.PrintStream;
import java.util.ConcurrentModificationException;

/**
 * Runs tasks on a dedicated worker thread.
 */
public class ThreadConfinement {
	
	private WorkerThread worker;
	
	public ThreadConfinement() {
		worker = new WorkerThread();
	}
	
	public final void runOnWorker(Runnable task) throws InterruptedException {
		
		// Wait for previous req to complete
		for (int i = 0; isBusy() && i < 4; i++) {
			Thread.sleep(125);
		}
		if (isBusy()) {
			throw new ConcurrentModificationException();
		}
		worker.submit(task);
	}
	
	/**
	 * Waits up to timeout ms for the given task to leave the worker and rethrows any failure the
	 * worker recorded; it does not submit the task.
	 */
	public final void runOnWorkerWithTimeout(Runnable task, long timeout)
			throws InterruptedException {
		worker.awaitTask(task, timeout);
	}
	
	public final boolean isOnWorkerThread() {
		return (worker == Thread.currentThread());
	}
	
	public final boolean isBusy() {
		return (worker.task != null);
	}
	
	public void setStdout(PrintStream stdout) {
		worker.setOutStream(stdout);
	}
	
	public void setStderr(PrintStream stderr) {
		worker.setErrStream(stderr);
	}
	
	public final void shutdown() {
		if (worker != null) {
			worker.shutdownWorker();
			worker = null;
		}
		// else already destroyed
	}
	
	@Override
	protected final void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}
}
