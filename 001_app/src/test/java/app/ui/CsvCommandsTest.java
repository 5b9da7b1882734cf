/*
 * Creates an empty bd4 database with one table, ART, then drives DbCommandLine.main with csvu,
 * csvq and csvd in that order, checking the CSV the query writes and the rows that are left. Files
 * are read and written as Cp1252, with ';' between fields and a decimal comma. A second test runs
 * "Cont bd4 new" and then "csvq" as child processes in a temporary folder and needs each to end by
 * itself within 60 seconds with code 0.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;

/**
 * "bd4 csvq" writes the rows of a query, "csvu" inserts and updates rows from a CSV
 * and "csvd" deletes the rows it lists.
 */
class CsvCommandsTest {
  static final String DB = "ENGSTOCSV";
  /**
   * The encoding of every CSV file here, both those written for the commands and the one read
   * back.
   */
  static final Charset CP1252 = Charset.forName("Cp1252");
  final File dir = new File(DB + "_files");

  @AfterEach
  void cleanUp() {
    DemoCompany.deleteTree(new File(DB));
    DemoCompany.deleteTree(dir);
  }

  @Test
  void queryUpdateAndDeleteThroughCsv() throws Exception {
    cleanUp();
    dir.mkdir();
    DatabaseCreator.createDatabase(DB, false);
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
    c.setAutoCommit(false);
    c.createStatement().executeUpdate(
        "CREATE TABLE ART (CODE INTEGER NOT NULL, NAME CHAR(20), PRICE DECIMAL(2), PRIMARY KEY (CODE))");
    c.createStatement().executeUpdate("INSERT INTO ART (CODE, NAME, PRICE) VALUES (1, 'Mesa', 10.50)");
    c.commit();
    c.close();

    File upd = new File(dir, "ART.csv");
    // Line one holds the column types, line two the names. Row 1 already exists and ends up
    // updated to "Mesa grande" at 12,25; row 2 is new and is inserted. The quoted name keeps its
    // inner ';' as text.
    Files.write(upd.toPath(), ("INTEGER;CHAR;DECIMAL\n*CODE;NAME;PRICE\n"
        + "1;Mesa grande;12,25\n2;\"Silla; roble\";3,10\n").getBytes(CP1252));
    DbCommandLine.main(new String[] {"csvu", DB, "DBA", "SQL", upd.getPath()});

    File out = new File(dir, "out.csv");
    DbCommandLine.main(new String[] {"csvq", DB, "DBA", "SQL", out.getPath(),
        "SELECT CODE, NAME, PRICE FROM ART ORDER BY CODE"});
    // Splits on either line ending, so the check holds whether or not the writer uses CR LF.
    String[] lines = new String(Files.readAllBytes(out.toPath()), CP1252).split("\r?\n");
    assertEquals(4, lines.length);
    assertEquals("CODE;NAME;PRICE", lines[1]);
    assertEquals("1;Mesa grande;12,25", lines[2]);
    // The name holding ';' is written back quoted, as it was read.
    assertEquals("2;\"Silla; roble\";3,10", lines[3]);

    File del = new File(dir, "ART.csv");
    // Overwrites the earlier file with a one-column list holding only code 1, so csvd should leave
    // row 2 alone.
    Files.write(del.toPath(), "INTEGER\nCODE\n1\n".getBytes(CP1252));
    DbCommandLine.main(new String[] {"csvd", DB, "DBA", "SQL", del.getPath()});
    c = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
    ResultSet rs = c.createStatement().executeQuery("SELECT CODE FROM ART ORDER BY CODE");
    StringBuilder codes = new StringBuilder();
    while (rs.next()) codes.append(rs.getInt(1)).append(';');
    c.close();
    assertEquals("2;", codes.toString());
  }

  /** As a script calls it: "Cont bd4 csvq" in its own process and folder ends by itself, with 0. */
  @Test
  void csvqEndsByItselfAfterItsOutput() throws Exception {
    // A fresh folder used as the working directory, so the database and the relative q.csv are
    // made there.
    File home = Files.createTempDirectory("bd4csvq").toFile();
    Process p = null;
    try {
      // "new" must create the database first, as the csvq that follows reads it.
      for (String[] args : new String[][] {{"new", DB}, {"csvq", DB, "DBA", "SQL", "q.csv", "SELECT NAME FROM SYS.TABLES"}}) {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home")
            + "/bin/java", "-cp", System.getProperty("java.class.path"), "app.ui.Cont", "bd4"));
        cmd.addAll(java.util.List.of(args));
        // Output goes to a file, so the child never waits on a pipe that nobody reads.
        p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
            .redirectOutput(new File(home, "out.txt")).start();
        // The timeout turns a process that doesn't end into a failure instead of a hung test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), args[0] + " did not end");
        assertEquals(0, p.exitValue());
      }
      assertTrue(new File(home, "q.csv").length() > 0);
    } finally {
      // Kills a child that is still running and waits for it before the folder is deleted.
      if (p != null) p.destroyForcibly().waitFor();
      DemoCompany.deleteTree(home);
    }
  }
}
