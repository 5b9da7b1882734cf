package apl.cont.call;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.ui.DatabaseInitializer;
import db.jdbc.ConnectionFactory;
import lib.util.XArray;
import lib.util.XDate;

/**
 * CONT and the demo company of the current year as the first start makes them, in the working
 * directory; the procedure tests share it.
 */
public final class DemoCompany {
  public static final int YEAR = new GregorianCalendar().get(Calendar.YEAR);
  public static Connection cont, company;

  private DemoCompany() {
  }

  /** Creates CONT and the demo company and connects to both (autocommit off). */
  public static void open() throws Exception {
    close();
    register();
    cont = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL");
    cont.setAutoCommit(false);
    DatabaseInitializer.ensureInitialized(cont);
    PreparedStatement st = cont.prepareStatement("CALL DLG_EMPRESA_ANYO (?)");
    st.setObject(1, Boolean.TRUE);
    st.executeQuery().close();
    cont.commit();
    company = ConnectionFactory.connect("jdbc:bd4://CONT_" + YEAR + "_1", "DBA", "SQL");
    company.setAutoCommit(false);
  }

  /** Registers the procedures as the program's commands do (Cont.printHelp). */
  public static void register() {
    // The driver registers procedures once per JVM; another test class may have done it.
    if (db.jdbc.XDriver.getProcedure("DIFFERENT") == null) {
      new lib.sql.call.Almacenar().run();
      new apl.cont.call.Almacenar().run();
    }
  }

  /** Closes the connections and deletes the databases. */
  public static void close() throws Exception {
    for (Connection c : new Connection[] {company, cont})
      if (c != null) c.close();
    company = cont = null;
    for (String db : new String[] {"CONT", "INSTCONT", "CONT_" + YEAR + "_1", "CONT_" + YEAR + "_2",
        "CONT_" + (YEAR + 1) + "_1"})
      deleteTree(new File(db));
  }

  static ResultSet call(Connection c, String sql, Object... args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    return ps.executeQuery();
  }

  static void exec(Connection c, String sql, Object... args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
    ps.close();
  }

  /** The rows of the query, each in brackets with its values separated by spaces. */
  public static String rows(Connection c, String sql) throws SQLException {
    ResultSet rs = c.createStatement().executeQuery(sql);
    StringBuilder b = new StringBuilder();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      b.append('[');
      for (int i = 1; i <= n; i++) b.append(i > 1 ? " " : "").append(rs.getObject(i));
      b.append(']');
    }
    return b.toString();
  }

  /** Imports the lines through APUNTES_IMPORTAR as the import window sends them. */
  public static void importLines(Connection c, XArray... lines) throws SQLException {
    PreparedStatement ps = c.prepareStatement("CALL APUNTES_IMPORTAR (?)");
    ps.setObject(1, null);
    ps.executeUpdate();
    XArray packet = new XArray();
    for (XArray line : lines) packet.add(line);
    ps.setObject(1, packet);
    ps.executeUpdate();
    ps.close();
  }

  /** An entry line in the order the import window sends its fields. */
  public static XArray line(int entry, XDate date, String account, String side, String amount, String contra) {
    XArray x = new XArray();
    for (Object o : new Object[] {Integer.valueOf(entry), date, account, side, new BigDecimal(amount), contra, null,
        "DOC" + entry, null}) x.add(o);
    return x;
  }

  public static void deleteTree(File f) {
    File[] files = f.listFiles();
    if (files != null) for (File c : files) deleteTree(c);
    f.delete();
  }
}
