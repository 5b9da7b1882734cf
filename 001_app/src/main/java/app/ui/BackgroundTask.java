package app.ui;

import java.awt.EventQueue;
import java.io.PrintStream;
import java.sql.SQLException;

import lib.util.MutableValue;
import lib.util.PlatformUtil;

/**
 * Runs perform() and rethrows its failure in the calling thread, whichever thread calls execute.
 * Subclasses put their work in perform(); callers start it with execute().
 */
public abstract class BackgroundTask
{
	private PrintStream output;

	/* Constructor */

	public BackgroundTask(PrintStream output)
	{
		this.output = output;
	}

	public BackgroundTask(BaseFrame frame)
	{
		this(frame.getOutStream());
	}

	public BackgroundTask(FormWindow window)
	{
		this(window.getOutput());
	}

	public BackgroundTask(ReportBase report)
	{
		this(report.getOutStream());
	}

	public BackgroundTask(MessageHandler handler)
	{
		this(handler.getOutput());
	}

	/* Public methods */

	abstract public void perform() throws SQLException;

	public final void execute() throws SQLException
	{
		try
		{
			// Off the event dispatch thread: run inline and let exceptions propagate directly.
			if (!EventQueue.isDispatchThread())
			{
				perform();
				return;
			}

			// Hand the task to the console runner and collect any exception

			MutableValue result = new MutableValue();
			TaskRunner runner = new TaskRunner(this, result);

			PlatformUtil.runOnConsole(output, runner);

			// Repackage unhandled exceptions and rethrow in calling thread

			if (result.getValue() != null)
			{
				Throwable ex = (Throwable) (result.getValue());

				// Caller frames are appended so the trace shows where execute was called.
				mergeStackTrace(ex);
				if (ex instanceof RuntimeException)
					throw (RuntimeException) ex;
				if (ex instanceof SQLException)
					throw (SQLException) ex;
				// Any other throwable, Errors included, becomes an SQLException with the same
				// trace.
				SQLException ex2 = new SQLException(ex.toString());
				ex2.setStackTrace(ex.getStackTrace());
				throw ex2;
			}
		}
		catch (Throwable ex)
		{
			// Rethrows unchanged: SQLExceptions as declared, anything else unchecked.
			throw sneakyThrow(ex);
		}
	}

	private void mergeStackTrace(Throwable ex)
	{
		StackTraceElement[] trace1 = ex.getStackTrace();
		StackTraceElement[] trace2 = new Throwable().getStackTrace();
		// Frame 0 of trace2 is this method and is dropped: 5 + 4 frames give 8.
		StackTraceElement[] newTrace =
			new StackTraceElement[trace1.length + trace2.length - 1];

		System.arraycopy(trace1, 0, newTrace, 0, trace1.length);
		System.arraycopy(trace2, 1, newTrace, trace1.length, trace2.length - 1);
		ex.setStackTrace(newTrace);
	}

	// rethrow checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T
	{
		throw (T) ex;
	}
}
