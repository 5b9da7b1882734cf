/*
 * Maintains accounting entries (ASIENTOS) and rejects any entry whose date falls outside the
 * PARCONT range or on or before the lock date. Deleting an entry first deletes its lines through
 * an FRM_APUNTES helper, without renumbering, and removes its attached documents. A changed date
 * is rewritten on every line through the same helper, so the line accumulations move with it. The
 * helpers are created on first use and closed with the form.
 */
package apl.cont.call;

import db.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lib.sql.call.FRM_DOCS;
import lib.sql.call.FRM_TABLE;
import lib.util.XDate;

public class FRM_ASIENTOS extends FRM_TABLE
{
  private PreparedStatement lineasStatement;
  private PreparedStatement hayApuntesStatement;
  private FRM_APUNTES apuntes;
  private FRM_DOCS docs;
  private PARCONT parcont;

  @Override
  public void configure() throws SQLException
  {
    configure("ASIENTOS", "CODIGO", true);
  }

  @Override
  public void insert() throws SQLException
  {
    selectByKey(getRow());
    // Missing values default to journal 1 and zero totals.
    setIfNull("DIARIO", 1);
    setIfNull("DEBE",  CTES.CERO);
    setIfNull("HABER", CTES.CERO);
    super.insert();
  }

  @Override
  public void update() throws SQLException
  {
    // Both the old and the new date are checked, so an entry cannot be moved out of or into a
    // locked period.
    selectByKey(getRowAnt());
    selectByKey(getRow());
    hasChanges();
    super.update();
  }

  @Override
  public void delete() throws SQLException
  {
    selectByKey(getRowAnt());
    if (apuntes == null)
    {
      apuntes = new FRM_APUNTES();
      apuntes.init(this);
    }
    // Lines come in descending LINEA order, and delete(false) skips renumbering because the whole
    // entry goes.
    Integer asiento = (Integer) getRowAnt().get("CODIGO");
    ResultSet rs = queryApuntes(asiento);
    apuntes.configure();
    while (rs.next())
    {
      apuntes.getRowAnt().set(rs);
      apuntes.delete(false);
    }
    // Documents are collected before the row is deleted, and their files are removed only after
    // super.delete() succeeds; removeDocuments has already created docs.
    List filesToDelete = removeDocuments(asiento);
    super.delete();
    docs.deleteFiles(filesToDelete);
  }

  private List removeDocuments(Integer asiento) throws SQLException
  {
    if (docs == null)
    {
      docs = new FRM_DOCS();
      docs.init(this);
    }
    return docs.deleteDocs("ASIENTOS", "CODIGO", asiento);
  }

  /**
   * Indica si el asiento asociado al fila que se va a modificar tiene apuntes.
   */
  public boolean hayApuntes() throws SQLException
  {
    if (hayApuntesStatement == null)
    {
      hayApuntesStatement = prepareStatement(
        "SELECT ASIENTO FROM APUNTES ORDER BY ASIENTO,LINEA INDEX ASIENTO=?");
      // Only the existence of one row matters, so a fetch size of 1 is enough.
      hayApuntesStatement.setFetchSize(1);
    }
    Integer codigo = getRow().getInteger("CODIGO");
    assert(codigo != null);
    hayApuntesStatement.setObject(1, codigo);
    return hayApuntesStatement.executeQuery().next();
  }

  /**
   * Only when FECHA changed, each line is loaded as both previous and current row and given the
   * new date. FRM_APUNTES.update then takes the old accumulation off and adds the new one.
   */
  private void hasChanges() throws SQLException
  {
    if (!equals(getRow().get("FECHA"), getRowAnt().get("FECHA")))
    {
      if (apuntes == null)
      {
        apuntes = new FRM_APUNTES();
        apuntes.init(this);
      }
      ResultSet rs = queryApuntes((Integer)getRow().get("CODIGO"));
      apuntes.configure();
      while (rs.next())
      {
        SQLRow row    = apuntes.getRow();
        SQLRow rowAnt = apuntes.getRowAnt();
        rowAnt.set(rs);
        row.set(rowAnt);
        row.set("FECHA", getRow().get("FECHA"));
        apuntes.update();
      }
    }
  }

  private ResultSet queryApuntes(Integer asiento) throws SQLException
  {
    if (lineasStatement == null)
      lineasStatement = prepareStatement(
        "SELECT EXCLUSIVE * FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?");
    lineasStatement.setObject(1, asiento);
    return lineasStatement.executeQuery();
  }

  /**
   * The date must lie between PARCONT dates 0 and 13 inclusive, and strictly after the lock date
   * if one is set. For example, with a range from 1 January to 31 December and a lock on 31 March,
   * 31 March fails as locked, 1 April passes, and a date in the following year fails with the
   * range message.
   */
  private void selectByKey(SQLRow row) throws SQLException
  {
    if (parcont == null)
    {
      parcont = new PARCONT();
      parcont.init(this);
    }
    XDate fecha      = row.getDate("FECHA");
    XDate ejercini   = parcont.getFecha(0);
    XDate ejerc      = parcont.getFecha(13);
    XDate fechaBloqueo = parcont.getFechaBloqueoAsientos();
    if (fecha.compareTo(ejercini) >= 0 &&
        fecha.compareTo(ejerc) <= 0)
    {
      if (fechaBloqueo != null && fecha.compareTo(fechaBloqueo) <= 0)
        throw new SQLException("Los asientos están bloqueados hasta '"+
          fechaBloqueo.getDMY()+"'.");
      return;
    }
    throw new SQLException(
      "La fecha del asiento '"+fecha.getDMY()+"' no es válida."+
      '\n'+ "Sólo se pueden introducir asientos entre las fechas '"+
      ejercini.getDMY()+"' y '"+ejerc.getDMY()+"'.");
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    close(lineasStatement);
    lineasStatement = null;
    close(hayApuntesStatement);
    hayApuntesStatement = null;
    close(apuntes);
    close(docs);
    close(parcont);
  }
}
