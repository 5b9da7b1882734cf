/*
 * Streams the rows of one payment remittance as a flat result: a bank row, then for each TALONARIO
 * row of the remittance one row with its contact and due data, then one row per linked PAGOS entry
 * and per linked COBROS entry. run only opens the bank query, and each row that next() emits from
 * an outer cursor opens the cursor one level in. next() always tries the innermost cursor first,
 * so every inner level is drained before the outer cursor moves on. A single returnRow is filled
 * in place, so columns set by an outer row stay visible in the inner rows until they are
 * overwritten or cleared.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

import lib.util.XArray;

public class DOMPAGOS_DISCO extends SQLResultSetProcedure
{
  /**
   * Remittance code taken from run; it is bound to both the bank query and the talonario query.
   */
  private Integer dompagoCodigo;
  /**
   * Numbers the PAGO column within one talonario; advance resets it to 1.
   */
  private int pagoCounter;

  private SQLQuery bancoQuery;
  private SQLQuery talonarioQuery;
  private SQLQuery pagosQuery;
  private SQLQuery cobrosQuery;

  /**
   * The same instance is returned by every next() call, so a caller must read it before calling
   * next() again.
   */
  private final SQLRow returnRow;
  private static final SQLRowType returnRowType;
  static
  {
    returnRowType = new SQLRowType();
    returnRowType.add("FECHA" , Types.DATE   );
    returnRowType.add("DOMSUFIJO"   , Types.CHAR);
    returnRowType.add("IBAN" , Types.CHAR);
    returnRowType.add("ENTIDAD"   , Types.CHAR);
    returnRowType.add("SUCURSAL"  , Types.CHAR);
    returnRowType.add("DCONTROL"   , Types.CHAR);
    returnRowType.add("NCUENTA"   , Types.CHAR);
    returnRowType.add("TALONARIO" , Types.INTEGER);
    returnRowType.add("FECHAVEN" , Types.DATE   );
    returnRowType.add("DNICIF" , Types.CHAR   );
    returnRowType.add("NOMBRE" , Types.CHAR   );
    returnRowType.add("DOMICILIO" , Types.CHAR   );
    returnRowType.add("CPOSTAL" , Types.CHAR   );
    returnRowType.add("POBLACION" , Types.CHAR   );
    returnRowType.add("PROVINCIA" , Types.CHAR   );
    returnRowType.add("PAIS" , Types.CHAR   );
    returnRowType.add("PAGO" , Types.INTEGER);
    returnRowType.add("FECHADOC" , Types.DATE   );
    returnRowType.add("IMPORTE"  , Types.DECIMAL);
    returnRowType.add("DOCUMENTO" , Types.CHAR);
  }

  public DOMPAGOS_DISCO()
  {
    returnRow = newReturnRow(returnRowType);
  }

  @Override
  public void run(XArray params)
  {
    // Exactly one parameter is expected, the remittance code as an Integer; any other type fails
    // the cast.
    assert (params.size() == 1);
    dompagoCodigo = (Integer)params.get(0);
    // Only the bank cursor is opened here; talonarios are loaded when next() emits the bank row.
    loadBanco();
  }

  private void loadBanco()
  {
    // Each query is built once and reused, so later calls only rebind parameters and rerun it.
    if (bancoQuery == null)
      bancoQuery = newQuery(
        "SELECT FECHA,"+
                "B.DOMSUFIJO,"+
                "B.IBAN,"+
                "B.ENTIDAD,"+
                "B.SUCURSAL,"+
                "B.DCONTROL,"+
                "B.NCUENTA" +
        " FROM DOMPAGOS,BANCOS B" +
        " WHERE CODIGO=?" +
          " AND BANCO=B.CODIGO");
    bancoQuery.set(1, dompagoCodigo);
    bancoQuery.run();
  }

  private void loadTalonarios()
  {
    // The only placeholder is in the INDEX clause (DOMPAGO=?) and is bound to the remittance code
    // below.
    if (talonarioQuery == null)
      talonarioQuery = newQuery(
        "SELECT TIPO,"+
                "BANCO,"+
                "SERIE,"+
                "NUMERO,"+
                "FECHAVEN,"+
                "IMPORTE,"+
                "C.DNICIF,"+
                "C.NOMBREF,"+
                "C.DOMICILIO,"+
                "C.DOMICILIO2,"+
                "C.CPOSTAL,"+
                "C.POBLACION,"+
                "C.PROVINCIA,"+
                "C.PAIS" +
        " FROM TALONARIO,CONTACTOS C" +
        " WHERE CONTIP=C.TIPO" +
          " AND CONCOD=C.CODIGO" +
        " ORDER BY DOMPAGO,CONTIP,CONCOD,TIPO,BANCO,SERIE,NUMERO INDEX" +
        " DOMPAGO=?");
    talonarioQuery.set(1, dompagoCodigo);
    talonarioQuery.run();
  }

  /**
   * Opens the payments and collections of the talonario row the cursor is on, so it must run
   * before talonarioQuery.next().
   */
  private void advance()
  {
    loadPagos();
    loadCobros();

    pagoCounter = 1;

    // A talonario is expected to carry payments or collections, but never both.
    assert (!pagosQuery.hasNext() || !cobrosQuery.hasNext());
  }

  private void loadPagos()
  {
    if (pagosQuery == null)
      pagosQuery = newQuery(
        "SELECT E.FECHADOC," +
               "E.CAMBIO," +
               "E.IMPORTE," +
               "E.DOCUMENTO" +
        " FROM PAGOSTAL,PAGOS E" +
        " WHERE PAGO=E.CODIGO" +
        " ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX" +
        " TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
    // Positions 1 to 4 match the placeholders in the INDEX clause order TIPO, BANCO, SERIE,
    // NUMERO.
    int pos = 1;
    pagosQuery.set(pos++, talonarioQuery.get("TIPO"));
    pagosQuery.set(pos++, talonarioQuery.get("BANCO"));
    pagosQuery.set(pos++, talonarioQuery.get("SERIE"));
    pagosQuery.set(pos++, talonarioQuery.get("NUMERO"));
    pagosQuery.run();
  }

  private void loadCobros()
  {
    if (cobrosQuery == null)
      cobrosQuery = newQuery(
        "SELECT E.FECHADOC," +
               "E.CAMBIO," +
               "E.IMPORTE," +
               "E.DOCUMENTO" +
        " FROM COBROSTAL,COBROS E" +
        " WHERE COBRO=E.CODIGO" +
        " ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO INDEX" +
        " TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
    int pos = 1;
    cobrosQuery.set(pos++, talonarioQuery.get("TIPO"));
    cobrosQuery.set(pos++, talonarioQuery.get("BANCO"));
    cobrosQuery.set(pos++, talonarioQuery.get("SERIE"));
    cobrosQuery.set(pos++, talonarioQuery.get("NUMERO"));
    cobrosQuery.run();
  }

  /**
   * Joins the two address lines with one space and skips null parts, e.g. "Calle Mayor 1" and "2B"
   * give "Calle Mayor 1 2B", and only "2B" gives "2B" with no leading space. It returns null
   * instead of an empty string.
   */
  private String getDomicilio()
  {
    StringBuilder sb = new StringBuilder();
    String s;
    if ((s = talonarioQuery.getString("C.DOMICILIO")) != null)
      sb.append(s);
    if ((s = talonarioQuery.getString("C.DOMICILIO2")) != null)
    {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(s);
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  /**
   * Converts the entry amount with its CAMBIO and rounds it HALF_UP to 2 decimals, e.g. 100 ×
   * 1.16667 = 116.667 becomes 116.67. Collections are negated, so the same collection gives
   * -116.67. The talonario and contact columns keep the values of the talonario row. The cursor is
   * advanced after the copy, so the next call sees the following entry.
   */
  public SQLRow nextEfecto(SQLQuery efectoQuery)
  {
    BigDecimal cambio = efectoQuery.getBigDecimal("E.CAMBIO");
    BigDecimal importe =
      efectoQuery.getBigDecimal("E.IMPORTE").multiply(cambio).setScale(2,
        RoundingMode.HALF_UP);
    if (efectoQuery == cobrosQuery)
    {
      importe = importe.negate();
    }
    else
    {
      assert (efectoQuery == pagosQuery);
    }
    // Post-increment: the first entry of a talonario gets 1, the next 2, and so on.
    returnRow.set("PAGO", pagoCounter++);
    returnRow.set("FECHADOC", efectoQuery,"E.FECHADOC");
    returnRow.set("IMPORTE" , importe);
    returnRow.set("DOCUMENTO" , efectoQuery,"E.DOCUMENTO");
    efectoQuery.next();
    return returnRow;
  }

  @Override
  public SQLRow next()
  {
    // This order, innermost first, keeps each talonario's entries directly after its own row and
    // before the next talonario.
    if (pagosQuery != null && pagosQuery.hasNext())
    {
      return nextEfecto(pagosQuery);
    }
    if (cobrosQuery != null && cobrosQuery.hasNext())
    {
      return nextEfecto(cobrosQuery);
    }
    if (talonarioQuery != null && talonarioQuery.hasNext())
    {
      // Clears the entry columns left over from the last entry of the previous talonario.
      returnRow.setNull("PAGO");
      returnRow.setNull("FECHADOC");
      returnRow.setNull("IMPORTE");
      returnRow.setNull("DOCUMENTO");
      returnRow.set("TALONARIO" , talonarioQuery,"NUMERO");
      returnRow.set("FECHAVEN" , talonarioQuery,"FECHAVEN");
      // Here IMPORTE holds the talonario amount; entry rows later overwrite it with their own
      // signed amount.
      returnRow.set("IMPORTE" , talonarioQuery,"IMPORTE");
      returnRow.set("DNICIF" , talonarioQuery,"C.DNICIF");
      returnRow.set("NOMBRE" , talonarioQuery,"C.NOMBREF");
      returnRow.set("DOMICILIO" , getDomicilio());
      returnRow.set("CPOSTAL" , talonarioQuery,"C.CPOSTAL");
      returnRow.set("POBLACION" , talonarioQuery,"C.POBLACION");
      returnRow.set("PROVINCIA" , talonarioQuery,"C.PROVINCIA");
      returnRow.set("PAIS" , talonarioQuery,"C.PAIS");
      // advance reads the key columns of the current talonario, so it has to come before
      // talonarioQuery.next().
      advance();
      talonarioQuery.next();
      return returnRow;
    }
    if (bancoQuery != null && bancoQuery.hasNext())
    {
      // Clears every column, including talonario and contact data left over from an earlier bank
      // row.
      returnRow.setNulls();
      returnRow.set("FECHA" , bancoQuery);
      returnRow.set("DOMSUFIJO" , bancoQuery, "B.DOMSUFIJO");
      returnRow.set("IBAN" , bancoQuery, "B.IBAN");
      returnRow.set("ENTIDAD" , bancoQuery, "B.ENTIDAD");
      returnRow.set("SUCURSAL" , bancoQuery,"B.SUCURSAL");
      returnRow.set("DCONTROL" , bancoQuery,"B.DCONTROL");
      returnRow.set("NCUENTA" , bancoQuery,"B.NCUENTA");
      // The talonarios are bound to the remittance code, not to the bank row, and are loaded
      // before the bank cursor moves.
      loadTalonarios();
      bancoQuery.next();
      return returnRow;
    }
    // null marks the end of the result.
    return null;
  }

  @Override
  public void close()
  {
    // Setting each query to null makes next() skip it, and makes the next run build it again.
    close(bancoQuery);
    bancoQuery = null;
    close(talonarioQuery);
    talonarioQuery = null;
    close(pagosQuery);
    pagosQuery = null;
    close(cobrosQuery);
    cobrosQuery = null;
  }
}
