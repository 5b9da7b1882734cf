package lib.util;

import java.io.PrintStream;

/**
 * Associates stdout and stderr output streams with a thread instance.
 */
public class StreamedThread extends Thread {
	
	private PrintStream outStream;
	private PrintStream errStream;
	
	/**
	 * Takes the standard streams as they are at construction; a later reassignment of System.out
	 * does not reach this thread.
	 */
	public StreamedThread() {
		// Default to the current standard streams
		outStream = System.out;
		errStream = System.err;
	}

	/**
	 * Leaves both streams null, so DelegatingPrintStream falls back to its base target.
	 */
	public StreamedThread(Runnable target) {
		super(target);
	}
	
	public PrintStream getOutStream() {
		return outStream;
	}
	
	public PrintStream getErrStream() {
		return errStream;
	}
	
	public void setOutStream(PrintStream stdout) {
		this.outStream = stdout;
	}
	
	public void setErrStream(PrintStream stderr) {
		this.errStream = stderr;
	}
}
