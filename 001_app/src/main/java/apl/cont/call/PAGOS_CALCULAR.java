/*
 * Creates and removes the pending payments that belong to a VAT register entry identified by year,
 * series and number. run reads an action word from the parameter list. INSERT splits the amount
 * into installments, either given by the caller or computed from the payment method's day list and
 * optional fixed paying days, then inserts one PAGOS row and its PAGOSIVA link per installment and
 * reports each amount to PAGOSPDT_ACTUALIZAR. DELETE removes the linked payments, all of which
 * must still be in situation '0', and reports their amounts negated. Statements are prepared on
 * first use and kept until close, and the static calcularVencimientos touches no statement.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

public class PAGOS_CALCULAR extends SQLProcedure {
    private PreparedStatement contactoStmt;
    private PreparedStatement formaPagoStmt;
    private PreparedStatement insertPagoStmt;
    private PreparedStatement deletePagoStmt;
    private PreparedStatement insertIvaStmt;
    private PreparedStatement selectIvaStmt;
    /**
     * Contact type for which contactoStmt was last prepared, compared on each insert to decide
     * whether the query's table must change.
     */
    private String ultimoTipo;
    private PAGOSPDT_ACTUALIZAR actualizador;

    @Override
    public void run(XArray params) throws SQLException {
        Iterator iter = params.iterator();
        String accion = (String) iter.next();
        // Any action other than INSERT or DELETE raises an exception with no message.
        if (accion.equals("INSERT")) {
            insertPagos(iter);
        } else if (accion.equals("DELETE")) {
            deletePagos(iter);
        } else {
            throw new SQLException();
        }
    }

    /**
     * Parameters arrive in the order read below; after the ten fixed ones comes either one XArray
     * of ready-made [date, amount] installments or up to two fixed paying days, and anything
     * further is rejected.
     */
    private void insertPagos(Iterator iter) throws SQLException {
        Integer anyo = (Integer) iter.next();
        String serie = (String) iter.next();
        Integer numero = (Integer) iter.next();
        String contipId = (String) iter.next();
        Integer concodId = (Integer) iter.next();
        BigDecimal cambio = (BigDecimal) iter.next();
        BigDecimal importe = (BigDecimal) iter.next();
        String documento = (String) iter.next();
        XDate fechaDoc = (XDate) iter.next();
        Integer formaPagoId = (Integer) iter.next();
        Integer fijo1 = null;
        Integer fijo2 = null;
        XArray calculos = null;
        if (iter.hasNext()) {
            Object param = iter.next();
            if (param instanceof XArray) {
                calculos = (XArray) param;
            } else {
                fijo1 = (Integer) param;
                if (iter.hasNext()) {
                    fijo2 = (Integer) iter.next();
                }
                // Fixed days are normalised so fijo1 is the smaller and fijo2 is null when only
                // one day remains: (15, 5) becomes (5, 15), (10, 10) becomes (10, null) and (null,
                // 10) becomes (10, null).
                if (fijo1 != null && fijo2 != null) {
                    if (fijo1.intValue() == fijo2.intValue()) {
                        fijo2 = null;
                    } else if (fijo1.intValue() > fijo2.intValue()) {
                        Integer aux = fijo2;
                        fijo2 = fijo1;
                        fijo1 = aux;
                    }
                }
                if (fijo1 == null) {
                    fijo1 = fijo2;
                    fijo2 = null;
                }
            }
        }
        if (iter.hasNext()) {
            throw new SQLException();
        }
        // Checked before any query runs, so a zero amount never reaches the installment
        // calculation.
        if (importe.signum() == 0) {
            throw new SQLException("El importe no puede ser 0.");
        }
        if (calculos == null) {
            calculos = calcularVencimientosPorFormaPago(fechaDoc, importe, formaPagoId, fijo1, fijo2);
        }
        // The table depends on the contact type: 'P' reads PROVEEDORES, 'A' reads ACREEDORES, and
        // any other type raises.
        if (contactoStmt == null || !contipId.equals(ultimoTipo)) {
            close(contactoStmt);
            String tabla = null;
            if (contipId.equals("P")) {
                tabla = "PROVEEDORES";
            } else if (contipId.equals("A")) {
                tabla = "ACREEDORES";
            } else {
                throw new SQLException();
            }
            contactoStmt = prepareStatement("SELECT BANCO FROM " + tabla + " WHERE CODIGO=?");
            ultimoTipo = contipId;
        }
        contactoStmt.setObject(1, concodId);
        ResultSet rsprv = contactoStmt.executeQuery();
        if (!rsprv.next()) {
            throw new SQLException("No existe el contacto " + contipId + ":" + concodId);
        }
        // The contact's bank is copied onto every installment.
        Integer bancoId = (Integer) rsprv.getObject(1);
        if (insertPagoStmt == null) {
            insertPagoStmt = prepareInsert("PAGOS", "CONTIP", "CONCOD", "FECHAVEN", "CAMBIO", "IMPORTE",
                "SITUACION", "FORMAPAGO", "BANCO", "DOCUMENTO", "FECHADOC", "INDEX", "CODIGO");
        }
        // Positions of the columns that change for each installment are kept
        int col = 1;
        insertPagoStmt.setObject(col++, contipId);
        insertPagoStmt.setObject(col++, concodId);
        int iFechaVen = col++;
        insertPagoStmt.setObject(col++, cambio);
        int iImporte = col++;
        insertPagoStmt.setObject(col++, "0");
        insertPagoStmt.setObject(col++, formaPagoId);
        insertPagoStmt.setObject(col++, bancoId);
        int iDocumento = col++;
        // The plain document is set on every call because the cached statement may still hold a
        // suffixed value from an earlier multi-installment insert.
        insertPagoStmt.setObject(iDocumento, documento);
        insertPagoStmt.setObject(col++, fechaDoc);
        if (insertIvaStmt == null) {
            insertIvaStmt = prepareInsert("PAGOSIVA", "PAGO", "ANYO", "SERIE", "NUMERO");
        }
        // Parameter 1 is the new payment code, set per installment inside the loop; parameters 2
        // to 4 are the same for all installments.
        int i = 2;
        insertIvaStmt.setObject(i++, anyo);
        insertIvaStmt.setObject(i++, serie);
        insertIvaStmt.setObject(i++, numero);

        for (int idx = 0; idx < calculos.size(); idx++) {
            XArray datosPago = (XArray) calculos.get(idx);
            XDate fechaVenPago = (XDate) datosPago.get(0);
            BigDecimal importePago = (BigDecimal) datosPago.get(1);
            // importe is reduced by each installment and must end at zero, e.g. 100.00 split as
            // 33.34, 33.33 and 33.33.
            importe = importe.subtract(importePago);
            insertPagoStmt.setObject(iFechaVen, fechaVenPago);
            insertPagoStmt.setObject(iImporte, importePago);
            // With more than one installment each document gets a '/n' suffix counted from 1 and
            // cut to 20 characters, so 'F123' becomes 'F123/1', 'F123/2' and so on.
            if (calculos.size() > 1) {
                String docPago = documento + "/" + (idx + 1);
                if (docPago.length() > 20) {
                    docPago = docPago.substring(0, 20);
                }
                insertPagoStmt.setObject(iDocumento, docPago);
            }
            // The value returned by executeUpdate is what is stored as PAGO in PAGOSIVA.
            Integer pagoId = insertPagoStmt.executeUpdate();
            insertIvaStmt.setObject(1, pagoId);
            insertIvaStmt.executeUpdate();
            actualizarPdt(contipId, concodId, importePago);
        }
        // Checked only after every row is written, and the message reports the leftover
        // difference.
        if (importe.signum() != 0) {
            throw new SQLException("La suma de los importes de los pagos no coincide" +
                " con el total a pagar. Diferencia: " + importe);
        }
    }

    private void deletePagos(Iterator iter) throws SQLException {
        Integer anyo = (Integer) iter.next();
        String serie = (String) iter.next();
        Integer numero = (Integer) iter.next();
        // Only year, series and number are expected; the assert fires only when assertions are
        // enabled.
        assert !iter.hasNext();
        if (deletePagoStmt == null) {
            deletePagoStmt = prepareStatement("DELETE FROM PAGOS WHERE CODIGO=?");
        }
        if (selectIvaStmt == null) {
            selectIvaStmt = prepareStatement("SELECT EXCLUSIVE PAGO,P.CONTIP,P." +
                "CONCOD,P.IMPORTE,P.SITUACION FROM PAGOSIVA,PAGOS P WHERE PAGO=P.CODIGO " +
                "ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
        }
        selectIvaStmt.setObject(1, anyo);
        selectIvaStmt.setObject(2, serie);
        selectIvaStmt.setObject(3, numero);
        ResultSet rspago = selectIvaStmt.executeQuery();
        // Each linked payment is checked and deleted in turn, and the first one not in situation
        // '0' raises.
        while (rspago.next()) {
            if (!rspago.getString("P.SITUACION").equals("0")) {
                throw new SQLException("Los pagos del registro de IVA no están todos pendientes.");
            }
            deletePagoStmt.setObject(1, rspago.getObject("PAGO"));
            if (deletePagoStmt.executeUpdate() == 0) {
                throw new SQLException("No se ha podido borrar los pagos.");
            }
            // The amount is reported negated, the opposite sign to the insert path.
            actualizarPdt(rspago.getObject("P.CONTIP"), rspago.getObject("P.CONCOD"),
                rspago.getBigDecimal("P.IMPORTE").negate());
        }
    }

    /**
     * Returns a list of [due date, amount] pairs; tipo 5 with no day list, or a negative amount,
     * yields a single pair with the original date and amount, untouched by fixed days.
     */
    public static XArray calcularVencimientos(XDate fecha, BigDecimal importe, int tipo,
            String dias, Integer fijo1, Integer fijo2) throws SQLException {
        XArray ret = new XArray();
        boolean importeDirecto = tipo == 5 && dias == null;
        if (importe.signum() >= 0 && !importeDirecto) {
            int[] diasVen = {0};
            // Days must be a comma list in strictly increasing order, e.g. '30,60,90'; a null or
            // token-less list means one installment due on the document date itself.
            if (dias != null && new StringTokenizer(dias, ",").hasMoreTokens()) {
                StringTokenizer st = new StringTokenizer(dias, ",");
                diasVen = new int[st.countTokens()];
                for (int idx = 0; idx < diasVen.length; idx++) {
                    diasVen[idx] = Integer.parseInt(st.nextToken().trim());
                    if (idx > 0 && diasVen[idx-1] >= diasVen[idx]) {
                        throw new SQLException("Los días de vencimiento están mal definidos.");
                    }
                }
            }
            // The amount is split evenly and cut down to two decimals, and the remainder is handed
            // out one unCentimo at a time from the first installment; if unCentimo is 0.01, then
            // 100.00 over three days gives 33.34, 33.33, 33.33.
            BigDecimal importeBase = importe.divide(BigDecimal.valueOf(diasVen.length), 2, RoundingMode.DOWN);
            BigDecimal importeResto = importe.subtract(importeBase.multiply(BigDecimal.valueOf(diasVen.length)));
            BigDecimal unCentimo = CTES.UNO.movePointLeft(2);
            GregorianCalendar gc = new GregorianCalendar();
            for (int idx = 0; idx < diasVen.length; idx++) {
                BigDecimal importeVen = importeBase;
                if (importeResto.signum() > 0) {
                    importeResto = importeResto.subtract(unCentimo);
                    importeVen = importeVen.add(unCentimo);
                }
                if (importeVen.signum() < 0) {
                    throw new SQLException();
                }
                // A zero installment ends the list early: 0.02 over three days gives two pairs of
                // 0.01, and a zero amount gives an empty list.
                if (importeVen.signum() == 0) {
                    break;
                }
                // The calendar is reset from fecha on each pass, so days count from the document
                // date, not from the previous due date.
                gc.setTime(fecha);
                gc.add(Calendar.DATE, diasVen[idx]);
                ajustarDiaFijo(gc, fijo1, fijo2);
                XArray datosVen = new XArray(2);
                datosVen.add(new XDate(gc));
                datosVen.add(importeVen);
                ret.add(datosVen);
            }
            return ret;
        }
        XArray datosVen = new XArray(2);
        datosVen.add(fecha);
        datosVen.add(importe);
        ret.add(datosVen);
        return ret;
    }

    private XArray calcularVencimientosPorFormaPago(XDate fecha, BigDecimal importe,
            Integer formaPagoId, Integer fijo1, Integer fijo2) throws SQLException {
        if (formaPagoStmt == null) {
            formaPagoStmt = prepareStatement("SELECT DIASVEN,TIPO FROM FORMASPAGO WHERE CODIGO=?");
        }
        formaPagoStmt.setObject(1, formaPagoId);
        ResultSet rsfpa = formaPagoStmt.executeQuery();
        rsfpa.next();
        return calcularVencimientos(fecha, importe, rsfpa.getInt("TIPO"),
            rsfpa.getString("DIASVEN"), fijo1, fijo2);
    }

    private void actualizarPdt(Object contipId, Object concodId, BigDecimal importe)
        throws SQLException {
        if (actualizador == null) {
            actualizador = new PAGOSPDT_ACTUALIZAR();
            actualizador.init(this);
        }
        actualizador.run((String) contipId, (Integer) concodId, importe);
    }

    /**
     * Moves a due date forward to the next fixed paying day, or leaves it alone when no fixed day
     * is given.
     */
    private static void ajustarDiaFijo(GregorianCalendar gc, Integer fijo1, Integer fijo2)
            throws SQLException {
        int[] fijos = null;
        if (fijo2 == null) {
            if (fijo1 == null) {
                return;
            }
            fijos = new int[] {fijo1};
        } else {
            if (fijo1 == null) {
                throw new SQLException("Los días fijos de pago están mal definidos.");
            }
            fijos = new int[] {fijo1, fijo2};
            // Two fixed days must be strictly increasing, and every fixed day must lie from 1 to
            // 31.
            if (fijos[0] >= fijos[1]) {
                throw new SQLException("Los días fijos de pago están mal definidos.");
            }
        }
        for (int idx = 0; idx < fijos.length; idx++) {
            if (fijos[idx] < 1 || fijos[idx] > 31) {
                throw new SQLException("Los días fijos de pago están mal definidos.");
            }
        }
        // Past the last fixed day the date jumps to the first of the next month, so that month's
        // first fixed day is picked: with days 5 and 15 the 20th becomes the 5th of next month,
        // while the 10th becomes the 15th.
        if (gc.get(Calendar.DATE) > fijos[fijos.length - 1]) {
            gc.set(Calendar.DATE, 1);
            gc.add(Calendar.MONTH, 1);
        }
        for (int idx = 0; idx < fijos.length; idx++) {
            if (gc.get(Calendar.DATE) == fijos[idx]) {
                return;
            }
            if (gc.get(Calendar.DATE) < fijos[idx]) {
                int mes = gc.get(Calendar.MONTH);
                // A fixed day beyond the month's length rolls the lenient calendar into the next
                // month; the month is then restored and the date clamped to its last day, so day
                // 31 in a 30-day month gives the 30th.
                gc.set(Calendar.DATE, fijos[idx]);
                if (mes != gc.get(Calendar.MONTH)) {
                    gc.set(Calendar.MONTH, mes);
                    gc.set(Calendar.DATE, gc.getActualMaximum(Calendar.DATE));
                }
                return;
            }
        }
    }

    /**
     * Clearing ultimoTipo and nulling the statements makes the next insert prepare everything
     * again, including the contact query.
     */
    @Override
    public void close() throws SQLException {
        ultimoTipo = null;
        close(contactoStmt);
        contactoStmt = null;
        close(formaPagoStmt);
        formaPagoStmt = null;
        close(insertPagoStmt);
        insertPagoStmt = null;
        close(deletePagoStmt);
        deletePagoStmt = null;
        close(insertIvaStmt);
        insertIvaStmt = null;
        close(selectIvaStmt);
        selectIvaStmt = null;
        close(actualizador);
    }
}
