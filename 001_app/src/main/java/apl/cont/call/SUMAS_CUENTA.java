/*
 * Returns the debit total, credit total and balance of an account, either over all periods or as
 * of a given date. The per-period columns of CUENTAS hold totals up to each period end. For a date
 * inside a period, the code starts from the nearer period end and adds or subtracts the movements
 * in between, taken from APUNTES for accounts longer than four digits and from ACUMDIA daily
 * totals otherwise. run() writes filaResultado and sets hayResultado, and next() hands the row out
 * once. Statements and period data are prepared lazily and reused across runs.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Procedimiento para obtener la información de una cuenta contable,
 * como los importes acumulados por el debe y por el haber y el saldo.
 */
public class SUMAS_CUENTA extends SQLResultSetProcedure {

    /** Parámetros contables. */
    private PARCONT parametros;
    /** Query para obtener las subcuentas. */
    private PreparedStatement subcuentasQuery;
    /** Query para obtener los saldos anteriores. */
    private PreparedStatement saldosQuery;
    /** Query para obtener los importes acumulados por día entre dos fechas. */
    private PreparedStatement acumDiaQuery;
    /** Query para obtener los importes de los apuntes entre dos fechas. */
    private PreparedStatement apuntesQuery;
    
    /** Calendario usado para calcular los períodos. */
    private GregorianCalendar calendario = new GregorianCalendar();
    /**
     * Date of the last dated query; a later query with the same date reuses the period values
     * below.
     */
    private XDate fechaConsulta;
    /**
     * End of the period before periodo, set only when the date lies inside a period after the
     * first; null otherwise.
     */
    private XDate fechaAnterior;
    /**
     * End date of the period that contains fechaConsulta.
     */
    private XDate fechaFinPeriodo;
    /**
     * The day before the date that PARCONT gives for period 0, computed once; a query for exactly
     * this date returns zeros.
     */
    private XDate fechaInicial;
    /**
     * Period that contains the query date, as PARCONT reports it.
     */
    private int periodo;
    /**
     * Period whose accumulated columns are used: periodo, or periodo - 1 when the date is nearer
     * the previous period's end.
     */
    private int periodoAplicado;
    /**
     * True while filaResultado holds a result that next() has not yet returned; false when the
     * account is not found.
     */
    private boolean hayResultado;
    
    /**
     * Reused row of DEBE, HABER and SALDO, with SALDO always set to DEBE minus HABER.
     */
    private final SQLRow filaResultado = this.newReturnRow(tipoFila);
    
    /**
     * Arguments are an account code, optionally followed by a value that XDate.get converts to a
     * date; without a date, the totals of all periods are returned.
     */
    @Override
    public void run(XArray args) throws SQLException {
        Iterator it = args.iterator();
        String cuenta = (String)it.next();
        if (!it.hasNext())
            run(cuenta);
        else {
            XDate fecha = XDate.get(it.next());
            assert !it.hasNext();
            run(cuenta, fecha);
        }
    }

    /** Obtiene las sumas de la cuenta acumuladas en todos los períodos. */
    public void run(String destino) throws SQLException {
        // Summing up to period 13 covers all fourteen DEBE/HABER column pairs, 0 to 13.
        if (saldosQuery == null)
            saldosQuery = prepararSaldos();
        acumularNivel(destino, 13);
    }
    
    public void run(String cuenta, XDate fecha) throws SQLException {
        // PARCONT and the four statements are created on first use and kept for later runs until
        // close().
        if (parametros == null) {
            parametros = new PARCONT();
            parametros.init(this);
        }
        if (subcuentasQuery == null)
            subcuentasQuery = prepararSubcuentas();
        if (saldosQuery == null)
            saldosQuery = prepararSaldos();
        if (acumDiaQuery == null)
            acumDiaQuery = prepararAcumDia();
        if (apuntesQuery == null)
            apuntesQuery = prepararApuntes();
        
        if (fechaInicial == null) {
            calendario.setTime(parametros.getFecha(0));
            calendario.add(Calendar.DATE, -1);
            fechaInicial = new XDate(calendario);
        }

        // Codes longer than the movement level are rejected before any query runs.
        if (cuenta.length() > parametros.getNivMov())
            // La cuenta supera el nivel de movimientos.
            throw new SQLException("La cuenta " + cuenta + " tiene más"
                + " de " + parametros.getNivMov() + " dígitos.");
        
        // A date equal to fechaInicial gets zero totals without querying, and hayResultado is set,
        // so next() returns them even for an account that does not exist.
        if (fecha.compareTo(fechaInicial) == 0) {
            // Fecha anterior al primer período; devolvemos cuentas a cero.
            this.hayResultado = true;
            filaResultado.set(1, CTES.CERO);
            filaResultado.set(2, CTES.CERO);
            filaResultado.set(3, CTES.CERO);
            return;
        }
        
        // Period data depends only on the date, so it is recomputed only when the date changes,
        // whatever the account.
        if (fechaConsulta == null || fechaConsulta.compareTo(fecha) != 0) {
            this.fechaConsulta = fecha;
        
            periodo = parametros.getPeriodo(fecha);
            fechaFinPeriodo = parametros.getFecha(periodo);
            this.fechaAnterior = null;
            periodoAplicado = periodo;
            // Inside a period after the first, the nearer period end is chosen so fewer movements
            // are read. With the previous end at day 0 and the current end at day 30, a date at
            // day 10 (10 < 20) starts from periodo - 1 and adds movements. A date at day 20 (20 ≥
            // 10) keeps periodo and subtracts movements, and a tie also keeps periodo.
            if (periodo > 0 && fecha.compareTo(fechaFinPeriodo) < 0) {
                // desde período anterior
                fechaAnterior = parametros.getFecha(periodo - 1);
                long t0 = fechaAnterior.getTime();
                long t1 = fechaConsulta.getTime();
                long t2 = fechaFinPeriodo.getTime();
                assert t0 <= t1 && t1 <= t2;
                // partir del período anterior si la fecha está más cerca
                if (t1 - t0 < t2 - t1)
                    periodoAplicado = periodo - 1;
            }
        }

        // Acumular saldos hasta el período aplicado.
        acumularNivel(cuenta, periodoAplicado);
        // An unknown account leaves hayResultado false, so next() returns null.
        if (!hayResultado)
            // no se encuentra la cuenta
            return;

        // The starting totals are the accumulated columns up to periodoAplicado, as acumularNivel
        // set them.
        BigDecimal debe = filaResultado.getBigDecimal(1);
        BigDecimal haber = filaResultado.getBigDecimal(2);

        // Ajustar con los movimientos entre la fecha y el fin del período.
        if (fechaConsulta.compareTo(fechaFinPeriodo) < 0) {
            XDate inicio, fin;
            // Subtracting takes the range from the day after the date to the period end; adding
            // takes the range from the day after the previous period end to the date itself.
            if (periodoAplicado == periodo) {
                // restar desde la fecha
                calendario.setTime(fechaConsulta);
                calendario.add(Calendar.DATE, 1);
                inicio = new XDate(calendario);
                fin = fechaFinPeriodo;
            } else {
                // añadir la fecha
                calendario.setTime(fechaAnterior);
                calendario.add(Calendar.DATE, 1);
                inicio = new XDate(calendario);
                fin = fechaConsulta;
            }

            // Accounts longer than four digits are summed from individual APUNTES; shorter ones
            // from ACUMDIA, which is read at the four-digit level.
            if (cuenta.length() > 4) {
                // Obtener los asientos.
                apuntesQuery.setObject(2, inicio);
                apuntesQuery.setObject(3, fin);
                
                ResultSet rsSub = null;
                int nivMov = parametros.getNivMov();
                // A code shorter than the movement level is expanded to its movement-level
                // subaccounts, with codes bounded by the code and the code padded with 9s; for
                // example, "4300" with nivMov 8 scans between "4300" and "43009999".
                if (cuenta.length() != nivMov) {
                    subcuentasQuery.setObject(1, nivMov);
                    subcuentasQuery.setObject(2, cuenta);
                    subcuentasQuery.setObject(3, completarConNueves(cuenta, nivMov));
                    rsSub = subcuentasQuery.executeQuery();
                }
                // Without rsSub the body runs once, for the account itself; with rsSub it runs
                // once per subaccount until the result set is exhausted.
                do {
                    if (rsSub != null) {
                        if (!rsSub.next())
                            break;
                        // subcuenta
                        cuenta = rsSub.getString(1);
                    }
                    apuntesQuery.setObject(1, cuenta);
                    ResultSet rs = apuntesQuery.executeQuery();
                    while (rs.next()) {
                        boolean esDebe = rs.getBoolean(1);
                        BigDecimal importe = rs.getBigDecimal(2);
                        // The sign follows the direction: subtract when working back from the
                        // current period end, add when working forward from the previous one.
                        if (periodoAplicado == periodo) {
                            // restar
                            if (esDebe)
                                debe = debe.subtract(importe);
                            else
                                haber = haber.subtract(importe);
                        } else {
                            // añadir
                            if (esDebe)
                                debe = debe.add(importe);
                            else
                                haber = haber.add(importe);
                        }
                    }
                } while (rsSub != null);
            } else {
                // Obtener movimientos al día.
                acumDiaQuery.setObject(2, inicio);
                acumDiaQuery.setObject(3, fin);
                
                ResultSet rsSub = null;
                // The same expansion applies at level 4; for example, "43" covers the four-digit
                // accounts bounded by "43" and "4399".
                if (cuenta.length() != 4) {
                    subcuentasQuery.setObject(1, Integer.valueOf(4));
                    subcuentasQuery.setObject(2, cuenta);
                    subcuentasQuery.setObject(3, completarConNueves(cuenta, 4));
                    rsSub = subcuentasQuery.executeQuery();
                }
                do {
                    if (rsSub != null) {
                        if (!rsSub.next())
                            break;
                        // subcuenta
                        cuenta = rsSub.getString(1);
                    }
                    acumDiaQuery.setObject(1, cuenta);
                    ResultSet rs = acumDiaQuery.executeQuery();
                    while (rs.next()) {
                        if (periodoAplicado == periodo) {
                            // restar
                            debe = debe.subtract(rs.getBigDecimal(1));
                            haber = haber.subtract(rs.getBigDecimal(2));
                        } else {
                            // añadir
                            debe = debe.add(rs.getBigDecimal(1));
                            haber = haber.add(rs.getBigDecimal(2));
                        }
                    }
                } while (rsSub != null);
            }
        } else {
            // Otherwise the date is the period end itself, and the accumulated columns are already
            // exact.
            assert fechaConsulta.compareTo(fechaFinPeriodo) <= 0;
        }
        // SALDO is recomputed from the adjusted totals.
        filaResultado.set(1, debe);
        filaResultado.set(2, haber);
        filaResultado.set(3, debe.subtract(haber));
    }
    
    /** Obtiene las sumas de la cuenta acumuladas hasta el período indicado. */
    private void acumularNivel(String cuenta, int nivel) throws SQLException {
        // The row holds 28 columns in DEBE0, HABER0, DEBE1, HABER1 order, so the pairs are read in
        // sequence and summed for periods 0 through nivel; nivel 2 sums DEBE0+DEBE1+DEBE2 and
        // HABER0+HABER1+HABER2.
        saldosQuery.setObject(1, cuenta);
        ResultSet rs = saldosQuery.executeQuery();
        if (!rs.next()) {
            this.hayResultado = false;
            return;
        }
        BigDecimal debe = CTES.CERO;
        BigDecimal haber = CTES.CERO;
        int col = 1;
        for (int i = 0; i <= nivel; i++) {
            debe = debe.add(rs.getBigDecimal(col++));
            haber = haber.add(rs.getBigDecimal(col++));
        }
        this.hayResultado = true;
        filaResultado.set(1, debe);
        filaResultado.set(2, haber);
        filaResultado.set(3, debe.subtract(haber));
    }
    
    /** Completa con '9's hasta la longitud indicada. */
    private static String completarConNueves(String cuenta, int length) {
        // For example, ("43", 4) gives "4399", and a code already at the given length is returned
        // unchanged.
        StringBuilder nueves = new StringBuilder(length);
        nueves.append(cuenta);
        while (nueves.length() < length)
            nueves.append('9');
        return nueves.toString();
    }

    /** Query para obtener las subcuentas de una cuenta. */
    private PreparedStatement prepararSubcuentas() throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT CODIGO FROM CUENTAS ");
        // The level and the two code bounds are bound on each call, and results come ordered by
        // level and code.
        sb.append("ORDER BY NIVEL,CODIGO INDEX NIVEL=?,CODIGO>?,CODIGO<?");
        return prepareStatement(sb.toString());
    }

    /** Query para obtener los saldos de todos los períodos. */
    private PreparedStatement prepararSaldos() throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT DEBE0,HABER0");
        for (int nivel = 1; nivel <= 13; nivel++)
            sb.append(",DEBE" + nivel + ",HABER" + nivel);
        sb.append(" FROM CUENTAS WHERE CODIGO=?");
        return prepareStatement(sb.toString());
    }

    /** Query para obtener los importes acumulados de una cuenta y fecha. */
    private PreparedStatement prepararAcumDia() throws SQLException {
        // Returns the daily DEBE and HABER of one account, with the two dates bound as lower and
        // upper bounds.
        return prepareStatement("SELECT DEBE,HABER FROM ACUMDIA ORDER BY CUENTA,FECHA INDEX CUENTA=?,FECHA>?,FECHA<?");
    }

    /** Query para obtener los importes de los apuntes contables. */
    private PreparedStatement prepararApuntes() throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ESDEBE,VALOR FROM APUNTES");
        // Apuntes with CONCEP 2 or 3 are left out of the sums.
        sb.append(" WHERE CONCEP<>2 AND CONCEP<>3");
        sb.append(" ORDER BY CUENTA,FECHA,ASIENTO,LINEA");
        sb.append(" INDEX CUENTA=?,FECHA>?,FECHA<?");
        return prepareStatement(sb.toString());
    }

    @Override
    public SQLRow next() {
        // Returns the row at most once per run, because clearing the flag makes the following call
        // return null.
        boolean resultado = hayResultado;
        this.hayResultado = false;
        return resultado ? filaResultado : null;
    }

    @Override
    public void close() throws SQLException {
        // Closes the statements and PARCONT; the cached dates remain, so fechaInicial is not
        // recomputed.
        close(subcuentasQuery);
        subcuentasQuery = null;
        close(saldosQuery);
        saldosQuery = null;
        close(acumDiaQuery);
        acumDiaQuery = null;
        close(apuntesQuery);
        apuntesQuery = null;
        close(parametros);
    }
    
    /**
     * Layout of filaResultado: DEBE, HABER and SALDO, all DECIMAL.
     */
    private static final SQLRowType tipoFila = new SQLRowType();
    static {
        tipoFila.add("DEBE", Types.DECIMAL);
        tipoFila.add("HABER", Types.DECIMAL);
        tipoFila.add("SALDO", Types.DECIMAL);
    }

}
