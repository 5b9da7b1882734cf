/*
 * Reports fatal errors. The static initializer reserves one uniquely named log file in a BD4.log
 * folder under the base directory. installHandler routes uncaught exceptions to logError, which
 * writes the stack trace to that file and prints the error. logError ends the process on any Error
 * that is not an AssertionError.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public final class ErrorReporter {

    private static final Object lock = new Object();
    private static boolean handlerInstalled;

    private static final File logFile;

    static {
        String homedir = DbPaths.getBaseDirectory();
        File dir = new File(homedir).getAbsoluteFile();

        File logdir = new File(dir, "BD4.log");
        // If the folder cannot be made, null makes createTempFile use the system temporary
        // directory.
        if (!logdir.exists() && !logdir.mkdir()) {
            logdir = null;
        }

        File f = null;
        try {
            // Creating the temp file only reserves a unique name; the file is deleted straight
            // away and recreated on the first error.
            f = File.createTempFile("BD4_error_", ".txt", logdir);
        } catch (IOException e) {
            System.out.println(e);
        } finally {
            /* Borramos el fichero, pero luego lo volvemos a crear cuando sea necesario */
            if (f != null) {
                f.delete();
            }
            // Assigned in finally so the final field is always set, left null when creation
            // failed.
            logFile = f;
        }
    }

    public static void installHandler() {
        synchronized (lock) {
            // Guarded by lock so repeated calls install the handler only once.
            if (!handlerInstalled) {
                Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
                handlerInstalled = true;
            }
        }
    }

    public static void logError(Throwable e) {
        try {
            System.gc();
            if (logFile == null) {
                throw new IOException("Log file could not be created");
            }
            // Opening the file truncates it, so it holds only the latest stack trace.
            PrintStream out = new PrintStream(logFile);
            e.printStackTrace(out);
            out.close();
            System.out.println(e);
        } catch (IOException io) {
            System.out.println(io);
            e.printStackTrace();
        } finally {
            // Runs even when logging failed, so exit status 1 follows any Error other than an
            // AssertionError.
            if (e instanceof Error && !(e instanceof AssertionError)) {
                System.exit(1);
            }
        }
    }
}
