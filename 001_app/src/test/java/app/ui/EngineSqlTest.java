/*
 * Runs SQL end to end against a database created fresh for the class and removed afterwards, any
 * copy left from an earlier run being deleted first. One static connection and statement, opened
 * in createDatabase and closed in dropDatabase, serve most tests. Each test makes its own tables,
 * with a suffix such as CLI1/FAC1 or names like NCH8, so tests share no rows whatever their order.
 * rows flattens a result into text so a whole result is checked with one assertEquals. Other tests
 * cover engine error messages, users and grants, procedures, a second session's locks and the pipe
 * reader.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;
import db.jdbc.XDriver;

import lib.util.XArray;

/**
 * A database made by DatabaseCreator, then SQL through ConnectionFactory on the
 * in-process server. The database folder goes where DbPaths puts it (the working directory when
 * not run from a jar) and is removed afterwards.
 */
class EngineSqlTest {
  static final String DB = "ENGCATSQL";
  /**
   * Opened once and kept until dropDatabase; aRowWrittenUnderASharedTableLockLeavesItShared also
   * uses s from another thread as a second session.
   */
  static Connection c;
  static Statement s;

  @BeforeAll
  static void createDatabase() throws Exception {
    // Deleting first matters because createDatabase refuses a name that already exists, as
    // aSecondDatabaseOfTheSameNameIsRefused shows.
    DemoCompany.deleteTree(new File(DB));
    DatabaseCreator.createDatabase(DB, false);
    // PAGES.dat in the folder shows the database was written to disk before anything connects to
    // it.
    assertTrue(new File(DB, "PAGES.dat").isFile());
    c = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
    s = c.createStatement();
  }

  /** Customers CLIx and their invoices FACx, with a foreign key and an index, for test x. */
  static void createTables(String x) throws SQLException {
    // CODIGO is the primary key that FAC's CLIENTE refers to.
    s.executeUpdate("CREATE TABLE CLI" + x + " (CODIGO INTEGER NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
    // INDEX (CLIENTE, NUM) is what lets FAC be filtered on CLIENTE and ordered by CLIENTE, NUM; ON
    // DELETE CASCADE removes a customer's invoices with the customer.
    s.executeUpdate("CREATE TABLE FAC" + x + " (NUM INTEGER NOT NULL, CLIENTE INTEGER, PRIMARY KEY (NUM),"
        + " INDEX (CLIENTE, NUM), FOREIGN KEY (CLIENTE) REFERENCES CLI" + x + " ON DELETE CASCADE)");
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    // The connection is closed before its database folder is deleted.
    c.close();
    DemoCompany.deleteTree(new File(DB));
  }


  /**
   * Columns are joined by one space and each row ends in ';', so two rows of two columns give "10
   * Ana;12 Ana;". A null value is appended as "null" by StringBuilder.append(Object), and an empty
   * result gives "".
   */
  static String rows(String sql) throws SQLException {
    ResultSet rs = s.executeQuery(sql);
    StringBuilder sb = new StringBuilder();
    while (rs.next()) {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        sb.append(i > 1 ? " " : "").append(rs.getObject(i));
      sb.append(';');
    }
    return sb.toString();
  }

  static void insert(String x, int cli, String name, int... invoices) throws SQLException {
    // The name is placed inside quotes in the SQL text, so callers pass names without a quote.
    s.executeUpdate("INSERT INTO CLI" + x + " (CODIGO, NOMBRE) VALUES (" + cli + ", '" + name + "')");
    // Each invoice number becomes a FAC row pointing at cli; with no invoices only the customer is
    // inserted.
    for (int num : invoices)
      s.executeUpdate("INSERT INTO FAC" + x + " (NUM, CLIENTE) VALUES (" + num + ", " + cli + ")");
  }

  @Test
  void aSecondDatabaseOfTheSameNameIsRefused() {
    // DB already exists from createDatabase, so creating it again must throw.
    DbException e = assertThrows(DbException.class, () -> DatabaseCreator.createDatabase(DB, false));
    assertTrue(e.getMessage().startsWith("Ya existe la Base de Datos"), e.getMessage());
  }

  @Test
  void selectsFilteredOrderedThroughAnIndexAndOuterJoined() throws Exception {
    createTables("1");
    insert("1", 1, "Ana", 10, 12);
    insert("1", 2, "Luis", 11);
    // Invoice 13 has a null CLIENTE, which the foreign key accepts; it drives the null cases
    // below.
    s.executeUpdate("INSERT INTO FAC1 (NUM) VALUES (13)");
    assertEquals("10;12;", rows("SELECT NUM FROM FAC1 WHERE CLIENTE = 1"));
    // Descending on CLIENTE then NUM: customer 2 gives 11, customer 1 gives 12 then 10, and the
    // null CLIENTE of 13 comes last.
    assertEquals("11;12;10;13;", rows("SELECT NUM FROM FAC1 ORDER BY CLIENTE DESC, NUM DESC"));
    // *= is the outer join: every invoice appears, and 13, with no customer, gets null for NOMBRE.
    assertEquals("10 Ana;12 Ana;11 Luis;13 null;",
        rows("SELECT F.NUM, C.NOMBRE FROM FAC1 F, CLI1 C WHERE F.CLIENTE *= C.CODIGO"));
    assertEquals("Luis;", rows("SELECT NOMBRE FROM CLI1 WHERE NOMBRE LIKE 'L%'"));
    assertEquals("13;", rows("SELECT NUM FROM FAC1 WHERE CLIENTE IS NULL"));
    assertEquals("10;12;11;", rows("SELECT NUM FROM FAC1 WHERE CLIENTE IS NOT NULL"));
    // NOMBRE has no index, and the engine refuses to order without one.
    SQLException e = assertThrows(SQLException.class, () -> rows("SELECT NOMBRE FROM CLI1 ORDER BY NOMBRE"));
    assertTrue(e.getMessage().contains("No puedo ordenar sin índice"), e.getMessage());
  }

  @Test
  void updateCascadeAndDeleteCascadeReachTheReferencingRows() throws Exception {
    createTables("2");
    insert("2", 20, "Eva", 30, 31);
    // The count of 3 is customer 20 plus its two invoices, whose CLIENTE follows the new code 21.
    assertEquals(3, s.executeUpdate("UPDATE CASCADE CLI2 SET CODIGO = 21 WHERE CODIGO = 20"));
    assertEquals("30 21;31 21;", rows("SELECT NUM, CLIENTE FROM FAC2"));
    // Again 3: customer 21 and, through ON DELETE CASCADE, invoices 30 and 31.
    assertEquals(3, s.executeUpdate("DELETE FROM CLI2 WHERE CODIGO = 21"));
    assertEquals("", rows("SELECT NUM FROM FAC2"));
    // Customer 21 is gone, so an invoice pointing at it breaks the foreign key.
    SQLException e = assertThrows(SQLException.class,
        () -> s.executeUpdate("INSERT INTO FAC2 (NUM, CLIENTE) VALUES (32, 21)"));
    assertTrue(e.getMessage().contains("registro referenciado"), e.getMessage());
  }

  @Test
  void aCreatedUserWithAGrantLogsInAndAnUnknownOneIsRefused() throws Exception {
    createTables("3");
    s.executeUpdate("CREATE USER PEPE, 'CLAVE'");
    s.executeUpdate("GRANT SELECT ON CLI3 TO PEPE");
    // Login PEPE, S for the SELECT grant, creator DBA, table CLI3.
    assertEquals("PEPE S DBA CLI3;", rows("SELECT * FROM SYS.TABGRANTS ORDER BY LOGIN,TYPE"));
    // Only that the connection opens is checked; it is closed at once.
    ConnectionFactory.connect("jdbc:bd4://" + DB, "PEPE", "CLAVE").close();
    // In process the engine checks the user; passwords are checked on remote connections.
    SQLException e = assertThrows(SQLException.class,
        () -> ConnectionFactory.connect("jdbc:bd4://" + DB, "NADIE", "CLAVE"));
    assertTrue(e.getMessage().startsWith("Acceso Denegado"), e.getMessage());
  }

  /** A DBA.key that is there but cannot be read (here empty) does not bring back DBA's first password. */
  @Test
  void anUnreadableDbaKeyAcceptsNoPassword() throws Exception {
    File key = new File(DbPaths.getBaseDirectory() + "DBA.key");
    // keyMd5 is static, so it is read and written with a null instance.
    java.lang.reflect.Field loaded = AccessControl.class.getDeclaredField("keyMd5");
    loaded.setAccessible(true);
    // createNewFile returns true only if the file did not already exist; it is left empty.
    assertTrue(key.createNewFile());
    // Nulling keyMd5 here and again in finally keeps any value held before or during this test out
    // of the ALTER USER and of later tests.
    loaded.set(null, null);
    try {
      SQLException e = assertThrows(SQLException.class,
          () -> s.executeUpdate("ALTER USER DBA,'SQL' SET PASSWORD='OTRA'"));
      assertTrue(e.getMessage().startsWith("Acceso Denegado"), e.getMessage());
    } finally {
      // The key file is removed even when an assertion fails, so later tests see no DBA.key.
      key.delete();
      loaded.set(null, null);
    }
  }

  @Test
  void aBadStatementComesBackWithTheEngineMessage() {
    // A misspelled keyword gives the syntax error; an unknown column gives the column message.
    SQLException e = assertThrows(SQLException.class, () -> s.execute("SELEC * FROM SYS.TABLES"));
    assertTrue(e.getMessage().startsWith("Error sintáctico"), e.getMessage());
    e = assertThrows(SQLException.class, () -> s.execute("SELECT X FROM SYS.TABLES"));
    assertTrue(e.getMessage().contains("No puedo acceder a la columna 'X'"), e.getMessage());
  }

  @Test
  void callsARegisteredProcedureAndReadsItsRows() throws Exception {
    // Registered only when absent, since other tests register QUERY too and test order is not
    // fixed.
    if (XDriver.getProcedure("QUERY") == null) XDriver.addProcedure(lib.sql.call.QUERY.class);
    createTables("4");
    insert("4", 40, "Sara");
    PreparedStatement p = c.prepareStatement("CALL QUERY(?, ?, ?)");
    // Argument 1 describes the result column as name and type, argument 2 is the inner SELECT, and
    // argument 3 feeds its ?.
    p.setString(1, "NOMBRE CHAR");
    p.setString(2, "SELECT NOMBRE FROM CLI4 WHERE CODIGO = ?");
    p.setInt(3, 40);
    ResultSet rs = p.executeQuery();
    assertTrue(rs.next());
    assertEquals("Sara", rs.getString(1));
  }

  @Test
  void callsAProcedureStoredWithItsClassBytes() throws Exception {
    createTables("5");
    insert("5", 50, "Rosa");
    byte[] classFile;
    // The class file is read from the classpath, next to QUERY's class.
    try (java.io.InputStream in = lib.sql.call.QUERY.class.getResourceAsStream("QUERY.class")) {
      classFile = in.readAllBytes();
    }
    // The class bytes go in as the parameter; the procedure is then called as CONSULTA with the
    // same three arguments as QUERY, written inline.
    PreparedStatement p = c.prepareStatement("CREATE PROCEDURE CONSULTA, ?");
    p.setBytes(1, classFile);
    p.executeUpdate();
    ResultSet rs = s.executeQuery("CALL CONSULTA('NOMBRE CHAR', 'SELECT NOMBRE FROM CLI5 WHERE CODIGO = ?', 50)");
    assertTrue(rs.next());
    assertEquals("Rosa", rs.getString(1));
  }

  /** RemesaPage's lookup: QUERY as the first FROM entry, its inner ? fed by the outer WHERE CODIGO=?. */
  @Test
  void queryAsTheFirstFromEntryTakesTheWhereValueAsItsParameter() throws Exception {
    if (XDriver.getProcedure("QUERY") == null) XDriver.addProcedure(lib.sql.call.QUERY.class);
    createTables("6");
    insert("6", 60, "Ana", 1, 2);
    insert("6", 61, "Eva", 3);
    // The outer WHERE CODIGO=? supplies the inner CLIENTE=?: customer 60 has invoices 1 and 2, so
    // COUNT is 2; customer 61 has one.
    PreparedStatement p = c.prepareStatement(
        "SELECT COUNT FROM QUERY('COUNT INTEGER','SELECT COUNT FROM FAC6 WHERE CLIENTE=?') WHERE CODIGO=?");
    p.setInt(1, 60);
    ResultSet rs = p.executeQuery();
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    // Rebinding the same prepared statement reruns the inner query with the new value.
    p.setInt(1, 61);
    rs = p.executeQuery();
    assertTrue(rs.next());
    assertEquals(1, rs.getInt(1));
    // The form's own query: a later FROM entry, its input column joined to the table's key.
    p = c.prepareStatement("SELECT NOMBRE, Q.COUNT FROM CLI6,"
        + " QUERY('COUNT INTEGER','SELECT COUNT FROM FAC6 WHERE CLIENTE=?') Q WHERE CODIGO=? AND CODIGO*=Q.CODIGO");
    // CODIGO=60 picks Ana's CLI6 row, and the outer join through Q.CODIGO brings her count of 2.
    p.setInt(1, 60);
    rs = p.executeQuery();
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(2));
  }

  /** ALTER TABLE writes the table back to the catalog that a new session reads, with its views and grants. */
  @Test
  void alterTableKeepsTheViewsAndGrantsOfTheTable() throws Exception {
    createTables("7");
    s.executeUpdate("CREATE VIEW VCLI7 AS SELECT CODIGO, NOMBRE FROM CLI7");
    s.executeUpdate("CREATE USER LOLA, 'CLAVE'");
    s.executeUpdate("GRANT SELECT ON CLI7 TO LOLA");
    // The table is altered after the view and grant exist, so the two queries below read what
    // ALTER TABLE wrote back.
    s.executeUpdate("ALTER TABLE CLI7 (ADD CIUDAD CHAR(20))");
    assertEquals("VCLI7;", rows("SELECT NAME FROM SYS.VIEWS WHERE CREATOR = 'DBA' AND TBNAME = 'CLI7'"));
    assertEquals("LOLA S DBA CLI7;", rows("SELECT * FROM SYS.TABGRANTS WHERE CREATOR = 'DBA' AND TBNAME = 'CLI7'"));
  }

  @Test
  void anNcharColumnTakesItsDefault() throws Exception {
    s.executeUpdate("CREATE TABLE NCH8 (CODIGO INTEGER NOT NULL, NOMBRE NCHAR(5) DEFAULT 'ab', PRIMARY KEY (CODIGO))");
    s.executeUpdate("INSERT INTO NCH8 (CODIGO) VALUES (1)");
    assertEquals("ab;", rows("SELECT NOMBRE FROM NCH8"));
  }

  @Test
  void aDecimalWithANegativeScaleReadsBackTheSame() throws Exception {
    s.executeUpdate("CREATE TABLE DEC9 (CODIGO INTEGER NOT NULL, V DECIMAL, PRIMARY KEY (CODIGO))");
    PreparedStatement p = c.prepareStatement("INSERT INTO DEC9 (CODIGO, V) VALUES (1, ?)");
    // 1E+3 has scale -3; reading back "1E+3" rather than "1000" shows the scale survived the round
    // trip.
    p.setObject(1, new java.math.BigDecimal("1E+3"));
    p.executeUpdate();
    // Committed before the value is read through s.
    c.commit();
    assertEquals("1E+3;", rows("SELECT V FROM DEC9"));
  }

  /**
   * A row written under LOCK TABLE ... IN SHARED MODE upgrades the table lock for a moment and
   * drops the upgrade: the table lock is shared again, so another session's invoice may still
   * lock the customer row it refers to.
   */
  @Test
  void aRowWrittenUnderASharedTableLockLeavesItShared() throws Exception {
    createTables("11");
    insert("11", 1, "Ana");
    insert("11", 2, "Eva");
    // A second session with autocommit off, so its locks stay held until rollback.
    Connection a = ConnectionFactory.connect("jdbc:bd4://" + DB, "DBA", "SQL");
    a.setAutoCommit(false);
    a.createStatement().executeUpdate("LOCK TABLE CLI11 IN SHARED MODE");
    a.createStatement().executeUpdate("UPDATE CLI11 SET NOMBRE = 'Ana' WHERE CODIGO = 1");
    // The insert runs on its own thread through s because it may block on a's lock; a blocked
    // insert would otherwise hang the test.
    Thread other = new Thread(() -> {
      try {
        s.executeUpdate("INSERT INTO FAC11 (NUM, CLIENTE) VALUES (100, 2)");
      } catch (SQLException x) {
        throw new RuntimeException(x);
      }
    });
    other.start();
    // Still alive after 5 seconds means the insert was waiting on a's lock.
    other.join(5000);
    boolean waited = other.isAlive();
    // Rolling back and closing a before the second join releases its locks, so a blocked insert
    // can finish and the join returns.
    a.rollback();
    a.close();
    other.join();
    // Checked only after cleanup, so a failure still leaves a closed and the thread finished.
    assertTrue(!waited);
    assertEquals("100 2;", rows("SELECT NUM, CLIENTE FROM FAC11"));
  }

  /** A read on an in-process connection's pipe ends once its writer has closed, however long it waits. */
  @Test
  void aPipeReadEndsOnceTheWriterHasClosed() {
    // The reader is opened before the writer is closed.
    PipedStreamPair pipe = new PipedStreamPair();
    DataReader in = pipe.openReader();
    pipe.openWriter().close();
    // If readValue blocked, assertTimeoutPreemptively would stop it after 5 seconds and fail; the
    // read must end with an IOException instead.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class, in::readValue));
  }

  @Test
  void setNullBindsANullParameter() throws Exception {
    PreparedStatement p = c.prepareStatement("SELECT NAME FROM SYS.TABLES WHERE CREATOR=?");
    // With CREATOR bound to null, no row matches, so the result is empty.
    p.setNull(1, java.sql.Types.CHAR);
    assertTrue(!p.executeQuery().next());
  }

  /** One CALL FRM_TABLE statement run again with the same parent row and another column list. */
  @Test
  void frmTableRunAgainWithOtherColumnsStillChecksTheParent() throws Exception {
    if (XDriver.getProcedure("FRM_TABLE") == null) XDriver.addProcedure(lib.sql.call.FRM_TABLE.class);
    createTables("10");
    insert("10", 100, "Ana");
    PreparedStatement p = c.prepareStatement("CALL FRM_TABLE('INSERT', ?)");
    // The first call lists NUM,CLIENTE as 101,100 and the second CLIENTE,NUM as 100,102, so both
    // rows end up with CLIENTE 100.
    p.setObject(1, insertUnderAna("NUM,CLIENTE", 101, 100));
    p.executeQuery();
    p.setObject(1, insertUnderAna("CLIENTE,NUM", 100, 102));
    p.executeQuery();
    assertEquals("101 100;102 100;", rows("SELECT NUM, CLIENTE FROM FAC10"));
  }

  /** FRM_TABLE's description of an insert into FAC10 with CLI10 row 100 "Ana" as its parent. */
  static XArray insertUnderAna(String columns, Object... values) {
    // The entries are in the order FRM_TABLE reads them: the FAC10 columns with their values, then
    // the parent table CLI10, its columns, key CODIGO and parent row 100, "Ana".
    return new XArray(Arrays.asList("FAC10", columns, "NUM", false, null, new XArray(Arrays.asList(values)),
        null, false, null, "CLI10", "CODIGO,NOMBRE", "CODIGO", new XArray(Arrays.asList(100, "Ana"))));
  }
}
