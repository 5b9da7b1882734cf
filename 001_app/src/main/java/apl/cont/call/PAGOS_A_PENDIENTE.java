/*
 * Puts a paid payment back to pending and rebuilds the accounting entry of the group it was paid
 * through. run locks the payment row, checks its situation, resets it and hands its contact and
 * amount to PAGOSPDT_ACTUALIZAR. When the payment was booked through a group entry, run also
 * unlinks it from the group and rewrites that entry's lines from the payments still in the group.
 * Statements are prepared on each run and released by close, while the three helper objects are
 * created on first use, initialised once with this procedure and reused across runs.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

public class PAGOS_A_PENDIENTE extends SQLProcedure {
    /**
     * Payment being processed, stored by run and read by the helpers, so the helpers are only
     * meaningful after run has set it.
     */
    private Integer pagoId;
    private PreparedStatement updatePagoStmt;
    private PreparedStatement selectPagoStmt;
    private PreparedStatement deleteGrupoStmt;
    private PreparedStatement checkTalonStmt;
    private PreparedStatement selectGrupoStmt;
    private PreparedStatement selectApunteStmt;
    private PreparedStatement deleteAsientoStmt;
    /**
     * Helpers created on first use; close closes them but keeps the references, so init runs only
     * once per instance.
     */
    private PAGOSPDT_ACTUALIZAR actualizador;
    private PAGOS_REALIZAR realizador;
    private FRM_APUNTES apuntesForm;

    @Override
    public void run(XArray params) throws SQLException {
        // Exactly one parameter, the payment code, is accepted.
        if (params.size() != 1) {
            throw new SQLException();
        }
        pagoId = (Integer) params.get(0);
        // Releases any statements still open from an earlier run before new ones are prepared.
        close();
        // Columns are read by position in the order listed; the outer joins still return the
        // payment row when it has no group, leaving the group columns null.
        selectPagoStmt = prepareStatement("SELECT EXCLUSIVE SITUACION," +
            "CONTIP,CONCOD,IMPORTE,G.ASIENTO,P.GRUPO,G.CONCEP,G.CONTRAP,A.FECHA " +
            "FROM PAGOS,PAGOSG P,GPAGOS G,ASIENTOS A " +
            "WHERE CODIGO=? AND CODIGO*=P.PAGO AND P.GRUPO*=G.CODIGO AND G.ASIENTO*=A.CODIGO");
        selectPagoStmt.setObject(1, pagoId);
        ResultSet rs = selectPagoStmt.executeQuery();
        rs.next();
        int i = 1;
        // Only a payment in situation '2' can be put back; any other value aborts before anything
        // is written.
        if (!rs.getObject(i++).equals("2")) {
            throw new SQLException("No se ha podido modificar el pago.");
        }
        // Situation becomes '0' and FECHAPAG is cleared before the contact and amount from the
        // same row are passed on.
        resetPago();
        actualizarPdt(rs.getObject(i++), rs.getObject(i++), rs.getObject(i++));
        Integer asientoId = (Integer) rs.getObject(i++);
        // No group entry means the payment was not booked through a group, so there is nothing to
        // rebuild.
        if (asientoId == null) {
            return;
        }
        Integer grupoId = (Integer) rs.getObject(i++);
        Integer contrapartidaId = (Integer) rs.getObject(i++);
        String cuentaContrapartida = (String) rs.getObject(i++);
        XDate fechaAsiento = (XDate) rs.getObject(i++);
        // The link must go before regenerating, otherwise the group query would still return this
        // payment and its lines would be written again.
        deleteGrupos();
        regenerarApuntes(grupoId, asientoId, contrapartidaId, cuentaContrapartida, fechaAsiento);
        close();
    }

    private void resetPago() throws SQLException {
        updatePagoStmt = prepareStatement("UPDATE PAGOS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
        updatePagoStmt.setObject(1, pagoId);
        // Zero rows means the code does not exist in PAGOS.
        if (updatePagoStmt.executeUpdate() == 0) {
            throw new SQLException("No se ha podido modificar el pago.");
        }
        checkTalonStmt = prepareStatement("SELECT PAGO FROM PAGOSTAL WHERE PAGO=?");
        checkTalonStmt.setObject(1, pagoId);
        // A payment listed in PAGOSTAL is rejected with a message naming cheques and pagarés.
        if (checkTalonStmt.executeQuery().next()) {
            throw new SQLException("No se ha podido modificar el pago." +
                "\nPertenece a un cheque o pagaré.");
        }
    }

    private void actualizarPdt(Object contipId, Object concodId, Object importe)
        throws SQLException {
        if (actualizador == null) {
            actualizador = new PAGOSPDT_ACTUALIZAR();
            actualizador.init(this);
        }
        // The amount is passed positive, whereas the deletion path in PAGOS_CALCULAR negates it.
        actualizador.run((String) contipId, (Integer) concodId, (BigDecimal) importe);
    }

    private void deleteGrupos() throws SQLException {
        deleteGrupoStmt = prepareStatement("DELETE FROM PAGOSG WHERE PAGO=?");
        deleteGrupoStmt.setObject(1, pagoId);
        if (deleteGrupoStmt.executeUpdate() == 0) {
            throw new SQLException("No se ha podido modificar el pago.");
        }
    }

    private void regenerarApuntes(Integer grupoId, Integer asientoId, Integer contrapartidaId,
            String cuentaContrapartida, XDate fecha) throws SQLException {
        // All existing lines of the entry are removed first, so the lines written below start
        // numbering again from 1.
        deleteApuntes(asientoId);
        selectGrupoStmt = prepareStatement("SELECT PAGO,P.IMPORTE,P.CAMBIO," +
            "P.DOCUMENTO,C.CUENTA FROM PAGOSG,PAGOS P,CONTACTOS C " +
            "WHERE PAGO=P.CODIGO AND P.CONTIP=C.TIPO AND P.CONCOD=C.CODIGO " +
            "ORDER BY GRUPO INDEX GRUPO=?");
        selectGrupoStmt.setObject(1, grupoId);
        ResultSet rs = selectGrupoStmt.executeQuery();
        int orden = 1;
        BigDecimal importeTotal = CTES.CERO;
        if (realizador == null) {
            realizador = new PAGOS_REALIZAR();
            realizador.init(this);
        }
        while (rs.next()) {
            Integer pago = (Integer) rs.getObject("PAGO");
            BigDecimal importe = rs.getBigDecimal("P.IMPORTE");
            BigDecimal cambio = rs.getBigDecimal("P.CAMBIO");
            String documento = rs.getString("P.DOCUMENTO");
            String cuenta = rs.getString("C.CUENTA");
            // Each amount is converted with its exchange factor and rounded half-up to cents, e.g.
            // 10.00 × 1.23456 = 12.3456 → 12.35; the rounded value is what goes into the total.
            importe = importe.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
            importeTotal = importeTotal.add(importe);
            // apuntePago writes the lines for one payment and returns the line number to use next,
            // which is threaded through the loop.
            orden = realizador.apuntePago(pago, asientoId, orden, fecha, cuenta, contrapartidaId,
                documento, cuentaContrapartida, importe, null);
        }
        // orden is still 1 when the group query returned no rows; otherwise one closing line for
        // the summed total goes to the group's account with ESDEBE false.
        if (orden > 1) {
            insertApunte(asientoId, orden, fecha, cuentaContrapartida, contrapartidaId, null,
                null, false, importeTotal);
        } else {
            // No payments remain in the group: the entry is removed entirely
            deleteAsientoStmt = prepareStatement("DELETE FROM ASIENTOS WHERE CODIGO=?");
            deleteAsientoStmt.setObject(1, asientoId);
            if (deleteAsientoStmt.executeUpdate() == 0) {
                throw new SQLException("No se ha podido modificar el pago.");
            }
        }
    }

    private void deleteApuntes(Integer asientoId) throws SQLException {
        if (apuntesForm == null) {
            apuntesForm = new FRM_APUNTES();
            apuntesForm.init(this);
        }
        // configure is called on every use, before a row buffer is taken from the form.
        apuntesForm.configure();
        SQLRow rwflt = apuntesForm.getRowAnt();
        selectApunteStmt = prepareStatement("SELECT EXCLUSIVE * FROM APUNTES " +
            "ORDER BY ASIENTO,LINEA INDEX ASIENTO=?");
        selectApunteStmt.setObject(1, asientoId);
        ResultSet rs = selectApunteStmt.executeQuery();
        while (rs.next()) {
            // Each fetched line is copied into the form's previous-row buffer so that
            // delete(false) acts on that line.
            rwflt.set(rs);
            apuntesForm.delete(false);
        }
    }

    private void insertApunte(Integer asientoId, int orden, XDate fecha, String cuentaId,
            Integer conceptoId, String documento, String contrapartida, boolean esDebe,
            BigDecimal valor) throws SQLException {
        if (apuntesForm == null) {
            apuntesForm = new FRM_APUNTES();
            apuntesForm.init(this);
        }
        apuntesForm.configure();
        // The form's current row is filled column by column and then inserted; LINEA carries the
        // line number reached by the regeneration loop.
        SQLRow rwapu = apuntesForm.getRow();
        rwapu.set("ASIENTO", asientoId);
        rwapu.set("LINEA", Integer.valueOf(orden));
        rwapu.set("FECHA", fecha);
        rwapu.set("CUENTA", cuentaId);
        rwapu.set("CONCEP", conceptoId);
        rwapu.set("DOCUM", documento);
        rwapu.set("CONTRAP", contrapartida);
        rwapu.set("ESDEBE", Boolean.valueOf(esDebe));
        rwapu.set("VALOR", valor);
        apuntesForm.insert();
    }

    /**
     * Statements are nulled after closing so the next run prepares new ones, while the helpers are
     * only closed.
     */
    @Override
    public void close() throws SQLException {
        close(updatePagoStmt);
        updatePagoStmt = null;
        close(selectPagoStmt);
        selectPagoStmt = null;
        close(deleteGrupoStmt);
        deleteGrupoStmt = null;
        close(checkTalonStmt);
        checkTalonStmt = null;
        close(selectGrupoStmt);
        selectGrupoStmt = null;
        close(selectApunteStmt);
        selectApunteStmt = null;
        close(deleteAsientoStmt);
        deleteAsientoStmt = null;
        close(actualizador);
        close(realizador);
        close(apuntesForm);
    }
}
