/*
 * Tests the RECOVER_CONT procedure against a company database built from scratch. Setup deletes
 * the database directories left by earlier runs and stores the procedures if the driver lacks
 * them. It then initializes CONT, creates the current year's company through DLG_EMPRESA_ANYO and
 * imports two balanced entries into it. One test breaks the January entry's header debit and
 * expects SELECT to report it and UPDATE to mend it. The other expects an unknown mode or
 * subprocess to be refused. Both tests share the static `company` connection, and errors() commits
 * after every call.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.line;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.ui.DatabaseInitializer;
import db.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * "recover CONT BD [clave] SELECT|UPDATE [SUBPROCESO]" sends CALL RECOVER_CONT (?,?); on
 * the demo company with two imported entries, SELECT reports a header total that no longer
 * matches its lines, UPDATE mends it, and an unknown mode or subprocess is refused.
 */
class RecoverTest {
  /**
   * Dates are built as YEAR*10000+MMDD, so MARCH is the 15th of March and JANUARY the 1st of
   * January of the current year.
   */
  static final int YEAR = new GregorianCalendar().get(Calendar.YEAR);
  static final XDate MARCH = new XDate(YEAR * 10000 + 315), JANUARY = new XDate(YEAR * 10000 + 101);
  static Connection company;

  @BeforeAll
  static void importEntries() throws Exception {
    // Runs the teardown first so directories from an interrupted earlier run are gone before CONT
    // and the company database are created again.
    cleanUp();
    // The procedures are stored only when the driver has no DIFFERENT procedure registered, so
    // later classes in the same run do not store them again.
    if (db.jdbc.XDriver.getProcedure("DIFFERENT") == null) {
      new lib.sql.call.Almacenar().run();
      new apl.cont.call.Almacenar().run();
    }
    Connection cont = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL");
    cont.setAutoCommit(false);
    DatabaseInitializer.ensureInitialized(cont);
    // next() makes the call execute; the company database it creates is the one opened below and
    // deleted by cleanUp.
    recover(cont, "CALL DLG_EMPRESA_ANYO (?)", Boolean.TRUE).next();
    cont.close();
    company = ConnectionFactory.connect("jdbc:bd4://CONT_" + YEAR + "_1", "DBA", "SQL");
    company.setAutoCommit(false);
    // Entry 1 in March debits and credits 100.00, and entry 2 in January debits and credits 7.00,
    // so both headers start in balance with their lines.
    DemoCompany.importLines(company, line(1, MARCH, "5700000000", "D", "100.00", null),
        line(1, MARCH, "1000000000", "H", "100.00", null),
        line(2, JANUARY, "5720000000", "D", "7.00", null), line(2, JANUARY, "7000000000", "H", "7.00", null));
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    if (company != null) company.close();
    company = null;
    for (String db : new String[] {"CONT", "INSTCONT", "CONT_" + YEAR + "_1"})
      DemoCompany.deleteTree(new File(db));
  }

  @Test
  void selectReportsAndUpdateMendsAHeaderTotal() throws Exception {
    // With a null subprocess every subprocess is checked, and the freshly imported entries must
    // give no errors.
    assertEquals(List.of(), errors("SELECT", null));
    // Only entry 2 is dated JANUARY, so exactly one header gets DEBE 17.00 while its lines still
    // add up to 7.00.
    PreparedStatement ps = company.prepareStatement("UPDATE ASIENTOS SET DEBE=? WHERE FECHA=?");
    ps.setObject(1, new BigDecimal("17.00"));
    ps.setObject(2, JANUARY);
    assertEquals(1, ps.executeUpdate());
    company.commit();

    List found = errors("SELECT", "ASIENTOS");
    assertEquals(1, found.size(), found.toString());
    assertTrue(((String) found.get(0)).startsWith("ASIENTOS: "), found.toString());
    // UPDATE returns the same message SELECT gave, and the SELECT that follows it finds nothing
    // left, which proves the mend was committed.
    assertEquals(found, errors("UPDATE", "ASIENTOS"));
    assertEquals(List.of(), errors("SELECT", "ASIENTOS"));
    ps = company.prepareStatement("SELECT DEBE FROM ASIENTOS WHERE FECHA=?");
    ps.setObject(1, JANUARY);
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    // compareTo ignores scale, so a stored 7.0 or 7.000 also passes.
    assertEquals(0, new BigDecimal("7.00").compareTo(rs.getBigDecimal("DEBE")));
  }

  @Test
  void anUnknownModeOrSubprocessIsRefused() {
    // Any SQLException is enough for the mode; for the subprocess the message must also name
    // NOMINAS.
    assertThrows(SQLException.class, () -> errors("CHECK", null));
    SQLException x = assertThrows(SQLException.class, () -> errors("SELECT", "NOMINAS"));
    assertTrue(x.getMessage().contains("Subproceso erróneo: NOMINAS"), x.getMessage());
  }

  /** The messages flagged ERROR, as RECOVER.main prints them; the work is committed after. */
  private static List errors(String mode, String subprocess) throws SQLException {
    ResultSet rs = recover(company, "CALL RECOVER_CONT (?,?)", mode, subprocess);
    List result = new ArrayList();
    // Rows with ERROR false are progress lines and are skipped; MESSAGE is trimmed because it
    // comes padded.
    while (rs.next())
      if (rs.getBoolean("ERROR")) result.add(((String) rs.getObject("MESSAGE")).trim());
    // The commit keeps what an UPDATE run changed, so the next call and the query that follows see
    // the mended header.
    company.commit();
    return result;
  }

  private static ResultSet recover(Connection c, String sql, Object... args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    // Arguments are bound by position, starting at parameter 1.
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    return ps.executeQuery();
  }
}
