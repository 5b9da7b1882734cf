/*
 * Runs one task at a time on a thread its constructor starts, passing tasks through this object's
 * monitor. submit waits for the task slot to be free, then stores the task and the submitter's
 * stack. run takes the task, runs it outside the lock, keeps the first Throwable, then clears the
 * slot and wakes all waiters. awaitTask waits for completion and rethrows a recorded failure with
 * the submitter's frames appended.
 */
package lib.util;

class WorkerThread extends StreamedThread {
  
	private boolean running = true;
	
	/**
	 * Non-null while a task is pending or running; ThreadConfinement reads it to decide whether
	 * the worker is busy.
	 */
	Runnable task;
	 
	private Throwable failure;
	private StackTraceElement[] submitTrace;

	WorkerThread() {
		setPriority(Thread.NORM_PRIORITY);
		start();
	}
	
	synchronized void submit(Runnable task) throws InterruptedException {
		if (task == null) {
			throw new IllegalArgumentException();
		}
		while (running && this.task != null) {
			wait();
		}
		// Save submitter stack trace
		submitTrace = new Throwable().getStackTrace();
		this.task = task;
		notifyAll();
	}
	
	final synchronized void awaitTask(Runnable task, long timeout)
			throws InterruptedException {
		
		if (task == null) {
			throw new IllegalArgumentException();
		}
		final long endTime = (System.currentTimeMillis() + timeout);
		// The remaining wait is recomputed on each pass, so wakeups never extend the total past
		// timeout.
		while (running && task == this.task) {
			// Wait for task to complete
			long wait = endTime - System.currentTimeMillis();
			if (wait <= 0) {
				break;
			}
			wait(wait);
		}
		// A failure is rethrown on timeout or once the slot is empty, but not if another task
		// already holds the slot.
		if (task == this.task || this.task == null) {
			rethrowFailure();
		}
	}
	
	final synchronized void shutdownWorker() {
		running = false;
		notifyAll();
	}
	
	@Override
	public final void run() {
		while (running) {
			try {
				// Wait for task
				synchronized(this) {
					while (running && task == null) {
						wait();
					}
				}
				// Checked again because shutdownWorker may wake the thread with no task.
				if (running && task != null) {
					task.run();
				}
			}
			catch (Throwable e) {
				// Only the first failure is kept until rethrowFailure clears it.
				if (failure == null) {
					failure = e;
				}
			}
			finally {
				// Signal end of processing
				synchronized(this) {
					task = null;
					notifyAll();
				}
			}
		}
	}

	private void rethrowFailure() throws InterruptedException {
		if (failure == null) {
			return;
		}
		final StackTraceElement[] trace = failure.getStackTrace();
		// The worker's frames come first, followed by the submitter's, so the trace shows both the
		// failure and where the task came from.
		final StackTraceElement[] fullTrace 
				= new StackTraceElement[trace.length + submitTrace.length];
		
		System.arraycopy(trace, 0, fullTrace, 0, trace.length);
		System.arraycopy(submitTrace, 0, fullTrace, trace.length,
				submitTrace.length);
		
		failure.setStackTrace(fullTrace);
		try {
			// Rethrow failure in calling thread
			if (failure instanceof InterruptedException) {
				throw (InterruptedException)failure;
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException)failure;
			}
			if (failure instanceof Error) {
				throw (Error)failure;
			}
			// Declared exception, wrap it in RuntimeException
			final RuntimeException ex = new RuntimeException(failure);
			ex.setStackTrace(failure.getStackTrace());
			throw ex;
		}
		finally {
			failure = null;
		}
	}
}
