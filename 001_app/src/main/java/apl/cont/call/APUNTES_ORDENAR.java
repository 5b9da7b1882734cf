/*
 * Renumbers the lines of one accounting entry so they follow ESDEBE descending, then account. It
 * first confirms the entry header exists through an update that must affect exactly one row. It
 * then assigns temporary negative numbers -1, -2… in the new order. A second query negates the
 * LINEA of each row it returns, with an index condition of LINEA>0.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class APUNTES_ORDENAR extends SQLProcedure {
  private PreparedStatement entryUpdate;
  private PreparedStatement lineUpdate;
  private PreparedStatement lineCodesQuery;
  private PreparedStatement reorderQuery;

  @Override
  public void run(XArray args) throws SQLException {
    if (args.size() != 1) {
      throw new SQLException();
    }
    Integer entryId = (Integer)args.get(0);
    // The four statements are prepared together on the first run, keyed on reorderQuery, and
    // reused afterwards.
    if (reorderQuery == null) {
      entryUpdate = prepareStatement("UPDATE ASIENTOS WHERE CODIGO=?");
      lineUpdate = prepareStatement("UPDATE APUNTES SET LINEA=? WHERE ASIENTO=? AND LINEA=?");
      lineCodesQuery = prepareStatement(
          "SELECT LINEA FROM APUNTES ORDER BY ASIENTO,ESDEBE DESC,CUENTA " +
          "INDEX ASIENTO=?");
      reorderQuery = prepareStatement(
          "SELECT LINEA FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC " +
          "INDEX ASIENTO=?,LINEA>0");
    }
    entryUpdate.setObject(1,entryId);
    // Any count other than one aborts before any line is touched.
    if (entryUpdate.executeUpdate() != 1) {
      throw new SQLException();
    }
    lineUpdate.setObject(2,entryId);
    lineCodesQuery.setObject(1,entryId);
    ResultSet rs = lineCodesQuery.executeQuery();
    int lineNumber = 1;
    while (rs.next()) {
      int lineId = rs.getInt(1);
      // The scan stops at the first LINEA below 1.
      if (lineId < 1) {
        break;
      }
      // Temporary negative numbers keep the new numbering from colliding with positive numbers
      // still held by other lines of the entry.
      lineUpdate.setObject(1,Integer.valueOf(-lineNumber));
      lineUpdate.setObject(3,Integer.valueOf(lineId));
      if (lineUpdate.executeUpdate() == 0) {
        throw new SQLException();
      }
      lineNumber++;
    }
    reorderQuery.setObject(1,entryId);
    rs = reorderQuery.executeQuery();
    while (rs.next()) {
      int lineId = rs.getInt(1);
      // Each returned line gets its LINEA negated, and a row count of zero aborts.
      lineUpdate.setObject(1,Integer.valueOf(-lineId));
      lineUpdate.setObject(3,Integer.valueOf(lineId));
      if (lineUpdate.executeUpdate() == 0) {
        throw new SQLException();
      }
    }
  }

  @Override
  public void close() throws SQLException {
    close(entryUpdate);
    entryUpdate = null;
    close(lineUpdate);
    lineUpdate = null;
    close(lineCodesQuery);
    lineCodesQuery = null;
    close(reorderQuery);
    reorderQuery = null;
  }
}
