package apl.cont.call;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * J93, J98, J116: an issued and a received invoice entered through FRM_IVA as the register and the
 * import send them, with their entry and their collection or payment.
 */
class VatRegisterProceduresTest {
  static final int YEAR = DemoCompany.YEAR;
  static Connection company;

  @BeforeAll
  static void createDemoCompany() throws Exception {
    DemoCompany.open();
    company = DemoCompany.company;
  }

  @AfterAll
  static void cleanUp() throws Exception {
    DemoCompany.close();
    company = null;
  }

  @Test
  void issuedInvoiceMakesEntryAndCollection() throws Exception {
    insert("IVAREP", "V", "C", "1000", "21", "210", "7000000000");
    company.commit();
    System.out.println(query("SELECT ANYO,SERIE,NUMERO,ASIENTO,DOCUMENTO FROM IVAREP"));
    System.out.println(query("SELECT ASIENTO,LINEA,CUENTA,ESDEBE,VALOR FROM APUNTES"));
    System.out.println(query("SELECT CODIGO,CLIENTE,FECHAVEN,IMPORTE,SITUACION FROM COBROS"));
    System.out.println(query("SELECT COBRO,ANYO,SERIE,NUMERO FROM COBROSIVA"));
  }

  @Test
  void receivedInvoiceMakesEntryAndPayment() throws Exception {
    insert("IVASOP", "C", "P", "300", "21", "63", "6000000000");
    company.commit();
    System.out.println(query("SELECT ANYO,SERIE,NUMERO,ASIENTO,DOCUMENTO FROM IVASOP"));
    System.out.println(query("SELECT CODIGO,CONTIP,CONCOD,FECHAVEN,IMPORTE,SITUACION FROM PAGOS"));
    System.out.println(query("SELECT PAGO,ANYO,SERIE,NUMERO FROM PAGOSIVA"));
  }

  private static void insert(String table, String serie, String contip, String base, String rate, String tax, String account)
      throws SQLException {
    XDate date = new XDate(YEAR * 10000 + 115);
    XMap v = new XMap();
    v.put("ANYO", YEAR);
    v.put("SERIE", serie);
    v.put("NUMERO", null);
    v.put("CONTIP", contip);
    v.put("CONCOD", 1);
    v.put("FECHAREG", date);
    v.put("FECHADOC", date);
    v.put("DOCUMENTO", "F-1");
    v.put("CAMBIO", BigDecimal.ONE);
    for (int i = 1; i <= 3; i++)
      for (String c : new String[] {"IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP"})
        v.put(c + i, new BigDecimal(i == 1 && c.equals("IVABIM") ? base : i == 1 && c.equals("IVAPOR") ? rate
            : i == 1 && c.equals("IVAIMP") ? tax : "0"));
    for (String c : new String[] {"BASEEX", "PRONPAGO", "GASTOSF", "BASERET", "PORRET", "IMPRET"}) v.put(c, BigDecimal.ZERO);
    v.put("FORMAPAGO", 1);
    XArray line = new XArray();
    line.add(account);
    line.add(null);
    line.add(new BigDecimal(base));
    XArray lines = new XArray();
    lines.add(line);
    XArray params = new XArray();
    params.add(Boolean.TRUE);
    params.add(Boolean.TRUE);
    params.add(lines);
    PreparedStatement ps = company.prepareStatement("CALL FRM_IVA ('INSERT',?,?,?)");
    ps.setObject(1, table);
    ps.setObject(2, v);
    ps.setObject(3, params);
    ps.executeUpdate();
    ps.close();
  }

  private static String query(String sql) throws SQLException {
    ResultSet rs = company.createStatement().executeQuery(sql);
    StringBuilder b = new StringBuilder();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      b.append('[');
      for (int i = 1; i <= n; i++) b.append(i > 1 ? " " : "").append(rs.getObject(i));
      b.append(']');
    }
    return b.toString();
  }
}
