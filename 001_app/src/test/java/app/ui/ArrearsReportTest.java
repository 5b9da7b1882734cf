package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db.jdbc.SQLQuery;

/**
 * The arrears report as its page source asks for rows: ArrearsReport.createQuery runs INF_COBROS_DESFASE on the
 * dialog's selection (before, the page got no query and stopped on a null). Client 1 has one
 * collection due 10 days after its initial date and paid 5 days late, and one on time.
 */
class ArrearsReportTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void pageQueryListsTheClientOfADelayedCollection() throws Exception {
    PreparedStatement ps = app.getConnection().prepareStatement("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,"
        + "FECHAINI,FECHAVEN,FECHAPAG,FORMAPAGO,IMPORTE,CAMBIO,SITUACION,IMPAGASTO,RECIBIDO) VALUES (?,1,?,?,?,?,?,1,10,1,'2',FALSE,FALSE)");
    int[][] days = {{1, 301, 311, 316}, {2, 401, 401, 401}};
    for (int[] d : days) {
      ps.setObject(1, d[0]);
      ps.setObject(2, "F-" + d[0]);
      ps.setObject(3, date(d[1]));  // FECHADOC
      ps.setObject(4, date(d[1]));  // FECHAINI
      ps.setObject(5, date(d[2]));  // FECHAVEN
      ps.setObject(6, date(d[3]));  // FECHAPAG
      ps.executeUpdate();
    }
    ps.close();
    ArrearsReport[] report = new ArrearsReport[1];
    FormTestApp.onEdt(() -> report[0] = new ArrearsReport(app, app.dataModel));
    Row selection = new Row("CLIENTE", "FECHAINI", "FECHAFIN", "FORMAPAGO", "FPAGT1", "FPAGT2", "FPAGT3", "FPAGT4",
        "FPAGT5", "GESTIPO", "GESCODIGO", "IMPORTEINI", "IMPORTEFIN", "DETALLAR");
    selection.setValueByName("CLIENTE", 1);
    for (int i = 1; i <= 5; i++) selection.setValueByName("FPAGT" + i, Boolean.FALSE);
    selection.setValueByName("DETALLAR", Boolean.FALSE);
    SQLQuery q = report[0].createQuery(app.getConnection(), selection);
    assertTrue(q.hasNext());
    assertEquals(1, ((Number) q.get("CLIENTE")).intValue());
    assertEquals(1, ((Number) q.get("V.DESFASADOS")).intValue());
    assertEquals(10, ((Number) q.get("V.MAXIMO")).intValue());
    assertEquals(1, ((Number) q.get("C.DESFASADOS")).intValue());
    assertEquals(5, ((Number) q.get("C.MAXIMO")).intValue());
  }

  static lib.util.XDate date(int monthDay) {
    return new lib.util.XDate(FormTestApp.YEAR * 10000 + monthDay);
  }
}
