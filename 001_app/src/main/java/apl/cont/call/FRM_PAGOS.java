/*
 * Maintains payables (PAGOS) and keeps the pending balance of the subject (CONTIP, CONCOD) in step
 * through PAGOSPDT_ACTUALIZAR. Only rows with SITUACION "0" may be inserted or deleted, or changed
 * in anything other than OBSERV. The subject cannot change while PAGOSIVA references the payment.
 * Each change posts the new amount positive and the old amount negative.
 */
package apl.cont.call;

import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;

import lib.sql.call.FRM_TABLE;

public class FRM_PAGOS extends FRM_TABLE
{
  private PreparedStatement pagoIvaStatement;
  private PAGOSPDT_ACTUALIZAR actualizador;

  @Override
  public void configure() throws SQLException
  {
    configure("PAGOS", "CODIGO", true);
  }

  @Override
  public void insert() throws SQLException
  {
    SQLRow row = getRow();
    if (!selectByKey(row))
      throw new SQLException("Sólo se pueden insertar pagos pendientes.");
    super.insert();
    updateSaldo(row, true);
  }

  @Override
  public void update() throws SQLException
  {
    SQLRow row = getRow();
    SQLRow rowAnt = getRowAnt();
    HashSet changes = row.getDifferentColumns(rowAnt);
    // OBSERV is ignored, so an edit that only touches observations is allowed on any payment.
    changes.remove("OBSERV");
    if (changes.size() > 0)
    {
      if (!selectByKey(rowAnt))
        throw new SQLException("En los pagos no pendientes sólo se permite modificar las observaciones.");
    }
    // Prevenir un posible dessincronizacion entre los registro de IVA y los pagos.
    boolean changeSujeto =
      !equals(row.get("CONTIP"), rowAnt.get("CONTIP")) ||
      !equals(row.get("CONCOD"), rowAnt.get("CONCOD"));
    if (changeSujeto && hasChanges())
      throw new SQLException("No se permite cambiar el sujeto pasivo de un pago asociado a un registro de IVA.");
    super.update();
    // Old amounts are taken from the old subject and new ones added to the new subject, e.g.
    // moving 80 from one supplier to another posts -80 and then +80.
    if (changeSujeto||
        !equals(row.get("IMPORTE"), rowAnt.get("IMPORTE")))
    {
      updateSaldo(rowAnt, false);
      updateSaldo(row, true);
    }
  }

  @Override
  public void delete() throws SQLException
  {
    SQLRow rowAnt = getRowAnt();
    if (!selectByKey(rowAnt))
      throw new SQLException("Sólo se pueden borrar los pagos pendientes.");
    super.delete();
    updateSaldo(rowAnt, false);
  }

  private boolean selectByKey(SQLRow row)
  {
    // "0" marks a pending payment, as the error messages show.
    return row.getString("SITUACION").equals("0");
  }

  private void updateSaldo(SQLRow row, boolean sign) throws SQLException
  {
    BigDecimal importe = row.getBigDecimal("IMPORTE");
    if (!sign)
      importe = importe.negate();
    if (actualizador == null)
    {
      actualizador = new PAGOSPDT_ACTUALIZAR();
      actualizador.init(this);
    }
    actualizador.run(row.getString("CONTIP"),
                     row.getInteger("CONCOD"),
                     importe);
  }

  /**
   * True when a PAGOSIVA row references this payment.
   */
  private boolean hasChanges() throws SQLException
  {
    if (pagoIvaStatement == null)
    {
      pagoIvaStatement = prepareStatement(
        "SELECT PAGO FROM PAGOSIVA WHERE PAGO=?");
    }
    pagoIvaStatement.setObject(1, getRow().get("CODIGO"));
    return pagoIvaStatement.executeQuery().next();
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    close(pagoIvaStatement);
    pagoIvaStatement = null;
    close(actualizador);
  }
}
