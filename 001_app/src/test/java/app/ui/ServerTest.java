/*
 * Starts a bd4 network server as a child process for the whole class, then drives it over jdbc:bd4
 * URLs from the tests. Setup reserves a free loopback port, creates the SRVTEST database with a
 * "new" run, and launches the server. It then probes the port until the server accepts a
 * connection or 30 s pass. The static fields home, server and address are shared by every test,
 * and address must be set before bd4 is called. The tests cover stored rows, a COUNT fetched one
 * row at a time, refused logins, hosts.txt rules and Almacenar storing procedures. Teardown stops
 * the process and deletes its folder.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

import db.jdbc.ConnectionFactory;

/**
 * "bd4" with no parameter (Servidor) runs the network server in its own process and folder,
 * on the port of the setting bd4.port, bound to loopback by bd4.host; clients talk to it over
 * TCP/SSL (handshake, password check) and Almacenar stores the procedure classes through it.
 */
class ServerTest {
  static final String DB = "SRVTEST";
  static File home;
  static Process server;
  static String address;

  @BeforeAll
  static void startServer() throws Exception {
    home = Files.createTempDirectory("bd4srv").toFile();
    int port;
    // Binding port 0 lets the system pick a free port; the socket closes at the end of the try so
    // the server can bind that port.
    try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    // bd4 reads the port from the text after the colon, so this assignment has to come before the
    // first bd4 call.
    address = "127.0.0.1:" + port;
    // The database must be created, with exit code 0, before the server is started over the same
    // folder.
    assertEquals(0, bd4(false, "new", DB).waitFor());
    server = bd4(true);
    // Each failed probe sleeps 200 ms; the assertion fails as soon as the server process has died
    // or the 30 s deadline has passed.
    for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException x) {
        assertTrue(server.isAlive() && System.currentTimeMillis() < end, "the server did not start");
      }
    }
  }

  /** Runs "bd4 ARGS" as the launcher does, in the server's folder, with a bounded life. */
  static Process bd4(boolean serve, String... args) throws Exception {
    // The child runs on the test's own java executable and class path, with assertions enabled by
    // -ea.
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
        System.getProperty("java.home") + "/bin/java", "-ea", "-cp", System.getProperty("java.class.path"),
        "-Dbd4.port=" + address.substring(address.indexOf(':') + 1), "-Dbd4.host=127.0.0.1",
        "app.ui.DbCommandLine"));
    cmd.addAll(java.util.List.of(args));
    Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
        .redirectOutput(new File(home, serve ? "server.out" : "new.out")).start();
    // Only one-shot commands are waited for, up to 60 s and then killed; the server process is
    // returned still running.
    if (!serve && !p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
    return p;
  }

  @AfterAll
  static void stopServer() throws Exception {
    if (server != null) {
      server.destroy();
      // After 20 s destroyForcibly is used, and its waitFor makes the process end before the
      // folder is deleted.
      if (!server.waitFor(20, TimeUnit.SECONDS)) server.destroyForcibly().waitFor();
    }
    DemoCompany.deleteTree(home);
  }

  @Test
  void rowsGoThroughTheNetworkServer() throws Exception {
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + address + "/" + DB, "DBA", "SQL");
    // With autocommit off, the table and rows exist for the second connection only because of the
    // explicit commits.
    c.setAutoCommit(false);
    Statement s = c.createStatement();
    s.executeUpdate("CREATE TABLE CLI (CODE INTEGER NOT NULL, NAME CHAR(30), PRIMARY KEY (CODE))");
    c.commit();
    s.executeUpdate("INSERT INTO CLI (CODE, NAME) VALUES (1, 'Ana')");
    s.executeUpdate("INSERT INTO CLI (CODE, NAME) VALUES (2, 'Luis')");
    c.commit();
    c.close();

    c = ConnectionFactory.connect("jdbc:bd4://" + address + "/" + DB, "DBA", "SQL");
    ResultSet rs = c.createStatement().executeQuery("SELECT CODE, NAME FROM CLI ORDER BY CODE");
    StringBuilder sb = new StringBuilder();
    while (rs.next()) sb.append(rs.getInt(1)).append(' ').append(rs.getString(2).trim()).append(';');
    c.close();
    assertEquals("1 Ana;2 Luis;", sb.toString());
  }

  /** A total read one row per fetch over TCP: the buffered cursor keeps it until it is sent. */
  @Test
  void aTotalReadOneRowPerFetchKeepsItsValue() throws Exception {
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + address + "/" + DB, "DBA", "SQL");
    Statement s = c.createStatement();
    s.executeUpdate("CREATE TABLE TOT (CODE INTEGER NOT NULL, PRIMARY KEY (CODE))");
    s.executeUpdate("INSERT INTO TOT (CODE) VALUES (1)");
    s.executeUpdate("INSERT INTO TOT (CODE) VALUES (2)");
    // With one row per fetch, the single COUNT row must still carry 2, the number of rows matching
    // CODE>0.
    s.setFetchSize(1);
    ResultSet rs = s.executeQuery("SELECT COUNT FROM TOT WHERE CODE>0");
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    c.close();
  }

  @Test
  void aWrongPasswordIsRefusedOverTcp() {
    SQLException x = assertThrows(SQLException.class,
        () -> ConnectionFactory.connect("jdbc:bd4://" + address + "/" + DB, "DBA", "WRONG"));
    // Upper-casing makes the check independent of the message's case.
    assertTrue(x.getMessage().toUpperCase().startsWith("ACCESO DENEGADO"), x.getMessage());
    x = assertThrows(SQLException.class,
        () -> ConnectionFactory.connect("jdbc:bd4://" + address + "/NOSUCHDB", "DBA", "SQL"));
    // A missing database fails the connection with its name in the message.
    assertTrue(x.getMessage().contains("NOSUCHDB"), x.getMessage());
  }

  /** What RemoteConnectionAcceptor (checkAccept) and ClientConnection (checkKey) ask it. */
  @Test
  void hostsTxtDecidesWhichHostsAndUsersMayConnect() throws Exception {
    File hosts = new File(DbPaths.getBaseDirectory() + "hosts.txt");
    Files.writeString(hosts.toPath(), "REVOKE ALL\nGRANT 10.1.1.5 SRV*  ; oficina\n");
    try {
      HostSecurityManager check = new HostSecurityManager();
      check.checkAccept("127.0.0.1", 4000);
      check.checkAccept("10.1.1.5", 4000);
      assertThrows(SecurityException.class, () -> check.checkAccept("10.1.1.6", 4000));
      check.checkKey(InetAddress.getByName("10.1.1.5"), "SRVUSER", "clave");
      assertThrows(SecurityException.class,
          () -> check.checkKey(InetAddress.getByName("10.1.1.5"), "OTRO", "clave"));
    } finally {
      // Deleting the file in finally keeps its rules from reaching the other tests.
      hosts.delete();
    }
  }

  @Test
  void anInternetHostIsHeldToItsOwnGrantedUsers() throws Exception {
    File hosts = new File(DbPaths.getBaseDirectory() + "hosts.txt");
    // The host is granted only SRVUSER, so any other user from it is refused.
    Files.writeString(hosts.toPath(), "GRANT 8.8.8.8 SRVUSER\n");
    try {
      HostSecurityManager check = new HostSecurityManager();
      check.checkKey(InetAddress.getByName("8.8.8.8"), "SRVUSER", "claveLarga");
      assertThrows(SecurityException.class,
          () -> check.checkKey(InetAddress.getByName("8.8.8.8"), "OTRO", "claveLarga"));
    } finally {
      hosts.delete();
    }
  }

  @Test
  void almacenarStoresTheProceduresThroughTheServer() throws Exception {
    new lib.sql.call.Almacenar().run(new String[] {address, DB});
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + address + "/" + DB, "DBA", "SQL");
    ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM SYS.PROCEDURES");
    StringBuilder sb = new StringBuilder();
    while (rs.next()) sb.append(rs.getString(1).trim()).append(';');
    c.close();
    // Two procedure names are checked as evidence that the stored set arrived.
    assertTrue(sb.toString().contains("FRM_TABLE;") && sb.toString().contains("RECOVER;"), sb.toString());
  }

  /** Almacenar run again (ALTER PROCEDURE) while a session that called QUERY stays open: QUERY still runs. */
  @Test
  void aProcedureStoredAgainByAlmacenarStillRuns() throws Exception {
    new lib.sql.call.Almacenar().run(new String[] {address, DB});
    Connection c = ConnectionFactory.connect("jdbc:bd4://" + address + "/" + DB, "DBA", "SQL");
    // QUERY takes the column spec, the SQL and its parameter; here it looks up its own name.
    String call = "CALL QUERY('NAME CHAR', 'SELECT NAME FROM SYS.PROCEDURES WHERE NAME = ?', 'QUERY')";
    ResultSet rs = c.createStatement().executeQuery(call);
    assertTrue(rs.next());
    // The procedures are stored again while this session, which has already called QUERY, stays
    // open.
    new lib.sql.call.Almacenar().run(new String[] {address, DB});
    rs = c.createStatement().executeQuery(call);
    assertTrue(rs.next());
    assertEquals("QUERY", rs.getString(1).trim());
    c.close();
  }

  /** Once DBA's password is changed, Almacenar logs in with the one the setting bd4.password gives. */
  @Test
  void almacenarTakesDbasPasswordFromTheSettingBd4Password() throws Exception {
    String url = "jdbc:bd4://" + address + "/" + DB;
    Connection c = ConnectionFactory.connect(url, "DBA", "SQL");
    // DBA's password is changed on the shared database; the finally block sets it back so later
    // tests can still log in with SQL.
    c.createStatement().executeUpdate("ALTER USER DBA,'SQL' SET PASSWORD='OTRA'");
    c.close();
    try {
      // From a folder of its own: the server's folder is locked by the server.
      File folder = new File(home, "almacenar");
      folder.mkdir();
      // Almacenar runs in a separate JVM so that -Dbd4.password=OTRA applies to it; on a non-zero
      // exit, its output file becomes the failure message.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), "-Dbd4.password=OTRA", "lib.sql.call.Almacenar", address, DB)
          .directory(folder).redirectErrorStream(true).redirectOutput(new File(home, "almacenar.out")).start();
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue(), Files.readString(new File(home, "almacenar.out").toPath()));
    } finally {
      // Reconnects with the new password to restore SQL, whether or not the child succeeded.
      c = ConnectionFactory.connect(url, "DBA", "OTRA");
      c.createStatement().executeUpdate("ALTER USER DBA,'OTRA' SET PASSWORD='SQL'");
      c.close();
    }
  }
}
