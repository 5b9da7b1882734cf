/*
 * Routes writes made through System.out or System.err to the streams bound to the calling
 * StreamedThread. Other threads, and a thread with no stream bound, fall back to the stream given
 * at construction. The target is resolved again on every write and flush.
 */
package lib.util;

import java.io.PrintStream;

/**
 * PrintStream that delegates to thread bound PrintStream instance.
 * 
 * @see StreamedThread
 */
public class DelegatingPrintStream extends PrintStream {
	
	private PrintStream target;

	public DelegatingPrintStream(PrintStream target) {
		super(target);
		this.target = target;
	}

	public PrintStream resolveTarget() {
		final Thread thread = Thread.currentThread();
		PrintStream out = target;
		if (thread instanceof StreamedThread) {
			// Matching is by identity, so a StreamedThread caller works only if this instance is
			// installed as System.out or System.err; any other instance throws.
			if (this == System.out) {
				out = ((StreamedThread)thread).getOutStream();
			}
			else if (this == System.err) {
				out = ((StreamedThread)thread).getErrStream();
			}
			else {
				throw new AssertionError();
			}
			// Default to base target
			if (out == null || out == this) {
				out = target;
			}
		}
		return out;
	}
	
	public synchronized void write(int b) {
		resolveTarget().write(b);
	}

	public synchronized void write(byte buf[], int off, int len) {
		resolveTarget().write(buf, off, len);
	}
	
	public synchronized void flush() {
		resolveTarget().flush();
	}
}
