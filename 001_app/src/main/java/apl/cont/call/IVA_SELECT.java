/*
 * Gathers three facts about one VAT record key: whether any collection or payment is linked, the
 * account and allocation breakdown, and, for purchase types, the key of the IVASOP record whose
 * TRDU columns point at it. run fills one reusable row in that order, and next hands it out once.
 * The tipo argument chooses the tables: "C" uses COBROSIVA and IVADREP, while "P" and "A" use
 * PAGOSIVA and IVADSOP. Statements are cached until tipo changes.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class IVA_SELECT extends SQLResultSetProcedure {

  private PreparedStatement cobrosPagosStatement;
  private PreparedStatement desgloseStatement;
  private PreparedStatement traduccionStatement;
  private String tipo;
  private boolean done;
  private final SQLRow returnRow = newReturnRow(rowType);
  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("HAYCYP",Types.BIT);
    rowType.add("DESGLOSE",Types.ARRAY);
    rowType.add("TRDUANYO",Types.INTEGER);
    rowType.add("TRDUSERIE",Types.CHAR);
    rowType.add("TRDUNUMERO",Types.INTEGER);
  }

  @Override
  public void run(XArray args) throws SQLException {
    Iterator it = args.iterator();
    Integer anyo = (Integer) it.next();
    String serie = (String) it.next();
    Integer numero = (Integer) it.next();
    // toString accepts any argument whose text is the type code.
    String newTipo = it.next().toString();
    assert !it.hasNext();
    // A new type closes the cached statements, since their SQL names type-specific tables.
    if (!newTipo.equals(tipo)) {
      close();
      tipo = newTipo;
    }
    // Clears the previous run's values, so the TRDU fields stay null when no match is found or
    // tipo is "C".
    returnRow.setNulls();
    fillHayCyp(anyo,serie,numero);
    fillDesglose(anyo,serie,numero);
    fillTraduccion(anyo,serie,numero);
    done = true;
  }

  private void fillHayCyp(Integer anyo, String serie, Integer numero)
   throws SQLException {
    if (cobrosPagosStatement == null) {
      String t;
      if (tipo.equals("C")) t = "COBROSIVA";
      else if (tipo.equals("P") || tipo.equals("A")) t = "PAGOSIVA";
      else throw new AssertionError();
      cobrosPagosStatement = getConnection().prepareStatement(
       "SELECT ANYO FROM "+t+" ORDER BY "+
       "ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
      // Only existence matters here, so a single row is fetched.
      cobrosPagosStatement.setFetchSize(1);
    }
    int index = 1;
    cobrosPagosStatement.setObject(index++,anyo);
    cobrosPagosStatement.setObject(index++,serie);
    cobrosPagosStatement.setObject(index++,numero);
    ResultSet rs = cobrosPagosStatement.executeQuery();
    // HAYCYP is true when at least one collection or payment row exists for the key.
    returnRow.set("HAYCYP",rs.next());
  }

  private void fillDesglose(Integer anyo, String serie, Integer numero)
   throws SQLException {
    if (desgloseStatement == null) {
      String t;
      if (tipo.equals("C")) t = "IVADREP";
      else if (tipo.equals("P") || tipo.equals("A")) t = "IVADSOP";
      else throw new AssertionError();
      desgloseStatement = getConnection().prepareStatement(
       "SELECT CUENTA,C.NOMBRE,IMPUTACION,I.NOMBRE,IMPORTE FROM "+t+
       ",CUENTAS C,IMPUTACIONES I "+
       "WHERE CUENTA=C.CODIGO AND IMPUTACION=I.CODIGO "+
       "ORDER BY ANYO,SERIE,NUMERO,CUENTA,IMPUTACION "+
       "INDEX ANYO=?,SERIE=?,NUMERO=?");
      desgloseStatement.setFetchSize(100);
    }
    int index = 1;
    desgloseStatement.setObject(index++,anyo);
    desgloseStatement.setObject(index++,serie);
    desgloseStatement.setObject(index++,numero);
    ResultSet rs = desgloseStatement.executeQuery();
    // Each element is a five-item array of account, account name, allocation, allocation name and
    // amount; the result is empty when there is no breakdown.
    XArray lines = new XArray();
    while (rs.next()) {
      XArray line = new XArray();
      lines.add(line);
      line.add(rs.getObject("CUENTA"));
      line.add(rs.getObject("C.NOMBRE"));
      line.add(rs.getObject("IMPUTACION"));
      line.add(rs.getObject("I.NOMBRE"));
      line.add(rs.getObject("IMPORTE"));
    }
    returnRow.set("DESGLOSE",lines);
  }

  private void fillTraduccion(Integer anyo, String serie, Integer numero)
   throws SQLException {
    // Sales have no translation lookup.
    if (tipo.equals("C")) return;
    assert tipo.equals("P") || tipo.equals("A");
    if (traduccionStatement == null) {
      // Finds an IVASOP row whose TRDU key equals the given record; only the first match is used.
      traduccionStatement = prepareStatement("SELECT ANYO,SERIE,NUMERO FROM IVASOP ORDER BY TRDUANYO,TRDUSERIE,TRDUNUMERO INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");
      traduccionStatement.setFetchSize(1);
    }
    int index = 1;
    traduccionStatement.setObject(index++,anyo);
    traduccionStatement.setObject(index++,serie);
    traduccionStatement.setObject(index++,numero);
    ResultSet rs = traduccionStatement.executeQuery();
    if (rs.next()) {
      returnRow.set("TRDUANYO",rs,"ANYO");
      returnRow.set("TRDUSERIE",rs,"SERIE");
      returnRow.set("TRDUNUMERO",rs,"NUMERO");
    }
  }

  @Override
  public SQLRow next() {
    // The row is returned once after each run, then null.
    boolean b = done;
    done = false;
    return b ? returnRow : null;
  }

  @Override
  public void close() throws SQLException {
    // Nulled so the next run prepares statements for the current type.
    close(cobrosPagosStatement);
    cobrosPagosStatement = null;
    close(desgloseStatement);
    desgloseStatement = null;
    close(traduccionStatement);
    traduccionStatement = null;
  }
}
