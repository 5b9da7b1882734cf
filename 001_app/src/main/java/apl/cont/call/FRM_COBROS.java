/*
 * Maintains receivables (COBROS) and keeps the client's pending balance in step through
 * PAGOSPDT_ACTUALIZAR with type "C". Only rows with SITUACION "0" may be inserted or deleted, or
 * changed in anything other than OBSERV. A row that groups others allows only OBSERV changes, and
 * the client cannot change while COBROSIVA references the row. Balances are posted positive for
 * the new state and negative for the old one.
 */
package apl.cont.call;

import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;

import lib.sql.call.FRM_TABLE;

public class FRM_COBROS extends FRM_TABLE
{
  // El grupo es el codigo del cobro agrupador.
  private PreparedStatement grupoStatement;
  /**
   * Returns the grouped receivables of a deleted group row to pending with no payment date or
   * group.
   */
  private PreparedStatement unlinkStatement;
  private PreparedStatement cobrosIvaStatement;
  private PAGOSPDT_ACTUALIZAR actualizador;

  @Override
  public void configure() throws SQLException
  {
    configure("COBROS", "CODIGO", true);
  }

  @Override
  public void insert() throws SQLException
  {
    SQLRow row = getRow();
    if (!selectByKey(row))
      throw new SQLException("Sólo se pueden insertar cobros pendientes.");
    super.insert();
    updateSaldo(row, true);
  }

  @Override
  public void update() throws SQLException
  {
    // Permite modificar las observaciones de todos los cobros.
    SQLRow row = getRow();
    SQLRow rowAnt = getRowAnt();
    // OBSERV is ignored here, so an edit that only touches observations passes every status check.
    HashSet changes = row.getDifferentColumns(rowAnt);
    changes.remove("OBSERV");
    if (changes.size() > 0)
    {
      // Otros cambios solo en cobros pendientes y que no agrupan a otros.
      if (hasChanges())
        throw new SQLException("En los grupos de cobros sólo se permite modificar las observaciones");
      if (!selectByKey(rowAnt))
        throw new SQLException("En los cobros no pendientes sólo se permite modificar las observaciones.");
    }
    // Prevenir un posible dessincronizacion entre los registro de IVA y los cobros.
    if (!equals(row.get("CLIENTE"), rowAnt.get("CLIENTE")))
    {
      if (loadColumns())
        throw new SQLException("No se permite cambiar el cliente de un cobro asociado a un registro de IVA.");
    }
    super.update();
    // The balance moves only when the client or the amount changes. For example, 100 changed to
    // 120 for the same client posts -100 and then +120, a net +20.
    if (!equals(row.get("CLIENTE"), rowAnt.get("CLIENTE")) ||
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
      throw new SQLException("Sólo se pueden borrar los cobros pendientes.");
    // If the deleted row grouped any others, they are set back to pending and its amount is not
    // taken off the balance.
    boolean noAutoId = fetchAutoId(rowAnt);
    super.delete();
    if (!noAutoId)
      updateSaldo(rowAnt, false);
  }

  private boolean selectByKey(SQLRow row)
  {
    // "0" marks a pending receivable, as the error messages show.
    return row.getString("SITUACION").equals("0");
  }

  private boolean hasChanges() throws SQLException
  {
    if (grupoStatement == null)
    {
      grupoStatement = prepareStatement(
        "SELECT EXCLUSIVE GRUPO FROM COBROS ORDER BY GRUPO INDEX GRUPO=?");
      // Only existence is tested, so one fetched row is enough.
      grupoStatement.setFetchSize(1);
    }
    grupoStatement.setObject(1, getRow().get("CODIGO"));
    return grupoStatement.executeQuery().next();
  }

  private boolean fetchAutoId(SQLRow row) throws SQLException
  {
    if (unlinkStatement == null)
      unlinkStatement =
        prepareStatement(
          "UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL,GRUPO=NULL WHERE GRUPO=?");
    unlinkStatement.setObject(1, row.get("CODIGO"));
    return unlinkStatement.executeUpdate() != 0;
  }

  /**
   * The sign decides between adding the amount (true) and taking it off (false).
   */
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
    actualizador.run("C", row.getInteger("CLIENTE"), importe);
  }

  /**
   * True when a COBROSIVA row references this receivable.
   */
  private boolean loadColumns() throws SQLException
  {
    if (cobrosIvaStatement == null)
      cobrosIvaStatement = prepareStatement(
        "SELECT COBRO FROM COBROSIVA WHERE COBRO=?");
    cobrosIvaStatement.setObject(1, getRow().get("CODIGO"));
    return cobrosIvaStatement.executeQuery().next();
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    close(grupoStatement);
    grupoStatement = null;
    close(unlinkStatement);
    unlinkStatement = null;
    close(cobrosIvaStatement);
    cobrosIvaStatement = null;
    close(actualizador);
  }
}
