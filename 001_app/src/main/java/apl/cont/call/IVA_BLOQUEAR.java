package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Moves the VAT register lock date PARIVA.FECHABLOQ forward to the given date. The issued
 * invoices between the old and the new lock date are checked first, one batch per next() call:
 * when PARIVA.ERRNUMR is set, the numbers of every series must follow the registration dates,
 * as FRM_IVA requires when each invoice is saved. The date is stored only once the check is done;
 * the caller commits.
 */
public class IVA_BLOQUEAR extends SQLResultSetProcedure {
  private XDate fecha;
  private SQLQuery facturas;
  /** Last number seen for every ANYO:SERIE key. */
  private HashMap ultimos;
  private boolean done;

  private final SQLRow returnRow = newReturnRow(returnRowType);
  final private static SQLRowType returnRowType;
  static {
    returnRowType = new SQLRowType();
    returnRowType.add("FECHA", Types.DATE);
  }

  @Override
  public void run(final XArray args) throws SQLException {
    Iterator it = args.iterator();
    fecha = XDate.get(it.next());
    assert !it.hasNext();

    close();

    PreparedStatement stmt = prepareStatement("SELECT FECHABLOQ,ERRNUMR FROM PARIVA WHERE CODIGO=1");
    ResultSet rs = stmt.executeQuery();
    if (!rs.next()) throw new SQLException();
    XDate fechaBloqueo = (XDate) rs.getObject(1);
    boolean errorNumRep = rs.getBoolean(2);
    stmt.close();
    // Moving the lock back or clearing it is done by the client without this procedure.
    if (fecha == null || (fechaBloqueo != null && fechaBloqueo.compareTo(fecha) >= 0)) {
      throw new SQLException("La nueva fecha de bloqueo debe ser posterior a la actual.");
    }

    ultimos = new HashMap();
    done = false;
    if (errorNumRep) {
      // Deferred series and rectifying operations are left out, as in FRM_IVA.
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT ANYO,SERIE,NUMERO,FECHAREG FROM IVAREP,IVASREP S");
      sb.append(" WHERE SERIE=S.CODIGO AND S.TIPOFAC<>'D' AND S.TIPOPER<>'X'");
      if (fechaBloqueo != null) sb.append(" AND FECHAREG>?");
      sb.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO INDEX FECHAREG<?");
      facturas = newQuery(sb.toString());
      int i = 1;
      if (fechaBloqueo != null) facturas.set(i++, fechaBloqueo);
      facturas.set(i++, fecha);
      facturas.run();
    }
  }

  @Override
  public SQLRow next() throws SQLException {
    if (done) return null;
    final long initialTime = System.currentTimeMillis();
    XDate hasta = null;
    // Checks for up to one second per call, then reports the date reached.
    while (facturas != null && facturas.hasNext()) {
      Integer anyo = facturas.getInteger("ANYO");
      String serie = facturas.getString("SERIE");
      Integer numero = facturas.getInteger("NUMERO");
      hasta = facturas.getDate("FECHAREG");
      String key = anyo + ":" + serie;
      Integer anterior = (Integer) ultimos.get(key);
      if (anterior != null && anterior.intValue() > numero.intValue()) {
        throw new SQLException("La factura " + serie + "." + numero + " de fecha " + hasta.getDMY() +
            " es anterior a la factura " + serie + "." + anterior + ". Renumere o corrija las fechas antes de bloquear.");
      }
      ultimos.put(key, numero);
      facturas.next();
      if (System.currentTimeMillis() - initialTime > 1000L) {
        returnRow.set(1, hasta);
        return returnRow;
      }
    }

    PreparedStatement stmt = prepareStatement("UPDATE PARIVA SET FECHABLOQ=? WHERE CODIGO=1");
    stmt.setObject(1, fecha);
    if (stmt.executeUpdate() == 0) throw new SQLException();
    stmt.close();
    done = true;
    returnRow.set(1, fecha);
    return returnRow;
  }

  @Override
  public void close() throws SQLException {
    close(facturas);
    facturas = null;
    ultimos = null;
  }
}
