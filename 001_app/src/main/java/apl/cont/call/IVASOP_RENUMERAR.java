package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Renumbers the received-VAT register of one year so that, within each series, NUMERO runs
 * 1, 2, 3... in FECHAREG, NUMERO order. UPDATE CASCADE carries the new number to the rows that
 * refer to the invoice. Works one batch per next() call, like ASIENTOS_RENUMERAR.
 */
public class IVASOP_RENUMERAR extends SQLResultSetProcedure {
  private PreparedStatement lockIvaSop;
  private PreparedStatement updateNumeroIvaSop;

  private Integer anyo;
  /** One list of invoices per series, each in the order the new numbers follow. */
  private List series;
  private int serieIndex;
  private int position;
  /** Current number of every invoice of the series being processed, keyed by that number. */
  private HashMap byNumero;
  private int maxNumero;

  private final SQLRow returnRow = newReturnRow(returnRowType);
  final private static SQLRowType returnRowType;
  static {
    returnRowType = new SQLRowType();
    returnRowType.add("NUMERO", Types.INTEGER);
    returnRowType.add("FECHAREG", Types.DATE);
  }

  /** An invoice of the register: its series, its current number and its registration date. */
  private static class Factura {
    String serie;
    int numero;
    XDate fecha;
  }

  @Override
  public void run(final XArray args) throws SQLException {
    Iterator it = args.iterator();
    anyo = (Integer) it.next();
    assert !it.hasNext();

    // Releases statements left over from an earlier run before preparing new ones.
    close();

    lockIvaSop = prepareStatement("LOCK TABLE IVASOP IN EXCLUSIVE MODE");
    lockIvaSop.executeUpdate();
    updateNumeroIvaSop = prepareStatement("UPDATE CASCADE IVASOP SET NUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");

    PreparedStatement stmt = prepareStatement("SELECT FECHABLOQ FROM PARIVA WHERE CODIGO=1");
    ResultSet rs = stmt.executeQuery();
    XDate fechaBloqueo = rs.next() ? (XDate) rs.getObject(1) : null;
    stmt.close();

    // The register is read in key order and split by series.
    stmt = prepareStatement("SELECT SERIE,NUMERO,FECHAREG FROM IVASOP ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?");
    stmt.setObject(1, anyo);
    rs = stmt.executeQuery();
    series = new ArrayList();
    List current = null;
    String lastSerie = null;
    while (rs.next()) {
      Factura f = new Factura();
      f.serie = rs.getString(1);
      f.numero = rs.getInt(2);
      f.fecha = (XDate) rs.getDate(3);
      if (current == null || !f.serie.equals(lastSerie)) {
        current = new ArrayList();
        series.add(current);
        lastSerie = f.serie;
      }
      current.add(f);
    }
    stmt.close();

    // Within a series the new order is by date, and the old number breaks ties.
    Comparator byFecha = new Comparator() {
      public int compare(Object a, Object b) {
        Factura fa = (Factura) a;
        Factura fb = (Factura) b;
        int c = fa.fecha.compareTo(fb.fecha);
        return c != 0 ? c : fa.numero - fb.numero;
      }
    };
    for (Iterator is = series.iterator(); is.hasNext();) {
      List facturas = (List) is.next();
      Collections.sort(facturas, byFecha);
      // An invoice inside the locked period must keep its number.
      for (int i = 0; i < facturas.size(); i++) {
        Factura f = (Factura) facturas.get(i);
        if (f.numero != i + 1 && fechaBloqueo != null && fechaBloqueo.compareTo(f.fecha) >= 0) {
          throw new SQLException("El registro de IVA está bloqueado hasta la fecha '" +
              fechaBloqueo.getDMY() + "'.");
        }
      }
    }

    serieIndex = 0;
    position = 0;
    byNumero = null;
  }

  @Override
  public SQLRow next() throws SQLException {
    final long initialTime = System.currentTimeMillis();
    Factura f = null;
    // Renumber for up to one second per call, then report progress
    do {
      if (serieIndex >= series.size()) {
        if (f == null) return null;
        break;
      }
      List facturas = (List) series.get(serieIndex);
      if (byNumero == null) startSerie(facturas);

      // The table is locked at the start of every pass, and every pass ends with a commit.
      lockIvaSop.executeUpdate();

      f = (Factura) facturas.get(position);
      int nuevo = position + 1;
      if (f.numero != nuevo) {
        // The invoice holding the new number moves past the highest number of the series first.
        Factura holder = (Factura) byNumero.get(Integer.valueOf(nuevo));
        if (holder != null) renumber(holder, ++maxNumero);
        renumber(f, nuevo);
      }
      commit();

      if (++position >= facturas.size()) {
        ++serieIndex;
        position = 0;
        byNumero = null;
      }
    } while (System.currentTimeMillis() - initialTime <= 1000L);

    // The progress row holds the last number assigned and the date of that invoice.
    returnRow.set(1, Integer.valueOf(f.numero));
    returnRow.set(2, f.fecha);
    return returnRow;
  }

  private void startSerie(List facturas) {
    byNumero = new HashMap();
    maxNumero = 0;
    for (Iterator it = facturas.iterator(); it.hasNext();) {
      Factura f = (Factura) it.next();
      byNumero.put(Integer.valueOf(f.numero), f);
      if (f.numero > maxNumero) maxNumero = f.numero;
    }
  }

  private void renumber(Factura f, int numero) throws SQLException {
    updateNumeroIvaSop.setObject(1, Integer.valueOf(numero));
    updateNumeroIvaSop.setObject(2, anyo);
    updateNumeroIvaSop.setObject(3, f.serie);
    updateNumeroIvaSop.setObject(4, Integer.valueOf(f.numero));
    if (updateNumeroIvaSop.executeUpdate() == 0) throw new SQLException();
    byNumero.remove(Integer.valueOf(f.numero));
    f.numero = numero;
    byNumero.put(Integer.valueOf(numero), f);
  }

  @Override
  public void close() throws SQLException {
    close(lockIvaSop);
    lockIvaSop = null;

    close(updateNumeroIvaSop);
    updateNumeroIvaSop = null;

    series = null;
    byNumero = null;
  }
}
