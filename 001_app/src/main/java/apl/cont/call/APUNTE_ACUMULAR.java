/*
 * Adds one entry line's amount to the running totals. These are the entry header in ASIENTOS, the
 * period debit or credit columns of the movement account and of each ancestor in CUENTAS, the
 * optional review columns, and the daily total in ACUMDIA. run first checks the lock date, the
 * account level and a nonzero amount. It then updates the header, applies the concept date rules
 * and only then walks the account hierarchy. Statements are prepared on first use and kept between
 * calls until close(); the period statement is rebuilt when the period changes.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

public class APUNTE_ACUMULAR extends SQLProcedure {
  private PreparedStatement updateAsientoStmt;
  private PreparedStatement updateAcumDiaStmt;
  private PreparedStatement insertAcumDiaStmt;
  private PreparedStatement selectCuentaCacumStmt;
  private PreparedStatement updateCuentaPeriodoStmt;
  private PreparedStatement updateCuentaRepasoStmt;

  /**
   * Created on the first run and reused afterwards. It supplies the movement-account length, the
   * lock date, the period of a date, and the dates from getFecha(0) and getFecha(12) used by the
   * concept rules.
   */
  private PARCONT parcont;
  /**
   * Period that the cached period statement was built for. It starts at -1, and whenever a call's
   * period differs, the statement is discarded and this value is replaced.
   */
  private int periodo = -1;
  private StringBuilder sqlBuffer = new StringBuilder();

  public void run(
    final Integer codigo,
    final XDate fecha,
    String cuenta,
    final Integer concepto,
    final boolean debe,
    final BigDecimal importe,
    final boolean acumacum,
    final boolean acumcon) throws SQLException {

    if (parcont == null) {
      parcont = new PARCONT();
      parcont.init(this);
    }

    // Entries dated on or before the lock date are refused; a null lock date means no lock.
    checkFechaBloqueo(fecha);

    // Only codes whose length equals the movement level take entries directly; shorter ancestor
    // codes are updated only through the walk below.
    if (cuenta.length() != parcont.getNivMov()) throw new SQLException("La cuenta " + cuenta + " no es de movimiento.");
    if (importe.signum() == 0) throw new SQLException("No se puede acumular un apunte nulo.");

    // Taken before the walk, because the walk overwrites cuenta and leaves it null; the daily
    // total is kept per four-character prefix.
    final String cuenta4 = cuenta.substring(0, 4);

    final int periodo2 = parcont.getPeriodo(fecha);
    // The period number is part of the column names in that statement, so a new period requires a
    // fresh prepare.
    if (periodo != periodo2) {
      close(updateCuentaPeriodoStmt);
      updateCuentaPeriodoStmt = null;
      periodo = periodo2;
    }

    updateAsiento(codigo, debe, importe);

    // With acumcon set, concept 1 is accepted only on the date of getFecha(0). Concepts 2 and 3
    // with a positive amount are accepted only on getFecha(12). Concepts 2 and 3 return right
    // after the header update, so account and daily totals are left untouched.
    if (concepto != null && concepto.intValue() == 1 && !parcont.getFecha(0).equals(fecha))
      if (acumcon) throw new SQLException("Sólo se permite apuntes con concepto 1 en la fecha " + parcont.getFecha(0).getDMY());
    if (concepto != null && (concepto.intValue() == 2 || concepto.intValue() == 3)) {
      if (!parcont.getFecha(12).equals(fecha) && importe.signum() > 0)
        throw new SQLException("Sólo se permite apuntes con concepto 2 ó 3 en la fecha " + parcont.getFecha(12).getDMY());
      return;
    }

    runRepaso(cuenta, debe, importe, acumacum);

    if (selectCuentaCacumStmt == null) selectCuentaCacumStmt = prepareStatement("SELECT CACUM FROM CUENTAS WHERE CODIGO=?");

    // Walk up the account hierarchy, accumulating on each level
    while (cuenta != null) {
      updateCuentaPeriodo(cuenta, debe, importe);

      final int nivel = cuenta.length();
      // Codes longer than five characters name their parent in CACUM. Codes of two to five
      // characters drop their last character, so 43000 goes to 4300, 430, 43 and then 4. A
      // one-character code, or a null CACUM, ends the walk.
      if (nivel > 5) {
        selectCuentaCacumStmt.setObject(1, cuenta);
        ResultSet rs = selectCuentaCacumStmt.executeQuery();
        rs.next();
        cuenta = (String) rs.getObject("CACUM");
      }
      else if (nivel > 1) {
        cuenta = cuenta.substring(0, nivel - 1);
      }
      else {
        cuenta = null;
      }
    }

    updateAcumDia(cuenta4, fecha, debe, importe);
  }

  private void checkFechaBloqueo(final XDate fecha) throws SQLException {
    final XDate fechaBloqueo = parcont.getFechaBloqueoAsientos();
    if (fechaBloqueo != null && fecha.compareTo(fechaBloqueo) <= 0)
      throw new SQLException("Los asientos están bloqueados hasta '" + fechaBloqueo.getDMY() + "'.");
  }

  /**
   * Adds the amount to one side of the header and zero to the other: debe true with 100 gives
   * DEBE+100 and HABER+0. If no row matches the code, the call fails.
   */
  private void updateAsiento(
    final Integer codigo,
    final boolean debe,
    final BigDecimal importe) throws SQLException {
    if (updateAsientoStmt == null) {
      updateAsientoStmt = prepareStatement("UPDATE ASIENTOS SET DEBE=DEBE+?,HABER=HABER+? WHERE CODIGO=?");
    }
    updateAsientoStmt.setObject(1, debe ? importe : CTES.CERO);
    updateAsientoStmt.setObject(2, debe ? CTES.CERO : importe);
    updateAsientoStmt.setObject(3, codigo);
    if (updateAsientoStmt.executeUpdate() != 1) throw new SQLException("No se ha encontrado el asiento");
  }

  private void updateAcumDia(
    final String cuenta,
    final XDate fecha,
    final boolean debe,
    final BigDecimal importe) throws SQLException {
    if (updateAcumDiaStmt == null) {
      updateAcumDiaStmt = prepareStatement("UPDATE ACUMDIA SET DEBE=DEBE+?,HABER=HABER+? WHERE CUENTA=? AND FECHA=?");
    }
    updateAcumDiaStmt.setObject(1, debe ? importe : CTES.CERO);
    updateAcumDiaStmt.setObject(2, debe ? CTES.CERO : importe);
    updateAcumDiaStmt.setObject(3, cuenta);
    updateAcumDiaStmt.setObject(4, fecha);
    // Update first, then insert. The first entry for a prefix on a given day finds no ACUMDIA row
    // and creates one holding the amount.
    if (updateAcumDiaStmt.executeUpdate() != 1) {
      if (insertAcumDiaStmt == null) {
        insertAcumDiaStmt = prepareStatement("INSERT INTO ACUMDIA (DEBE,HABER,CUENTA,FECHA) VALUES (?,?,?,?)");
      }
      insertAcumDiaStmt.setObject(1, debe ? importe : CTES.CERO);
      insertAcumDiaStmt.setObject(2, debe ? CTES.CERO : importe);
      insertAcumDiaStmt.setObject(3, cuenta);
      insertAcumDiaStmt.setObject(4, fecha);
      if (insertAcumDiaStmt.executeUpdate() != 1) throw new SQLException("Error actualizando ACUMDIA");
    }
  }

  /**
   * Public, so the review columns RDEBE and RHABER can be updated on their own. It does nothing
   * unless acumacum is set, and it touches only the given account, not its ancestors.
   */
  public void runRepaso(
    final String cuenta,
    final boolean debe,
    final BigDecimal importe,
    final boolean acumacum) throws SQLException {
    // referido al repaso
    if (!acumacum) return;

    if (updateCuentaRepasoStmt == null) {
      updateCuentaRepasoStmt = prepareStatement("UPDATE CUENTAS SET RDEBE=RDEBE+?,RHABER=RHABER+? WHERE CODIGO=?");
    }
    updateCuentaRepasoStmt.setObject(1, debe ? importe : CTES.CERO);
    updateCuentaRepasoStmt.setObject(2, debe ? CTES.CERO : importe);
    updateCuentaRepasoStmt.setObject(3, cuenta);
    if (updateCuentaRepasoStmt.executeUpdate() == 0) throw new SQLException("Error actualizando en CUENTAS");
  }

  private void updateCuentaPeriodo(
    final String cuenta,
    final boolean debe,
    final BigDecimal importe) throws SQLException {
    if (updateCuentaPeriodoStmt == null) {
      sqlBuffer.setLength(0);
      sqlBuffer.append("UPDATE CUENTAS SET ");
      // With periodo 3 this builds UPDATE CUENTAS SET DEBE3=DEBE3+?,HABER3=HABER3+? WHERE
      // CODIGO=?.
      sqlBuffer.append("DEBE" + periodo + "=");
      sqlBuffer.append("DEBE" + periodo + "+?,");
      sqlBuffer.append("HABER" + periodo + "=");
      sqlBuffer.append("HABER" + periodo + "+? ");
      sqlBuffer.append("WHERE CODIGO=?");
      updateCuentaPeriodoStmt = prepareStatement(sqlBuffer.toString());
    }
    updateCuentaPeriodoStmt.setObject(1, debe ? importe : CTES.CERO);
    updateCuentaPeriodoStmt.setObject(2, debe ? CTES.CERO : importe);
    updateCuentaPeriodoStmt.setObject(3, cuenta);
    if (updateCuentaPeriodoStmt.executeUpdate() == 0) throw new SQLException("Error actualizando en CUENTAS");
  }

  /**
   * Each statement field is nulled after closing so the lazy checks prepare it again on the next
   * run.
   */
  @Override
  public void close() throws SQLException {
    close(updateAsientoStmt);
    updateAsientoStmt = null;

    close(updateAcumDiaStmt);
    updateAcumDiaStmt = null;

    close(insertAcumDiaStmt);
    insertAcumDiaStmt = null;

    close(selectCuentaCacumStmt);
    selectCuentaCacumStmt = null;

    close(updateCuentaPeriodoStmt);
    updateCuentaPeriodoStmt = null;

    close(updateCuentaRepasoStmt);
    updateCuentaRepasoStmt = null;
    
    close(parcont);
  }
}
