package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;
import static apl.cont.call.DemoCompany.line;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * Year closing, own user data and deleting a year on the demo company,
 * through the procedures the dialogs call.
 */
class YearClosingTest {
  static final int YEAR = DemoCompany.YEAR;
  static final String NEXT = "CONT_" + (YEAR + 1) + "_1";
  static Connection cont, company;

  @BeforeAll
  static void demoCompanyWithTwoEntries() throws Exception {
    DemoCompany.open();
    cont = DemoCompany.cont;
    company = DemoCompany.company;
    XDate march = new XDate(YEAR * 10000 + 315);
    // Capital paid in cash (100) and a cash sale (40): the year ends with a profit of 40.
    DemoCompany.importLines(company, line(1, march, "5700000000", "D", "100.00", null),
        line(1, march, "1000000000", "H", "100.00", null),
        line(2, march, "5700000000", "D", "40.00", null), line(2, march, "7000000000", "H", "40.00", null));
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = cont = null;
    // The DBA password lives in DBA.key once USER_ALTER has changed it.
    new File("DBA.key").delete();
  }

  @Test
  void closingOpensTheNextYearOnceAndDeletingTheYearDropsIt() throws Exception {
    ResultSet log = call(company, "CALL CERRAR_EJERCICIO (?,?)", "1290000000", Boolean.FALSE);
    int lines = 0;
    while (log.next()) lines++;
    assertTrue(lines > 0);
    company.commit();
    assertTrue(new File(NEXT).exists(), "next year's database");
    ResultSet reg = call(cont, "SELECT ANYO FROM BDDATOS WHERE EMPRESA=? AND ANYO=?", 1, YEAR + 1);
    assertTrue(reg.next(), "BDDATOS row of the new year");

    Connection next = ConnectionFactory.connect("jdbc:bd4://" + NEXT, "DBA", "SQL");
    try {
      // The opening entry carries cash 140 and the profit of 40 into account 129.
      assertEquals(0, new BigDecimal("140.00").compareTo(balance(next, "5700000000")));
      assertEquals(0, new BigDecimal("-40.00").compareTo(balance(next, "1290000000")));
    } finally {
      next.close();
    }

    // Closing again without the rebuild flag is refused.
    SQLException again = assertThrows(SQLException.class,
        () -> drain(call(company, "CALL CERRAR_EJERCICIO (?,?)", "1290000000", Boolean.FALSE)));
    assertTrue(again.getMessage().contains("ya est\u00e1 cerrado"), again.getMessage());
    company.rollback();

    // The companies window deletes the year through BORRAR_EJERCICIO (year, company).
    PreparedStatement delete = cont.prepareStatement("CALL BORRAR_EJERCICIO (?,?)");
    delete.setObject(1, YEAR + 1);
    delete.setObject(2, 1);
    delete.executeUpdate();
    delete.close();
    cont.commit();
    // It drops the database only; the window's own delete removes the BDDATOS row afterwards.
    assertTrue(!new File(NEXT).exists(), "next year's database dropped");
  }

  @Test
  void userAlterChangesThePasswordAfterCheckingTheCurrentOne() throws Exception {
    // As the user data dialog sends them: current password, new password, name. For DBA the
    // engine keeps only the password (in DBA.key).
    drain(call(company, "CALL USER_ALTER (?,?,?)", "SQL", "NUEVA", "Administrador"));
    company.commit();
    SQLException denied = assertThrows(SQLException.class,
        () -> drain(call(company, "CALL USER_ALTER (?,?,?)", "SQL", "OTRA", "Administrador")));
    assertTrue(denied.getMessage().startsWith("Acceso Denegado"), denied.getMessage());
    company.rollback();
    drain(call(company, "CALL USER_ALTER (?,?,?)", "NUEVA", "SQL", "Administrador"));
    company.commit();
  }

  private static BigDecimal balance(Connection c, String account) throws SQLException {
    ResultSet rs = call(c, "SELECT ESDEBE,VALOR FROM APUNTES WHERE CUENTA=?", account);
    BigDecimal sum = BigDecimal.ZERO;
    while (rs.next()) sum = rs.getBoolean(1) ? sum.add(rs.getBigDecimal(2)) : sum.subtract(rs.getBigDecimal(2));
    return sum;
  }

  private static void drain(ResultSet rs) throws SQLException {
    while (rs.next()) rs.getObject(1);
  }
}
