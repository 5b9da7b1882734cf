/*
 * Contract for reporting errors, warnings and background-task results, optionally tied to a parent
 * holder. It also supplies the print streams used for normal and error output.
 */
package app.ui;

import java.io.PrintStream;

public interface MessageHandler
{
    public void showError(String title, Row session, String message);

    public void showErrorWithOption(String title, Row session, String message, String closeOption);

    public void showWarning(String title, Row session, String message);

    public void showResult(BackgroundTask task);

    public void showResultFor(lib.util.Holder parent, BackgroundTask task);

    public PrintStream getOutput();

    public PrintStream getErrorOutput();
}
