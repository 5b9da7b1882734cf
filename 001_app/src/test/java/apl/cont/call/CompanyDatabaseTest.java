/*
 * Builds CONT and the demo company itself, without DemoCompany.open, and checks both the
 * first-start setup and a group of procedures on that company. createDemoCompany first calls
 * cleanUp to remove databases left by an earlier run, registers the procedures if needed, connects
 * to CONT, fills its templates and has DLG_EMPRESA_ANYO create company 1 for the current year,
 * then connects to CONT_<year>_1. The tests share those two connections and commit or roll back
 * their own changes; the lock test clears FECHABLOQ before it ends, so the lock does not carry
 * over into the other tests.
 */
package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.call;
import static apl.cont.call.DemoCompany.exec;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
 * CONT is created from its script on the first connection, its templates are filled by
 * NIC_CREAR_*, DLG_EMPRESA_ANYO creates the demo company from secuencia.txt; then the VAT and
 * cheque procedures on rows inserted into that company.
 */
class CompanyDatabaseTest {
  static final int YEAR = new GregorianCalendar().get(Calendar.YEAR);
  static Connection cont;
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    cleanUp();
    // The driver registers procedures once per JVM; another test class may have done it.
    if (db.jdbc.XDriver.getProcedure("DIFFERENT") == null) {
      new lib.sql.call.Almacenar().run();
      new apl.cont.call.Almacenar().run();
    }
    // Autocommit is off, so each change below must be committed or rolled back explicitly.
    cont = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL");
    cont.setAutoCommit(false);
    // The 7.0.8 step of the first start: CUENTAS is empty, so the templates are created.
    DatabaseInitializer.ensureInitialized(cont);

    // TRUE creates the demo company; the returned CODIGO 1 and ANYO then form the database name
    // CONT_<YEAR>_1 used next.
    ResultSet rs = call(cont, "CALL DLG_EMPRESA_ANYO (?)", Boolean.TRUE);
    assertTrue(rs.next());
    assertEquals(1, rs.getInt("CODIGO"));
    assertEquals(YEAR, rs.getInt("ANYO"));
    company = ConnectionFactory.connect("jdbc:bd4://CONT_" + YEAR + "_1", "DBA", "SQL");
    company.setAutoCommit(false);
  }

  @AfterAll
  static void cleanUp() throws Exception {
    for (Connection c : new Connection[] {company, cont})
      if (c != null) c.close();
    company = cont = null;
    // Covers the second company a test creates, along with CONT, INSTCONT and the demo company.
    for (String db : new String[] {"CONT", "INSTCONT", "CONT_" + YEAR + "_1", "CONT_" + YEAR + "_2"})
      DemoCompany.deleteTree(new File(db));
  }

  @Test
  void contTemplatesAndDemoCompanyHoldTheirRows() throws Exception {
    // CONT holds the templates: account 4721 accumulates into 472, and the balance and inventory
    // templates carry their headings.
    assertEquals("7.0.7.1", first(cont, "SELECT NOMBRE FROM VERSION WHERE CODIGO=1"));
    assertEquals("4721", first(cont, "SELECT CODIGO FROM CUENTAS WHERE CODIGO='4721'"));
    assertEquals("472", first(cont, "SELECT CACUM FROM CUENTAS WHERE CODIGO='4721'"));
    assertEquals("PATRIMONIO NETO Y PASIVO", first(cont, "SELECT GRUPO2 FROM BALANCES WHERE CODIGO=1"));
    assertEquals("A-1.VII", first(cont, "SELECT EPIGRAFE FROM PARINVEN WHERE CODIGO=1"));

    // The company database: accounts padded to 10 digits, parameters, demo contacts and a copy
    // of the balance templates.
    assertEquals("4300", first(company, "SELECT CACUM FROM CUENTAS WHERE CODIGO='4300000000'"));
    assertEquals("4721000000", first(company, "SELECT IVARECC FROM PARIVA WHERE CODIGO=1"));
    assertEquals("Proveedor Uno", first(company, "SELECT NOMBREF FROM CONTACTOS WHERE TIPO='P' AND CODIGO=1"));
    assertEquals("FACTURA", first(company, "SELECT TITULO FROM FORIVAREP WHERE CODIGO=1"));
    assertEquals(Boolean.TRUE, first(company, "SELECT SACRPOS FROM BALEPICU WHERE BALANCE=1 AND GRUPO='2' AND EPIGRAFE='A-1.VII' AND CUENTA='129'"));
    assertEquals(Integer.valueOf(YEAR), first(cont, "SELECT ANYO FROM ACCESOS WHERE USUARIO='DBA'"));
  }

  @Test
  void secondCompanyGetsCode2AndAnExistingYearIsRefused() throws Exception {
    XDate start = new XDate(YEAR * 10000 + 101);
    XDate end = new XDate(YEAR * 10000 + 1231);
    // The demo company already holds code 1, so "Segunda" is expected to get 2.
    drain(call(cont, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?,?)", "Segunda", null, "ES", null, null,
        null, null, null, null, Integer.valueOf(8), start, end, Boolean.FALSE));
    cont.commit();
    assertEquals(Integer.valueOf(2), first(cont, "SELECT CODIGO FROM EMPRESAS WHERE NOMBRE='Segunda'"));

    // The year was created along with company 2, so asking for the same period again is refused.
    SQLException e = assertThrows(SQLException.class, () ->
        drain(call(cont, "CALL CREAR_EJERCICIO (?,?,?,?)", Integer.valueOf(2), Integer.valueOf(8), start, end)));
    cont.rollback();
    assertTrue(e.getMessage().contains("Ya existe el ejercicio " + YEAR + " en la empresa 2."), e.getMessage());
  }

  @Test
  void ivaSopRenumberFollowsTheRegistrationDates() throws Exception {
    // Invoices 1, 2 and 5 are dated 1 March, 15 January and 10 February; renumbering by date gives
    // 15 January number 1, 10 February number 2 (was 5) and 1 March number 3 (was 1).
    insertIvaSop(1, YEAR * 10000 + 301);
    insertIvaSop(2, YEAR * 10000 + 115);
    insertIvaSop(5, YEAR * 10000 + 210);
    exec(company, "INSERT INTO IVADSOP (ANYO,SERIE,NUMERO,CODIGO,CUENTA) VALUES (?,'C',5,1,'6000000000')", YEAR);
    company.commit();

    List rows = drain(call(company, "CALL IVASOP_RENUMERAR (?)", Integer.valueOf(YEAR)));
    assertFalse(rows.isEmpty());
    ResultSet rs = company.createStatement().executeQuery(
        "SELECT NUMERO,FECHAREG FROM IVASOP ORDER BY ANYO,SERIE,NUMERO");
    StringBuilder sb = new StringBuilder();
    while (rs.next()) sb.append(rs.getInt(1)).append(':').append(rs.getDate(2)).append(' ');
    assertEquals("1:" + new XDate(YEAR * 10000 + 115) + " 2:" + new XDate(YEAR * 10000 + 210)
        + " 3:" + new XDate(YEAR * 10000 + 301) + " ", sb.toString());
    // The line of invoice 5 followed it to its new number.
    assertEquals(Integer.valueOf(2), first(company, "SELECT NUMERO FROM IVADSOP WHERE ANYO=" + YEAR + " AND SERIE='C'"));
  }

  @Test
  void ivaLockMovesOnlyForward() throws Exception {
    XDate date = new XDate(YEAR * 10000 + 331);
    // Locking at 31 March returns that date in its last row; a later call with 1 January, before
    // the current lock, is refused.
    List rows = drain(call(company, "CALL IVA_BLOQUEAR (?)", date));
    company.commit();
    assertEquals(date.toString(), rows.get(rows.size() - 1).toString());
    assertEquals(date, first(company, "SELECT FECHABLOQ FROM PARIVA WHERE CODIGO=1"));
    assertThrows(SQLException.class, () -> drain(call(company, "CALL IVA_BLOQUEAR (?)", new XDate(YEAR * 10000 + 101))));
    company.rollback();
    // Clears the lock so that later inserts into this company are not blocked by it.
    exec(company, "UPDATE PARIVA SET FECHABLOQ=NULL WHERE CODIGO=1");
    company.commit();
  }

  @Test
  void talonarioLettersListEachChequeWithItsPayments() throws Exception {
    // Payment 7 of supplier 1 is linked by PAGOSTAL to cheque 15 of type P, bank 1, serie A.
    exec(company, "INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,FECHAVEN,IMPORTE,SITUACION) VALUES (7,'P',1,'F-7',?,100,'0')",
        new XDate(YEAR * 10000 + 420));
    exec(company, "INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,CONTIP,CONCOD,FECHA,IMPORTE) VALUES ('P',1,'A',15,'P',1,?,100)",
        new XDate(YEAR * 10000 + 401));
    exec(company, "INSERT INTO PAGOSTAL (TIPO,BANCO,SERIE,NUMERO,PAGO) VALUES ('P',1,'A',15,7)");
    company.commit();

    // The letters give one header row per cheque, with its number, supplier name and amount,
    // followed by one row per linked payment, whose NUMERO is null.
    ResultSet rs = call(company, "CALL INF_TALONARIO_CARTAS (?,?,?,?,?)", "P", Integer.valueOf(1), "A", null, null);
    assertTrue(rs.next());
    assertEquals(15, rs.getInt("NUMERO"));
    assertEquals("Proveedor Uno", rs.getString("NOMBREF"));
    assertEquals(0, new BigDecimal("100").compareTo(rs.getBigDecimal("IMPORTE")));
    assertTrue(rs.next());
    assertNull(rs.getObject("NUMERO"));
    assertEquals("F-7", rs.getString("DOCUMENTO"));
    assertFalse(rs.next());
  }

  /**
   * ymd is yyyymmdd; every invoice uses serie C and supplier 1.
   */
  private static void insertIvaSop(int numero, int ymd) throws SQLException {
    exec(company, "INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD) VALUES (?,'C',?,?,'P',1)",
        Integer.valueOf(YEAR), Integer.valueOf(numero), new XDate(ymd));
  }

  private static List drain(ResultSet rs) throws SQLException {
    List rows = new ArrayList();
    while (rs.next()) rows.add(rs.getObject(1));
    return rows;
  }

  private static Object first(Connection c, String sql) throws SQLException {
    Statement st = c.createStatement();
    ResultSet rs = st.executeQuery(sql);
    Object value = rs.next() ? rs.getObject(1) : null;
    st.close();
    return value instanceof String ? ((String) value).trim() : value;
  }

}
