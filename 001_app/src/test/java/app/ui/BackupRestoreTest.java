/*
 * Checks that a database written out with "backup" comes back with the same rows in two ways:
 * restored on purpose under a new name through BackupRestorer.restoreSql, and restored on its own
 * when a name with no folder is first opened and only NAME.bd4 lies beside it. The rows helper
 * reads CLI in key order into one string, so "1 Ana;2 Luis;" means both rows survived with their
 * names.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;

/**
 * "bd4 backup DB FILE", then a restore into another name, and the restore of NAME.bd4
 * on the first open of a database that has no folder.
 */
class BackupRestoreTest {
  /**
   * Source, explicit restore target and implicit restore target; cleanUp removes the folder and
   * the .bd4 file of each.
   */
  static final String[] DBS = {"ENGSTOBK1", "ENGSTOBK2", "ENGSTOBK3"};
  static final File BACKUP = new File("ENGSTOBK.bd4");

  @AfterEach
  void cleanUp() {
    for (String db : DBS) {
      DemoCompany.deleteTree(new File(db));
      new File(db + ".bd4").delete();
    }
    BACKUP.delete();
  }

  @Test
  void backupRestoresTheSameRowsUnderOtherNames() throws Exception {
    // Also run before the test, so leftovers of a run that stopped halfway don't change this one.
    cleanUp();
    DatabaseCreator.createDatabase(DBS[0], false);
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + DBS[0], "DBA", "SQL");
    c.setAutoCommit(false);
    Statement s = c.createStatement();
    s.executeUpdate("CREATE TABLE CLI (CODE INTEGER NOT NULL, NAME CHAR(30), PRIMARY KEY (CODE))");
    // The table is committed before its rows, and the rows before close, as autocommit is off.
    c.commit();
    s.executeUpdate("INSERT INTO CLI (CODE, NAME) VALUES (1, 'Ana')");
    s.executeUpdate("INSERT INTO CLI (CODE, NAME) VALUES (2, 'Luis')");
    c.commit();
    c.close();

    DbCommandLine.main(new String[] {"backup", DBS[0], BACKUP.getPath()});
    BackupRestorer.restoreSql(DBS[1], BACKUP);
    assertEquals("1 Ana;2 Luis;", rows(DBS[1]));

    // No ENGSTOBK3 folder exists, so the connect inside rows() is the first open that finds
    // ENGSTOBK3.bd4.
    Files.copy(BACKUP.toPath(), new File(DBS[2] + ".bd4").toPath());
    assertEquals("1 Ana;2 Luis;", rows(DBS[2]));
  }

  private static String rows(String db) throws Exception {
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + db, "DBA", "SQL");
    ResultSet rs = c.createStatement().executeQuery("SELECT CODE, NAME FROM CLI ORDER BY CODE");
    StringBuilder sb = new StringBuilder();
    while (rs.next()) sb.append(rs.getInt(1)).append(' ').append(rs.getString(2).trim()).append(';');
    c.close();
    return sb.toString();
  }
}
