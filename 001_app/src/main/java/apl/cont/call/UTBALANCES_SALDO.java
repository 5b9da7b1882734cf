/*
 * Computes an account's balance at a date from SUMAS_CUENTA. When amortization is on, it adjusts
 * that balance with depreciation charges that the constructor preloads for the year ending at
 * fechaCorte and for the following one. Charges are stored per truncated account code and date
 * span and prorated up to the requested date. Amounts already posted through ASIENTOS are kept by
 * date and subtracted. Queries match every stored account whose code starts with the requested
 * one.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLQuery;
import db.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XDate;

public class UTBALANCES_SALDO extends SQLProcedure {

    /*
     * Cálculo de saldos de cuentas para los balances.
     * Recibe 1 sola cuenta y fecha.
     *
     */

    private boolean amortizar;
    /**
     * Account codes longer than this are cut to it before storing or matching; in amortization
     * mode, values below 4 are raised to 4.
     */
    private int longitudCuenta;
    private XDate     fechaInicio, fechaCorte, fechaSiguiente;
    private SUMAS_CUENTA sumas;
    /**
     * Maps an account code to a HashMap from DateSpan to summed charge; the TreeMap ordering
     * allows the prefix ranges used in sumUpTo.
     */
    private TreeMap sumasPorCuenta = new TreeMap();
    /**
     * Maps an account code to a TreeMap from posting date to summed amount.
     */
    private TreeMap asientosPorCuenta = new TreeMap();
    /**
     * rangeFor returns these exact instances for matching dates, so repeated spans land on the
     * same HashMap key.
     */
    private DateSpan  rangoActual, rangoSiguiente;

    private GregorianCalendar calendario = new GregorianCalendar();

    public UTBALANCES_SALDO(SQLProcedure proc, boolean amort, int longitudCuenta, XDate fechaCorte) throws SQLException {
        this(proc.getConnection(), amort, longitudCuenta, fechaCorte);
    }

    public UTBALANCES_SALDO(Connection con, boolean amort, int longitudCuenta, XDate fechaCorte) throws SQLException {
        init(con);
        amortizar = amort;
        if (sumas == null) {
            sumas = new SUMAS_CUENTA();
            sumas.init(this);
        }
        // Without amortization nothing is preloaded, and run returns the SUMAS_CUENTA total
        // unchanged.
        if (amort) {
            this.longitudCuenta = (longitudCuenta < 4) ? 4 : longitudCuenta;
            setDates(fechaCorte);
            loadMovements();
            loadAsientos();
        }
    }

    /**
     * The current span runs from one year before fechaCorte to fechaCorte, and the next from
     * fechaCorte to one year after. Both must be set before the load methods run, because those
     * methods read these fields.
     */
    private void setDates(XDate _fechaCorte) {
        fechaCorte = _fechaCorte;
        // fecha inicio
        calendario.setTime(fechaCorte);
        calendario.add(Calendar.YEAR, -1);
        fechaInicio = new XDate(calendario);
        // siguiente corte
        calendario.setTime(fechaCorte);
        calendario.add(Calendar.YEAR, 1);
        fechaSiguiente = new XDate(calendario);
        // rangos
        rangoActual = new DateSpan(fechaInicio, fechaCorte);
        rangoSiguiente = new DateSpan(fechaCorte, fechaSiguiente);
    }

    /**
     * Handles each AMORTIZ asset that has no end date or ends after fechaInicio. Recorded AMORLIN
     * charges are added over the span from the previous charge date to their FECHA, then
     * AMORTIZ_CALCULAR projects the remaining charge up to fechaCorte and fechaSiguiente. Every
     * charge goes positive to CUDOTAC and negative to CUAMACU.
     */
    private void loadMovements() throws SQLException {

        AMORTIZ_CALCULAR amortizCalcular = new AMORTIZ_CALCULAR();
        amortizCalcular.init(this);
        SQLQuery amortizLoop = newQuery(
                "SELECT TIPO,CODIGO,CUDOTAC,CUAMACU,ACUMULADA FROM AMORTIZ WHERE FECHAFIN=NULL OR FECHAFIN>'" + fechaInicio + "' " +
                "ORDER BY TIPO,CODIGO");
        PreparedStatement stmtDatos = prepareStatement("SELECT FECHAINI FROM AMORDAT ORDER BY TIPO,CODIGO,FECHAINI INDEX TIPO=?,CODIGO=?,FECHAINI>?");
        // Only the first FECHAINI after fechaInicio is needed, and firstMovementDate reads it.
        stmtDatos.setFetchSize(1);
        SQLQuery amorlinLoop = newQuery("SELECT FECHAINI,FECHA,IMPORTE FROM AMORLIN WHERE FECHA>'" + fechaInicio + "' " +
                "ORDER BY TIPO,CODIGO,FECHAINI INDEX TIPO=?,CODIGO=?");

        amortizLoop.run();
        while (amortizLoop.hasNext()) {
            Integer tipo = amortizLoop.getInteger("TIPO");
            Integer codigo = amortizLoop.getInteger("CODIGO");
            String cuentaAmortiz = amortizLoop.getString("CUDOTAC");
            String cuentaAcumulado = amortizLoop.getString("CUAMACU");
            BigDecimal acumuladoInicial = amortizLoop.getBigDecimal("ACUMULADA");

            XDate ultimoNoCargo = firstMovementDate(stmtDatos, tipo, codigo);
            XDate hastaFecha    = ultimoNoCargo;

            // movimientos a fecha real
            amorlinLoop.set(1, tipo);
            amorlinLoop.set(2, codigo);
            amorlinLoop.run();
            while (amorlinLoop.hasNext()) {
                XDate desdeFecha = hastaFecha;
                hastaFecha = amorlinLoop.getDate("FECHA");
                // A span starts at fechaInicio instead when it would start earlier or would have
                // zero length.
                if (desdeFecha.equals(hastaFecha)) {
                    desdeFecha = fechaInicio;
                } else if (desdeFecha.compareTo(fechaInicio) < 0) {
                    desdeFecha = fechaInicio;
                }
                BigDecimal cargo = amorlinLoop.getBigDecimal("IMPORTE");
                addAmount(cuentaAmortiz, desdeFecha, hastaFecha, cargo);
                addAmount(cuentaAcumulado, desdeFecha, hastaFecha, cargo.negate());
                amorlinLoop.next();
            }

            // movimientos a fin de año
            BigDecimal acumulado = acumuladoInicial;

            // A projection is attempted for each cut-off not yet reached, starting where the last
            // charge ended. A row with zero PENDIENTE ends the asset, so fechaSiguiente is then
            // skipped.
            for (XDate corte: new XDate[] { fechaCorte, fechaSiguiente } ) {
                if (hastaFecha == null || hastaFecha.compareTo(corte) < 0) {
                    amortizCalcular.run(false, corte, tipo, codigo, hastaFecha, acumulado);
                    SQLRow row = amortizCalcular.next();
                    if (row != null) {
                        XDate fecha = row.getDate("FECHA");
                        BigDecimal imp = row.getBigDecimal("IMPORTE");
                        addAmount(cuentaAmortiz, hastaFecha, fecha, imp);
                        addAmount(cuentaAcumulado, hastaFecha, fecha, imp.negate());
                        // acumulado carries the first projection's charge into the second call.
                        acumulado = acumulado.add(imp);
                        hastaFecha = fecha;
                        if (row.getBigDecimal("PENDIENTE").signum() == 0) {
                            break;
                        }
                    }
                }
            }

            amortizLoop.next();
        }

        amortizCalcular.close();
        amortizLoop.close();
        amorlinLoop.close();
        stmtDatos.close();
    }

    /**
     * Returns the day before the first AMORDAT FECHAINI after fechaInicio when that date lies
     * strictly between fechaInicio and fechaCorte. With no such row, or a date outside that range,
     * it returns fechaInicio.
     */
    private XDate firstMovementDate(PreparedStatement stmtDatos, Integer tipo, Integer codigo) throws SQLException {
        XDate ret = fechaInicio;
        stmtDatos.setObject(1, tipo);
        stmtDatos.setObject(2, codigo);
        stmtDatos.setObject(3, fechaInicio);
        ResultSet rs = stmtDatos.executeQuery();
        if (rs.next()) {
            XDate fecha = (XDate) rs.getObject("FECHAINI");
            if (fecha.compareTo(fechaInicio) > 0 && fecha.compareTo(fechaCorte) < 0) {
                calendario.setTime(fecha);
                calendario.add(Calendar.DATE, -1);
                ret = new XDate(calendario);
            } else {
                ret = fechaInicio;
            }
        }
        rs.close();
        return ret;
    }

    /**
     * Records AMORLIN lines tied to an entry (ASIENTO > 0) under the entry's date, giving CUDOTAC
     * the amount and CUAMACU its negation; run subtracts these up to the query date.
     */
    private void loadAsientos() throws SQLException {
        PreparedStatement stmt = prepareStatement("SELECT A.CUDOTAC,A.CUAMACU,S.FECHA,IMPORTE FROM AMORLIN,AMORTIZ A," +
                "ASIENTOS S WHERE TIPO=A.TIPO AND CODIGO=A.CODIGO AND ASIENTO=S.CODIGO ORDER BY ASIENTO INDEX ASIENTO>0");
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            String cargo = rs.getString("A.CUDOTAC");
            String abono = rs.getString("A.CUAMACU");
            XDate fecha = (XDate) rs.getObject("S.FECHA");
            BigDecimal imp = rs.getBigDecimal("IMPORTE");
            addEntry(cargo, fecha, imp);
            addEntry(abono, fecha, imp.negate());
        }
        stmt.close();
    }

    /**
     * A null start is read as fechaInicio.
     */
    private DateSpan rangeFor(XDate desde, XDate hasta) {
        if (desde == null) {
            desde = fechaInicio;
        }
        if (rangoActual.start.equals(desde) && rangoActual.end.equals(hasta)) {
            return rangoActual;
        }
        if (rangoSiguiente.start.equals(desde) && rangoSiguiente.end.equals(hasta)) {
            return rangoSiguiente;
        }
        return new DateSpan(desde, hasta);
    }

    /**
     * Adds imp to the sum for this account and span, creating the inner map on first use.
     */
    private void addAmount(String cuenta, XDate desde, XDate hasta, BigDecimal imp) {

        if (cuenta.length() > longitudCuenta) {
            cuenta = cuenta.substring(0, longitudCuenta);
        }

        DateSpan currRange = rangeFor(desde, hasta);

        HashMap rangeMap = (HashMap) sumasPorCuenta.get(cuenta);
        if (rangeMap == null) {
            rangeMap = new HashMap();
            rangeMap.put(currRange, imp);
            sumasPorCuenta.put(cuenta, rangeMap);
        } else {
            BigDecimal amount = (BigDecimal) rangeMap.get(currRange);
            amount = (amount == null) ? imp : amount.add(imp);
            rangeMap.put(currRange, amount);
        }
    }

    /**
     * Same accumulation as addAmount, but keyed by date in a sorted map so that sumAsientosUpTo
     * can stop at the first later date.
     */
    private void addEntry(String cuenta, XDate fecha, BigDecimal imp) {

        if (cuenta.length() > longitudCuenta) {
            cuenta = cuenta.substring(0, longitudCuenta);
        }

        TreeMap asientos = (TreeMap) asientosPorCuenta.get(cuenta);
        if (asientos == null) {
            asientos = new TreeMap();
            asientos.put(fecha, imp);
            asientosPorCuenta.put(cuenta, asientos);
        } else {
            BigDecimal amount = (BigDecimal) asientos.get(fecha);
            amount = (amount == null) ? imp : amount.add(imp);
            asientos.put(fecha, amount);
        }
    }

    private BigDecimal sumUpTo(String cuenta, XDate hasta) {
        BigDecimal ret = CTES.CERO;
        // The range from cuenta to cuenta+"999999" selects stored codes that start with cuenta:
        // "281" takes in "2810" and "2819" because both sort between "281" and "281999999". Each
        // span's total then contributes DateSpan.prorate's share up to hasta.
        Iterator it = sumasPorCuenta.subMap(cuenta, cuenta + "999999").values().iterator();
        while (it.hasNext()) {
            HashMap rangeMap = (HashMap) it.next();
            Iterator ir = rangeMap.entrySet().iterator();
            while (ir.hasNext()) {
                Map.Entry mne = (Map.Entry) ir.next();
                DateSpan rango = (DateSpan) mne.getKey();
                BigDecimal total = (BigDecimal) mne.getValue();
                ret = ret.add(rango.prorate(hasta, total));
            }
        }
        return ret;
    }

    private BigDecimal sumAsientosUpTo(String cuenta, XDate hasta) {
        BigDecimal ret = CTES.CERO;
        Iterator it = asientosPorCuenta.subMap(cuenta, cuenta + "999999").values().iterator();
        while (it.hasNext()) {
            TreeMap acumulado = (TreeMap) it.next();
            Iterator ir = acumulado.entrySet().iterator();
            while (ir.hasNext()) {
                Map.Entry mne = (Map.Entry) ir.next();
                XDate fecha = (XDate) mne.getKey();
                // Dates in each map ascend, so the first date after hasta ends that account's
                // loop.
                if (fecha.compareTo(hasta) > 0) {
                    break;
                }
                BigDecimal total = (BigDecimal) mne.getValue();
                ret = ret.add(total);
            }
        }
        return ret;
    }

    /**
     * Returns null when SUMAS_CUENTA has no row for the account; otherwise column 3 is the base
     * balance. Example with amortization: a base of 1000, projected charges of 120 up to hasta and
     * posted entries of 80 give 1040.
     */
    public BigDecimal run(String cuenta, XDate hasta) throws SQLException {
        sumas.run(cuenta, hasta);
        SQLRow row = sumas.next();
        if (row == null) {
            return null;
        }
        BigDecimal total = row.getBigDecimal(3);
        if (!amortizar) {
            return total;
        }
        // The query code is cut to the same length as the stored keys so that the prefix match
        // lines up.
        if (cuenta.length() > longitudCuenta) {
            cuenta = cuenta.substring(0, longitudCuenta);
        }
        BigDecimal sumas = sumUpTo(cuenta, hasta);
        total = total.add(sumas);
        BigDecimal asientos = sumAsientosUpTo(cuenta, hasta);
        total = total.subtract(asientos);
        return total;
    }

    /**
     * Only the SUMAS_CUENTA helper is closed here; this method does not close the connection
     * passed to the constructor.
     */
    @Override
    public void close() throws SQLException {
        close(sumas);
    }
}
