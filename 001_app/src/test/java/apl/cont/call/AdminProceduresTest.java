package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;
import static apl.cont.call.DemoCompany.exec;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db.jdbc.ConnectionFactory;

/**
 * The administration program's procedures on CONT: the import of a company database from an older
 * installation, the master balance definition listing, and the master heading lookup.
 */
class AdminProceduresTest {
  static final int YEAR = DemoCompany.YEAR;

  @BeforeAll
  static void open() throws Exception { DemoCompany.open(); }

  @AfterAll
  static void close() throws Exception { DemoCompany.close(); }

  @Test
  void importCopiesAnOldDatabaseAsAYearOfTheCompany() throws Exception {
    Connection cont = DemoCompany.cont;
    exec(cont, "INSERT INTO EMPRESAS (CODIGO,NOMBRE,CODPAIS) VALUES (?,?,?)", 2, "Importada", "ES");
    cont.commit();
    // A database name that does not exist is refused.
    assertThrows(SQLException.class, () -> drain(call(cont, "CALL IMPORTAR_BD (?,?,?)",
        "/apl/cont/prog/secuencia.txt", 2, "NOEXISTE")));
    cont.rollback();
    // As ImportTask sends it: the schema script, the company and the database to import (here
    // the demo company's, which the import reads like the one of an older installation).
    drain(call(cont, "CALL IMPORTAR_BD (?,?,?)", "/apl/cont/prog/secuencia.txt", 2, "CONT_" + YEAR + "_1"));
    cont.commit();
    assertTrue(new File("CONT_" + YEAR + "_2").isDirectory());
    ResultSet rs = call(cont, "SELECT ANYO FROM BDDATOS WHERE EMPRESA=?", 2);
    assertTrue(rs.next());
    assertEquals(YEAR, rs.getInt(1));
    Connection imported = ConnectionFactory.connect("jdbc:bd4://CONT_" + YEAR + "_2", "DBA", "SQL");
    try {
      ResultSet a = call(imported, "SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?", "5700");
      assertTrue(a.next());
      assertEquals("Caja, euros", a.getString(1).trim());
    } finally {
      imported.close();
    }
    // A second import of that company and year is refused, and leaves its database in place.
    assertThrows(SQLException.class, () -> drain(call(cont, "CALL IMPORTAR_BD (?,?,?)",
        "/apl/cont/prog/secuencia.txt", 2, "CONT_" + YEAR + "_1")));
    cont.rollback();
    assertTrue(new File("CONT_" + YEAR + "_2").isDirectory());
  }

  @Test
  void masterHeadingsAreFoundByTypeAndKey() throws Exception {
    // Cuentas Epígrafes loads its heading by TIPO,BALANCE,GRUPO,EPIGRAFE; CONT needs the index
    // the company schema has for it.
    ResultSet rs = call(DemoCompany.cont,
        "SELECT NOMBRE FROM BALANEPI WHERE TIPO=? AND BALANCE=? AND GRUPO=? AND EPIGRAFE=?", "C", 1, "1", "A.II");
    assertTrue(rs.next());
    assertEquals("II. Inmovilizado material", rs.getString(1).trim());
  }

  @Test
  void definitionListsAccountsOfAHeadingAndSummandsOfATotal() throws Exception {
    ResultSet rs = call(DemoCompany.cont, "CALL INF_DEF_BALANCE (?)", 1);
    // Each heading row is followed by the rows of its accounts or summands.
    String accounts = "", summands = "", heading = null;
    while (rs.next()) {
      if (rs.getString("EPIGRAFE") != null) heading = trim(rs.getString("GRUPO")) + trim(rs.getString("EPIGRAFE"));
      if ("1A.II".equals(heading) && rs.getString("CUENTA") != null)
        accounts += trim(rs.getString("CUENTA")) + " ";
      if ("1T".equals(heading) && rs.getString("EPISUM") != null)
        summands += rs.getString("SIGNO").trim() + trim(rs.getString("EPISUM")) + " ";
    }
    assertTrue(accounts.startsWith("21 "), accounts);
    assertEquals("+A +B ", summands);
  }

  @Test
  void userGetsAccessToAYearOfACompany() throws Exception {
    Connection cont = DemoCompany.cont;
    // As UserEditor sends it: mode, login, name, group, password, password changed, menu, company
    // search, new-year access; then AccessPanel's grant: mode, user, year, company.
    drain(call(cont, "CALL USER_ADMIN (?,?,?,?,?,?,?,?,?)", "CREATE", "PEPE", "Pepe", null, "CLAVE", true, null, false, false));
    drain(call(cont, "CALL USER_ADMIN (?,?,?,?)", "CREATE", "PEPE", YEAR, 1));
    cont.commit();
    ResultSet rs = call(cont, "SELECT USUARIO FROM ACCESOS WHERE EMPRESA=? AND ANYO=? AND USUARIO=?", 1, YEAR, "PEPE");
    assertTrue(rs.next());
    // An unknown mode is refused.
    assertThrows(SQLException.class, () -> drain(call(cont, "CALL USER_ADMIN (?,?,?,?)", "GIVE", "PEPE", YEAR, 1)));
    cont.rollback();
  }

  static String trim(String s) { return s == null ? null : s.trim(); }

  static void drain(ResultSet rs) throws SQLException {
    while (rs.next()) { }
    rs.close();
  }
}
