/*
 * Gives consecutive codes, starting at 1, to the entries in ASIENTOS taken in date-then-code
 * order, and works as a result set that reports progress. run prepares the statements and resets
 * the position. Each next() handles entries one at a time, committing after each, for about a
 * second. It then returns the code reached and the last date seen, or null once no entry remains
 * past the position.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.sql.call.GET_COLAUTO;
import lib.util.XArray;
import lib.util.XDate;

public class ASIENTOS_RENUMERAR extends SQLResultSetProcedure {
  private PreparedStatement lockAsientos;
  private PreparedStatement selectFechaAsiento;
  private PreparedStatement updateCodigoAsiento;
  private PreparedStatement selectNextAsiento;
  private PreparedStatement selectAsientosSameFecha;

  private GET_COLAUTO colAuto;

  /**
   * The code the next entry should receive and the date of the last entry handled; together they
   * mark where the next query resumes.
   */
  private Integer currentCodigo;
  private XDate lastFecha;

  /**
   * A single row object reused for every progress report; the static type below is initialised
   * before any instance exists.
   */
  private final SQLRow returnRow = newReturnRow(returnRowType);
  final private static SQLRowType returnRowType;
  static {
    returnRowType = new SQLRowType();
    returnRowType.add("CODIGO", Types.INTEGER);
    returnRowType.add("FECHA", Types.DATE);
  }

  @Override
  public void run(final XArray args) throws SQLException {
    // Takes no arguments.
    if (args != null && args.size() != 0) throw new SQLException();

    // Releases statements left by an earlier run before preparing new ones.
    close();

    lockAsientos = prepareStatement("LOCK TABLE ASIENTOS IN EXCLUSIVE MODE");
    selectFechaAsiento = prepareStatement("SELECT FECHA FROM ASIENTOS WHERE CODIGO=?");
    updateCodigoAsiento = prepareStatement("UPDATE CASCADE ASIENTOS SET CODIGO=? WHERE CODIGO=?");
    selectNextAsiento = prepareStatement("SELECT CODIGO,FECHA FROM ASIENTOS ORDER BY FECHA,CODIGO INDEX FECHA>?,CODIGO>?");
    // Only the first row past the current position is read.
    selectNextAsiento.setFetchSize(1);
    selectAsientosSameFecha = prepareStatement("SELECT CODIGO FROM ASIENTOS ORDER BY FECHA,CODIGO INDEX FECHA=?,CODIGO<?");

    currentCodigo = Integer.valueOf(1);
    lastFecha = null;
  }

  @Override
  public SQLRow next() throws SQLException {
    final long initialTime = System.currentTimeMillis();
    // Renumber for up to one second per call, then report progress
    do {
      // The lock is taken at the start of every step, and each step ends with its own commit, so
      // every renumbered entry is saved separately.
      lockAsientos.executeUpdate();

      selectNextAsiento.setObject(1, lastFecha);
      selectNextAsiento.setObject(2, currentCodigo);
      ResultSet rs = selectNextAsiento.executeQuery();
      if (!rs.next()) {
        commit();
        return null;
      }

      final int codigo = rs.getInt("CODIGO");
      lastFecha = (XDate) rs.getDate("FECHA");

      // When currentCodigo is held by another entry, entries sharing that entry's date with codes
      // below ncodigo - 1 get fresh codes counting up from ncodigo. Only then is the found entry
      // moved to currentCodigo.
      if (codigo != currentCodigo.intValue()) {
        selectFechaAsiento.setObject(1, currentCodigo);
        rs = selectFechaAsiento.executeQuery();
        if (rs.next()) {
          int ncodigo = nextCodigo();
          selectAsientosSameFecha.setObject(1, rs.getObject("FECHA"));
          selectAsientosSameFecha.setObject(2, Integer.valueOf(ncodigo - 1));
          rs = selectAsientosSameFecha.executeQuery();
          while (rs.next()) {
            updateCodigoAsiento.setObject(1, Integer.valueOf(ncodigo++));
            updateCodigoAsiento.setObject(2, rs.getObject("CODIGO"));
            if (updateCodigoAsiento.executeUpdate() == 0) throw new SQLException();
          }
        }

        updateCodigoAsiento.setObject(1, currentCodigo);
        updateCodigoAsiento.setObject(2, Integer.valueOf(codigo));
        if (updateCodigoAsiento.executeUpdate() == 0) throw new SQLException();
      }

      commit();
      ++currentCodigo;
    } while (System.currentTimeMillis() - initialTime <= 1000L);

    // Reached only after at least one full step, because the do-while always runs once even if
    // that step takes longer than a second.
    returnRow.set(1, currentCodigo);
    returnRow.set(2, lastFecha);
    return returnRow;
  }

  /**
   * Takes a code from GET_COLAUTO for column CODIGO of ASIENTOS, creating the helper on first use;
   * close() closes it.
   */
  private int nextCodigo() throws SQLException {
    if (colAuto == null) {
      colAuto = new GET_COLAUTO();
      colAuto.init(this);
    }
    return colAuto.run(false, "ASIENTOS", "CODIGO");
  }

  @Override
  public void close() throws SQLException {
    close(lockAsientos);
    lockAsientos = null;
    
    close(selectFechaAsiento);
    selectFechaAsiento = null;
    
    close(updateCodigoAsiento);
    updateCodigoAsiento = null;
    
    close(selectNextAsiento);
    selectNextAsiento = null;

    close(selectAsientosSameFecha);
    selectAsientosSameFecha = null;

    close(colAuto);
  }
}
