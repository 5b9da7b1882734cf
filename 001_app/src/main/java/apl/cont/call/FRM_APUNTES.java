/*
 * Maintains journal lines (APUNTES, keyed by ASIENTO and LINEA) through the generic table form.
 * After each change it feeds the signed amount to APUNTE_ACUMULAR. The base run performs the
 * action, and dispatch then reads the DEBE and HABER totals of the affected entry from ASIENTOS
 * into the result. Insert and update first normalise the row with hasChanges. Delete can renumber
 * the lines that follow the deleted one.
 */
package apl.cont.call;

import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.sql.call.FRM_TABLE;
import lib.util.XArray;

public class FRM_APUNTES extends FRM_TABLE
{
  private PreparedStatement updateLineaStatement;
  private PreparedStatement saldosStatement;
  /**
   * Created on first use, shared by every operation and closed in close.
   */
  private APUNTE_ACUMULAR acumulador;

  @Override
  public void run(XArray params) throws SQLException
  {
    super.run(params);
    String action = (String)params.get(0);
    dispatch(action);
  }

  @Override
  protected void buildResultType(SQLRowType rowType)
  {
    super.buildResultType(rowType);
    rowType.add("DEBETOT",  Types.DECIMAL);
    rowType.add("HABERTOT", Types.DECIMAL);
  }

  @Override
  public void configure() throws SQLException
  {
    configure("APUNTES", "ASIENTO,LINEA");
  }

  @Override
  public void insert() throws SQLException
  {
    SQLRow row = getRow();
    setIfNull("REPASO", false);
    hasChanges();
    super.insert();
    // true adds the amount of the line just inserted.
    acumularApunte(row, true);
    // A non-null additional parameter also stops hasChanges from flipping signs, so in a double
    // insert a negative VALOR is kept as it is.
    Boolean doble = (Boolean)getAdditionalParameter();
    if (doble != null && doble)
    {
      // Inserción doble: se intercambian cuenta y contrapartida.
      String cuenta = row.getString("CUENTA");
      row.set("CUENTA", row, "CONTRAP");
      row.set("CONTRAP", cuenta);
      row.set("ESDEBE" , !row.getBoolean("ESDEBE"));
      row.setNull("IMPUTACION");
      row.set("LINEA", Integer.valueOf(((Integer)row.get("LINEA")).intValue() + 1));
      super.insert();
      acumularApunte(row, true);
    }
  }

  @Override
  public void update() throws SQLException
  {
    hasChanges();
    super.update();
    // The old amounts are taken off (sign false) before the new ones are added.
    acumularApunte(getRowAnt(), false);
    acumularApunte(getRow(), true);
  }

  @Override
  public void delete() throws SQLException
  {
    delete(true);
  }

  public void delete(boolean reenumerar) throws SQLException
  {
    SQLRow rowAnt = getRowAnt();
    Integer asiento = (Integer)rowAnt.get("ASIENTO");
    Integer linea   = (Integer)rowAnt.get("LINEA");
    super.delete();
    acumularApunte(getRowAnt(), false);
    if (reenumerar)
    {
      if (updateLineaStatement == null)
        updateLineaStatement = prepareStatement(
          "UPDATE APUNTES SET LINEA=? WHERE ASIENTO=? AND LINEA=?");
      updateLineaStatement.setObject(2, asiento);
      int n = linea.intValue();
      for (;;)
      {
        updateLineaStatement.setObject(1, Integer.valueOf(n));
        updateLineaStatement.setObject(3, Integer.valueOf(++n));
        if (updateLineaStatement.executeUpdate() != 1)
          break;
      }
    }
  }

  /**
   * Rejects a zero VALOR. With no additional parameter, a negative value is turned into a positive
   * one on the other side, e.g. a debit of -50 becomes a credit of 50. DOCUM is cut to 20
   * characters and trimmed.
   */
  private void hasChanges() throws SQLException
  {
    SQLRow row      = getRow();
    boolean esDebe  = row.getBoolean("ESDEBE");
    BigDecimal valor= row.getBigDecimal("VALOR");
    String docum    = row.getString("DOCUM");
    boolean changeSigns = getAdditionalParameter() == null;
    int signo = valor.signum();
    if (signo == 0)
      throw new SQLException("No se puede insertar un apunte nulo.");
    if (signo < 0 && changeSigns)
    {
      row.set("ESDEBE", !esDebe);
      row.set("VALOR",  valor.negate());
    }
    if (docum != null && docum.length() > 20)
    {
      docum = docum.substring(0, 20).trim();
      row.set("DOCUM", docum);
    }
  }

  /**
   * The last argument tells the accumulator whether the row is the current row or the previous
   * state.
   */
  private void acumularApunte(SQLRow row, boolean sign) throws SQLException
  {
    if (acumulador == null)
    {
      acumulador = new APUNTE_ACUMULAR();
      acumulador.init(this);
    }
    BigDecimal valor = row.getBigDecimal("VALOR");
    if (!sign)
      valor = valor.negate();
    acumulador.run((Integer)row.get("ASIENTO"),
                   row.getDate("FECHA"),
                   row.getString("CUENTA"),
                   (Integer)row.get("CONCEP"),
                   row.getBoolean("ESDEBE"),
                   valor,
                   row.getBoolean("REPASO"),
                   row == getRow());
  }


  /**
   * rs.next() is not checked, so the entry is expected to exist in ASIENTOS.
   */
  private void dispatch(String action) throws SQLException
  {
    if (saldosStatement == null)
      saldosStatement = prepareStatement(
        "SELECT DEBE,HABER FROM ASIENTOS WHERE CODIGO=?");
    saldosStatement.setObject(1, setOrder(action));
    ResultSet rs = saldosStatement.executeQuery();
    rs.next();
    getResult().set("DEBETOT",  rs, "DEBE");
    getResult().set("HABERTOT", rs, "HABER");
  }

  /**
   * INSERT and UPDATE use the new row's entry, DELETE the old row's; any other action raises
   * AssertionError.
   */
  private Object setOrder(String action)
  {
    if (action.equals("INSERT") || action.equals("UPDATE"))
    {
      return getRow().get("ASIENTO");
    }
    else
    if (action.equals("DELETE"))
    {
      return getRowAnt().get("ASIENTO");
    }
    else
      throw new AssertionError();
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    close(updateLineaStatement);
    updateLineaStatement = null;
    close(saldosStatement);
    saldosStatement = null;
    close(acumulador);
  }
}
