/*
 * Runs the cheque realization of client credit notes against the shared demo company. The one-time
 * setup adds client 2 with its account and contact, inserts one negative pending collection per
 * client and commits, and the single test then calls PAGOS_REALIZAR in COBRO mode and checks
 * TALONARIO, COBROSTAL and COBROS through DemoCompany.rows. Dates come from date(), so every value
 * lies in the current year's company database.
 */
package apl.cont.call;

import static apl.cont.call.DemoCompany.call;
import static apl.cont.call.DemoCompany.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Paying back two credit notes (negative pending collections) of clients 1 and 2 by cheque,
 * as the realization dialog of "Pagos a Clientes" calls PAGOS_REALIZAR in its COBRO mode: one
 * cheque per client, numbered on from the first, linked in COBROSTAL, charged at once, and the
 * collections paid.
 */
class ClientPaymentsTest {
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
    // The account is imported first so that the contact row inserted next can name it.
    exec(company, "CALL CUENTASMOV_IMPORTAR (?,?)", "4300000002", "Cliente Dos");
    exec(company, "INSERT INTO CONTACTOS (TIPO,CODIGO,CUENTA,NOMBREF,FALTA) VALUES ('C',2,'4300000002','Cliente Dos',?)",
        date(101));
    exec(company, "INSERT INTO CLIENTES (CODIGO,TIPO,IVA,REQUIV,MONEDA,FORMAPAGO,PAGOSPDT,REPASIGCOBROS)"
        + " VALUES (2,'C',TRUE,FALSE,1,1,0,FALSE)");
    // Loop c=1 gives collection 1 of client 1, document A-1, -60.50; c=2 gives collection 2 of
    // client 2, A-2, -24.20; both are due 1 December and in situation '0'.
    for (int c = 1; c <= 2; c++)
      exec(company, "INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,SITUACION,"
          + "IMPAGASTO,RECIBIDO) VALUES (?,?,?,?,?,1,?,1,'0',FALSE,FALSE)", c, c, "A-" + c, date(1201), date(1201),
          new BigDecimal(c == 1 ? "-60.50" : "-24.20"));
    company.commit();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = null;
  }

  @Test
  void oneChequePerClientPaysTheCreditNotes() throws Exception {
    XArray codes = new XArray(2);
    codes.add(Integer.valueOf(1));
    codes.add(Integer.valueOf(2));
    // Serie A starting at number 100 on bank 1, so the two clients are expected to get cheques 100
    // and 101 in the order of codes.
    ResultSet rs = call(company, "CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)", "COBRO", Integer.valueOf(1),
        date(1217), "C", date(1217), "A", Integer.valueOf(100), Boolean.TRUE, Boolean.FALSE, null, null, codes);
    while (rs.next());
    company.commit();
    // The negative collections come back as positive cheque amounts, and FCARGO equals the
    // realization date of 17 December.
    assertEquals("[100 1 60.50 " + date(1217) + "][101 2 24.20 " + date(1217) + "]",
        rows("SELECT NUMERO,CONCOD,IMPORTE,FCARGO FROM TALONARIO WHERE TIPO='C' AND BANCO=1 AND SERIE='A'"));
    assertEquals("[100 1][101 2]", rows("SELECT NUMERO,COBRO FROM COBROSTAL"));
    // Situation '2' on both collections is the paid state.
    assertEquals("[2][2]", rows("SELECT SITUACION FROM COBROS"));
  }

  /**
   * monthDay is MMDD: 1217 gives YEAR*10000+1217, the yyyymmdd value XDate is built from.
   */
  static XDate date(int monthDay) {
    return new XDate(DemoCompany.YEAR * 10000 + monthDay);
  }

  static String rows(String sql) throws Exception {
    return DemoCompany.rows(company, sql);
  }
}
