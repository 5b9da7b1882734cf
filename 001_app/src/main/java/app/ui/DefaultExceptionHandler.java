/*
 * Sends every uncaught throwable, from any thread, to ErrorReporter.logError.
 */
package app.ui;

final class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(final Thread t, final Throwable ex) {
        ErrorReporter.logError(ex);
    }
}
