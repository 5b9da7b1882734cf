package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;

/**
 * Commit, rollback, savepoints and recovery after the process dies mid-transaction. Each
 * step runs in its own JVM, so every open is a restart of the engine.
 */
class WriteAheadLogTest {
  static final String DB = "ENGSTOWAL";

  @AfterEach
  void cleanUp() {
    DemoCompany.deleteTree(new File(DB));
  }

  @Test
  void committedRowsSurviveRollbacksAndACrash() throws Exception {
    DemoCompany.deleteTree(new File(DB));
    DatabaseCreator.createDatabase(DB, false);
    // Commits 1,2,3; rolls back 4; commits 5 but rolls 6 back to a savepoint; then dies with 100
    // uncommitted rows written.
    assertEquals("", runStep("write"));
    assertEquals("1,2,3,5", runStep("read"));
    // After a clean close the next process sees the new row.
    assertEquals("1,2,3,5,7", runStep("read"));
    assertEquals(false, new File(DB, "WAL.dat").exists());
    // Dying after a CREATE TABLE, which is not logged, goes back to the last checkpoint.
    assertEquals("", runStep("ddl"));
    assertEquals("1,2,3,5,7", runStep("read"));
  }

  private static String runStep(String step) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The launcher may load the tests through its own class loader, so the folders of the test
    // and main classes are added to the class path.
    String cp = System.getProperty("java.class.path") + File.pathSeparator
        + new File(Step.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        + File.pathSeparator
        + new File(DatabaseCreator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Process p = new ProcessBuilder(java, "-ea", "-cp", cp, Step.class.getName(), step)
        .redirectErrorStream(true).start();
    String result = "";
    try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String line; (line = in.readLine()) != null;) {
        if (line.startsWith("ROWS:")) result = line.substring(5);
        else System.out.println("  [" + step + "] " + line);
      }
    }
    p.waitFor();
    return result;
  }

  /** The program of one step. */
  public static final class Step {
    public static void main(String[] args) {
      try {
        run(args[0]);
      } catch (Throwable t) {
        t.printStackTrace(System.out);
      }
      Runtime.getRuntime().halt(1);
    }

    private static void run(String step) throws Exception {
      Connection c = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
      c.setAutoCommit(false);
      Statement s = c.createStatement();
      if (step.equals("write")) {
        s.executeUpdate("CREATE TABLE T (ID INTEGER NOT NULL, NAME CHAR(40), PRIMARY KEY (ID))");
        c.commit();
        PreparedStatement ins = c.prepareStatement("INSERT INTO T (ID, NAME) VALUES (?, ?)");
        for (int id = 1; id <= 3; id++) insert(ins, id);
        c.commit();
        insert(ins, 4);
        c.rollback();
        insert(ins, 5);
        Savepoint sp = c.setSavepoint("S1");
        insert(ins, 6);
        c.rollback(sp);
        c.commit();
        // Enough rows to push pages out of the cache, then the process dies before commit.
        for (int id = 100; id < 400; id++) insert(ins, id);
        Runtime.getRuntime().halt(0);
      }
      if (step.equals("ddl")) {
        s.executeUpdate("CREATE TABLE U (ID INTEGER NOT NULL, PRIMARY KEY (ID))");
        c.commit();
        Runtime.getRuntime().halt(0);
      }
      StringBuilder rows = new StringBuilder();
      ResultSet rs = s.executeQuery("SELECT ID FROM T ORDER BY ID");
      while (rs.next()) rows.append(rows.length() == 0 ? "" : ",").append(rs.getInt(1));
      System.out.println("ROWS:" + rows);
      if (rows.indexOf("7") < 0) {
        insert(c.prepareStatement("INSERT INTO T (ID, NAME) VALUES (?, ?)"), 7);
        c.commit();
      }
      c.close();
      System.exit(0);
    }

    private static void insert(PreparedStatement ins, int id) throws Exception {
      ins.setInt(1, id);
      ins.setString(2, "Fila " + id);
      ins.executeUpdate();
    }
  }

}
