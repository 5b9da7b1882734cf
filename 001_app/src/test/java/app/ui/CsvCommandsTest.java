package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;

/**
 * J11-J13: "bd4 csvq" writes the rows of a query, "csvu" inserts and updates rows from a CSV
 * and "csvd" deletes the rows it lists.
 */
class CsvCommandsTest {
  static final String DB = "ENGSTOCSV";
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
    Files.write(upd.toPath(), ("INTEGER;CHAR;DECIMAL\n*CODE;NAME;PRICE\n"
        + "1;Mesa grande;12,25\n2;\"Silla; roble\";3,10\n").getBytes(CP1252));
    DbCommandLine.main(new String[] {"csvu", DB, "DBA", "SQL", upd.getPath()});

    File out = new File(dir, "out.csv");
    DbCommandLine.main(new String[] {"csvq", DB, "DBA", "SQL", out.getPath(),
        "SELECT CODE, NAME, PRICE FROM ART ORDER BY CODE"});
    String[] lines = new String(Files.readAllBytes(out.toPath()), CP1252).split("\r?\n");
    assertEquals(4, lines.length);
    assertEquals("CODE;NAME;PRICE", lines[1]);
    assertEquals("1;Mesa grande;12,25", lines[2]);
    assertEquals("2;\"Silla; roble\";3,10", lines[3]);

    File del = new File(dir, "ART.csv");
    Files.write(del.toPath(), "INTEGER\nCODE\n1\n".getBytes(CP1252));
    DbCommandLine.main(new String[] {"csvd", DB, "DBA", "SQL", del.getPath()});
    c = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
    ResultSet rs = c.createStatement().executeQuery("SELECT CODE FROM ART ORDER BY CODE");
    StringBuilder codes = new StringBuilder();
    while (rs.next()) codes.append(rs.getInt(1)).append(';');
    c.close();
    assertEquals("2;", codes.toString());
  }
}
