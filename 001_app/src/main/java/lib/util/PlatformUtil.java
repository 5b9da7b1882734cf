/*
 * Holds process-wide helpers: platform flags computed once at class load, error reporting, exit
 * and console task dispatch. reportError prints the message, then a #StackTrace# line with the
 * recorded caller class, application name, build tag, operating system and Java runtime, and then
 * the stack trace. recordCaller and setAppName must run before it for those fields to appear. The
 * console helpers unwrap a DelegatingPrintStream to the current thread's target and pass work or
 * queries to a TaskRunner when one is found.
 */
package lib.util;

import java.io.PrintStream;

public class PlatformUtil {

  private static String callerClass;
  private static String appName;
  private static final String buildTag = "r2190";

  public static final boolean isWindows;
  public static final boolean isLinux;
  public static final boolean isMacOs;

  public static final boolean isJava6;

  static {
    // Lowercasing makes the prefix checks case-insensitive, so "Mac OS X" matches "mac os x".
    final String osName = System.getProperty("os.name").toLowerCase();
    isWindows = osName.startsWith("windows");
    isLinux = osName.startsWith("linux");
    isMacOs = osName.startsWith("mac os x");

    final String javaVersion = System.getProperty("java.version");
    // A version such as "1.6.0_45" sets the flag; "1.7.0" does not.
    isJava6 = javaVersion.startsWith("1.6.");

    if (isMacOs) {
      // Enable MacOS specific behaviour
      System.setProperty("apple.awt.brushMetalLook", "true");
      System.setProperty("apple.laf.useScreenMenuBar", "true");
    }
  }

  public static void recordCaller() {
    // Depth 2 skips frame 0 (recordCallerAt) and frame 1 (recordCaller), so it records the class
    // that called recordCaller.
    recordCallerAt(2);
  }

  /**
   * Depth counts stack frames from this method as 0; a depth past the end of the stack throws
   * ArrayIndexOutOfBoundsException.
   */
  public static void recordCallerAt(int depth) {
    if (callerClass == null) {
      // Only the first recorded class name is kept
      callerClass = new Throwable().getStackTrace()[depth].getClassName();
    }
  }

  public static void setAppName(String name) {
    // The first non-null name wins, and passing null leaves the field open for a later call.
    if (appName == null) {
      appName = name;
    }
  }

  public static void reportError(Throwable t) {
    reportError(System.err, t);
  }

  public static void reportError(PrintStream stream, Throwable t) {
    try {
      String message = t.getMessage();
      if (message == null || message.length() == 0) {
        // Use the exception class name as message
        message = t.toString();
      }

      stream.print(message);
      // A line break is printed only after a non-empty message.
      if (message.length() > 0) {
        stream.println();
      }

      // Skipping the tag when the message already contains it keeps a relayed report from being
      // tagged twice.
      if (message.indexOf("#StackTrace#") < 0) {
        // Add self-identification
        stream.print("#StackTrace#");
      }
      if (callerClass != null) {
        stream.print("  " + callerClass);
      }
      if (appName != null) {
        stream.print("  " + appName);
      }
      stream.print("  ");
      stream.print(buildTag);
      stream.print("  ");

      final String osName = System.getProperty("os.name") + " ";
      final String osVer = System.getProperty("os.version");
      stream.print(osName);
      stream.print(osVer);

      stream.print("  ");

      final String jvVendor = System.getProperty("java.vendor") + " ";
      final String jvVer = System.getProperty("java.version");
      stream.print(jvVendor);
      stream.print(jvVer);
      stream.println();

      t.printStackTrace(stream);
      stream.println();
      stream.flush();
    }
    finally {
      // Because this runs in finally, an Error exits the process even if printing failed. For
      // example, OutOfMemoryError exits with code 1, while AssertionError and any Exception return
      // to the caller.
      if (t instanceof Error && !(t instanceof AssertionError)) {
        // Exit on unrecoverable error
        System.exit(1);
      }
    }
  }

  public static void printMessage(String message) {
    printMessage(System.err, message);
  }

  public static void printMessage(PrintStream stream, String message) {
    stream.println(message);
    stream.flush();
  }

  public static void exit() {
    exitWithCode(0);
  }

  public static void exitWithCode(int code) {
    // Flush both streams before exiting
    System.err.flush();
    System.out.flush();
    System.exit(code);
  }
  
  public static void runOnConsole(Runnable task) {
    runOnConsole(System.out, task);
  }
  
  public static void runOnConsole(PrintStream stream, Runnable task) {
    // The flag stays true only when a TaskRunner took the task; in every other case the task runs
    // synchronously on the calling thread.
    boolean console = true;

    if (stream instanceof TaskRunner) {
      ((TaskRunner)stream).execute(task);
    }
    else if (stream instanceof DelegatingPrintStream) {
      // The target is resolved for the calling thread, so a StreamedThread with its own bound
      // stream may reach a different runner, or none.
      final PrintStream target = ((DelegatingPrintStream)stream).resolveTarget();
      if (target instanceof TaskRunner) {
        ((TaskRunner)target).execute(task);
      }
      else {
        console = false;
      }
    }
    else {
      console = false;
    }

    if (!console) {
      // Run in current thread
      task.run();
    }
  }
  
  public static boolean isStdoutWorkerThread() {
    return isWorkerThread(System.out);
  }
  
  /**
   * Returns false unless a TaskRunner can be reached, either directly or through a
   * DelegatingPrintStream; in that case it returns the runner's isActive result.
   */
  public static boolean isWorkerThread(PrintStream stream) {
    boolean worker = false;
    if (stream instanceof TaskRunner) {
      worker = ((TaskRunner)stream).isActive();
    }
    else if (stream instanceof DelegatingPrintStream) {
      final PrintStream target = ((DelegatingPrintStream)stream).resolveTarget();
      if (target instanceof TaskRunner) {
        worker = ((TaskRunner)target).isActive();
      }
    }
    return worker;
  }
  
  public static boolean hasStdoutPendingTask() {
    return hasPendingTask(System.out);
  }
  
  /**
   * Returns the reachable TaskRunner's isClosed result, or false when there is none.
   */
  public static boolean hasPendingTask(PrintStream stream) {
    boolean pending = false;
    if (stream instanceof TaskRunner) {
      pending = ((TaskRunner)stream).isClosed();
    }
    else if (stream instanceof DelegatingPrintStream) {
      final PrintStream target = ((DelegatingPrintStream)stream).resolveTarget();
      if (target instanceof TaskRunner) {
        pending = ((TaskRunner)target).isClosed();
      }
    }
    return pending;
  }

  /**
   * Uses the same message fallback as reportError, but prints nothing and never exits.
   */
  public static String getErrorMessage(Throwable t) {
    String message = t.getMessage();
    if (message == null || message.length() == 0) {
      // Use the exception class name as message
      message = t.toString();
    }
    return message;
  }
}
