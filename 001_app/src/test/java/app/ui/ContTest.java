/*
 * Starts app.ui.Cont in a separate headless JVM, because its help options end the process, and
 * checks the exit code and the output that comes back together. runCont returns a two-item array:
 * the exit code as text, then everything the child wrote to stdout and stderr. The tests cover the
 * general help, the help of the bd4 command line, and a command that fails.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The launcher's own start code, run as "java app.ui.Cont ..." in a headless JVM,
 * since the help options end the process.
 */
class ContTest {

  /** Runs app.ui.Cont with the arguments; returns the exit code followed by the output. */
  static String[] runCont(String... args) throws Exception {
    List<String> command = new ArrayList<String>();
    // Uses the same Java installation that runs the tests.
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-Djava.awt.headless=true");
    command.add("-cp");
    // Under Surefire that property holds the test classpath; otherwise the JVM's own classpath is
    // used.
    command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
    command.add("app.ui.Cont");
    command.addAll(Arrays.asList(args));
    // Errors are merged into the output, so they show up in the assertion messages.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = process.getInputStream();
    // All output is read before waitFor, so a child that fills its pipe can't stall while nobody
    // reads it.
    in.transferTo(out);
    return new String[] { String.valueOf(process.waitFor()), out.toString("UTF-8") };
  }

  @Test
  void helpListsEachCommandOnceUnderItsFirstOption() throws Exception {
    String[] result = runCont("-?");
    // The output is the failure message, so a wrong code shows what the launcher printed.
    assertEquals("0", result[0], result[1]);
    String out = result[1];
    assertTrue(out.startsWith("PARAMETROS:"), out);
    assertTrue(out.contains("prog : Contabilidad"), out);
    // "cont" names the same command as "prog", so it is not listed again.
    assertTrue(!out.contains("cont : "), out);
    assertTrue(out.contains("admin : Administración"), out);
    assertTrue(out.contains("bd4 : Servidor"), out);
  }

  @Test
  void bd4HelpIsTheDatabaseCommandLineHelp() throws Exception {
    String[] result = runCont("bd4", "-?");
    assertEquals("0", result[0], result[1]);
    assertTrue(result[1].contains("csvq     : Consulta hacia archivo csv"), result[1]);
    assertTrue(result[1].contains("new      : Crear base de datos"), result[1]);
  }

  @Test
  void aCommandThatFailsEndsWithANonZeroCode() throws Exception {
    File out = File.createTempFile("csvq", ".csv");
    try {
      // The test never creates a database named NOEXISTE, so the query can't run and the process
      // must end with 1.
      String[] result = runCont("bd4", "csvq", "NOEXISTE", "DBA", "SQL", out.getPath(), "SELECT NAME FROM SYS.TABLES");
      assertEquals("1", result[0], result[1]);
    } finally {
      // Deleted whether or not the command wrote to it.
      out.delete();
    }
  }
}
