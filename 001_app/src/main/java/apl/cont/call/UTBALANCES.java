/*
 * Computes balance-sheet figures as three-element BigDecimal arrays: index 0 holds the requested
 * period, and indexes 1 and 2 hold the same span one and two years earlier. Epigraphs are
 * evaluated recursively into a caller-supplied HashMap keyed by balance:group:epigraph. The
 * recursion ends in per-account amounts read through the UTBALANCES_SALDO readers held in saldos.
 * setPeriod derives the comparison dates and opens earlier-year databases on demand, while
 * prepareQueries lazily loads closing dates and statements on first use. Option setters must run
 * before the first query, and close resets the instance so it can be configured again.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.XDate;

public class UTBALANCES extends SQLProcedure {

    private boolean prevYearEnabled = true;   // para saber si hay BBDD anterior
    private boolean twoYearsEnabled = true;
    /**
     * amortizacion and decimales are handed to every UTBALANCES_SALDO built here; close leaves
     * both unchanged.
     */
    private boolean amortizacion = false;
    private boolean consolidar = false;
    private boolean anteriores = true;

    private int decimales;

    private Connection prevConnection, twoYearsConnection;
    private XDate fechaEjercicio, fechaCierre, fechaCierreAnterior, fechaCierreAnterior2;
    private XDate desde, diaAntesDesde, hasta;
    private XDate desdeAnterior, hastaAnterior;
    private XDate desdeAnterior2, hastaAnterior2;
    private GEMPRESAS empresas;

    /**
     * In single-database mode, slot 0 reads the current database and slots 1 and 2 the databases
     * one and two years back; a null slot means that year is unavailable. In consolidated mode
     * there is one entry per connection from empresas, and only index 0 amounts are computed.
     */
    private UTBALANCES_SALDO saldos[];

    private PreparedStatement stmtCuentas, stmtEpigrafes, stmtCuentasEpigrafe, stmtSumas;

    /**
     * Shared scratch objects: buildKey and the date helpers reset them on every call.
     */
    private StringBuilder keyBuilder = new StringBuilder();
    private GregorianCalendar calendario = new GregorianCalendar();

    /**
     * Column layouts used to copy statement rows into SQLRow lists before recursing.
     */
    private static final SQLRowType rowTypeEpigrafe, rowTypeSumas;

    static {
        rowTypeEpigrafe = new SQLRowType();
        rowTypeEpigrafe.add("EPIGRAFE", Types.CHAR);
        rowTypeEpigrafe.add("TIPO", Types.CHAR);
        rowTypeEpigrafe.add("SOLOPOS", Types.BIT);
        rowTypeEpigrafe.add("SOLOACT", Types.BIT);

        rowTypeSumas = new SQLRowType();
        rowTypeSumas.add("BALASUM", Types.INTEGER);
        rowTypeSumas.add("GRUPOSUM", Types.CHAR);
        rowTypeSumas.add("EPISUM", Types.CHAR);
        rowTypeSumas.add("POSITIVO", Types.BIT);
        rowTypeSumas.add("E.TIPO", Types.CHAR);
        rowTypeSumas.add("E.SOLOPOS", Types.BIT);
        rowTypeSumas.add("E.SOLOACT", Types.BIT);
    }

    public void setConsolidar(boolean _consolidar) {
        // stmtSumas is prepared last in prepareQueries, so a non-null value means the queries are
        // already set up and this option would no longer take effect.
        assert stmtSumas == null;
        consolidar = _consolidar;
    }

    public void setAnteriores(boolean _anteriores) {
        assert stmtSumas == null;
        anteriores = _anteriores;
    }

    public void setAmortizacion(boolean amort, Integer numDecimales) {
        assert stmtSumas == null;
        amortizacion = amort;
        decimales    = (numDecimales == null) ? 4 : numDecimales;
    }

    private void prepareQueries() throws SQLException {

        // stmtSumas doubles as the ready flag because it is the last statement prepared below.
        if (stmtSumas != null) {
            return;
        }

        // Reads the fiscal-year start and close once from PARCONT row 1, then derives the closing
        // dates one and two years earlier.
        if (fechaEjercicio == null) {
            Statement stmt = createStatement();
            ResultSet rs = stmt.executeQuery("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1");
            rs.next();
            fechaEjercicio = (XDate) rs.getObject("FECHA0");
            fechaCierre = (XDate) rs.getObject("FECHA12");
            fechaCierreAnterior = yearBefore(fechaCierre);
            fechaCierreAnterior2 = yearBefore(fechaCierreAnterior);
            stmt.close();
        }

        if (consolidar) {
            if (empresas == null) {
                empresas = new GEMPRESAS();
                empresas.init(this);
            }
            // Each connection returned by conectar gets its own balance reader, and amountAt later
            // sums across all of them.
            TreeMap connections = empresas.conectar();
            saldos = new UTBALANCES_SALDO[connections.size()];
            int i = 0;
            Iterator it = connections.values().iterator();
            while (it.hasNext()) {
                saldos[i++] = new UTBALANCES_SALDO((Connection) it.next(), amortizacion, decimales, fechaCierre);
            }
        } else {
            // Only slot 0 is filled here; slots 1 and 2 stay null until openPreviousYears connects
            // to the earlier-year databases.
            saldos = new UTBALANCES_SALDO[(anteriores) ? 3 : 1];
            if (saldos[0] == null) {
                saldos[0] = new UTBALANCES_SALDO(this, amortizacion, decimales, fechaCierre);
            }
        }

        if (stmtCuentas == null) {
            stmtCuentas = prepareStatement("SELECT DEBEANT-HABERANT,DEBEANT2-HABERANT2 FROM CUENTAS WHERE CODIGO=?");
        }

        if (stmtEpigrafes == null) {
            stmtEpigrafes = prepareStatement("SELECT EPIGRAFE,TIPO,SOLOPOS,SOLOACT FROM BALANEPI ORDER BY BALANCE,GRUPO,PADRE INDEX BALANCE=?,GRUPO=?,PADRE=?");
        }

        if (stmtCuentasEpigrafe == null) {
            stmtCuentasEpigrafe = prepareStatement("SELECT CUENTA,SDEUPOS,SACRPOS FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
        }

        if (stmtSumas == null) {
            stmtSumas = prepareStatement(
                    "SELECT BALASUM,GRUPOSUM,EPISUM,POSITIVO,E.TIPO,E.SOLOPOS,E.SOLOACT FROM BALEPISUM,BALANEPI E " +
                    "WHERE BALASUM=E.BALANCE AND GRUPOSUM=E.GRUPO AND EPISUM=E.EPIGRAFE " +
                    "ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
        }
    }

    /**
     * Lookup-only variant: it computes nothing and throws unless an earlier call already stored
     * this epigraph in map.
     */
    public BigDecimal[] run(HashMap map, Integer balance, String grupo, String epigrafe) throws SQLException {
        prepareQueries();
        String key = buildKey(balance, grupo, epigrafe);
        BigDecimal amount[] = (BigDecimal[]) map.get(key);
        if (amount == null) {
            throw new SQLException("No se ha calculado el epígrafe " + key);
        }
        return amount;
    }

    /**
     * Repeated calls with the same dates return early, so the derived dates and earlier-year
     * connections are reused.
     */
    private void setPeriod(XDate desde, XDate hasta) throws SQLException {

        if (equals(this.desde, desde) && equals(this.hasta, hasta)) {
            return;
        }

        prepareQueries();

        this.desde = desde;
        diaAntesDesde = dayBefore(desde);
        this.hasta = hasta;

        /*
         * Buscar los saldos ANTERIORES
         */
        if (consolidar || !anteriores || isPeriod(desde, hasta)) {
            hastaAnterior2 = hastaAnterior =
                    desdeAnterior2 = desdeAnterior = null;
        } else {
            // When desde is the day after fechaCierreAnterior, the opening balance is zero. The
            // start dates are therefore cleared, and amountBetween subtracts nothing.
            if (diaAntesDesde.compareTo(fechaCierreAnterior) == 0) {
                desdeAnterior2 = desdeAnterior = diaAntesDesde = null;
            } else {
                desdeAnterior = yearBefore(diaAntesDesde);
                desdeAnterior2 = yearBefore(desdeAnterior);
            }
            // Comparison ends are shifted back one and two years. openPreviousYears runs only on
            // this path, after the dates are set.
            hastaAnterior = yearBefore(this.hasta);
            hastaAnterior2 = yearBefore(hastaAnterior);
            openPreviousYears();
        }
    }

    /**
     * Evaluates the epigraph and everything it depends on into map, then returns the stored array.
     * Entries already in map are keyed without dates, so they are returned as they are even after
     * the period changes.
     */
    public BigDecimal[] run(HashMap map, Integer balance, String grupo, String epigrafe, String tipo, boolean soloPos, boolean soloAct, XDate desde, XDate hasta) throws SQLException {
        setPeriod(desde, hasta);
        calculateEpigraph(map, balance, grupo, epigrafe, tipo, soloPos, soloAct);
        String key = buildKey(balance, grupo, epigrafe);
        BigDecimal amount[] = (BigDecimal[]) map.get(key);
        if (amount == null) {
            throw new SQLException("No se ha calculado el epígrafe " + key);
        }
        return amount;
    }

    /**
     * Returns a fresh array for a single account; soloPos and soloAct may be null, with the effect
     * described in computeAccount.
     */
    public BigDecimal[] run(String cuenta, Boolean soloPos, Boolean soloAct, XDate desde, XDate hasta) throws SQLException {
        setPeriod(desde, hasta);
        BigDecimal amount[] = new BigDecimal[3];
        computeAccount(cuenta, soloPos, soloAct, amount);
        return amount;
    }

    private void computeAccount(String cuenta, Boolean soloPos, Boolean soloAct, BigDecimal amount[]) throws SQLException {

        // Index 0 is the movement from the day before desde to hasta; when diaAntesDesde is null,
        // it is simply the balance at hasta.
        amount[0] = amountBetween(0, cuenta, diaAntesDesde, hasta);

        if (consolidar || !anteriores) {
            amount[1] = amount[2] = CTES.CERO;
        } else {
            // Both comparison dates are null only in the whole-fiscal-year case, where the stored
            // prior balances in CUENTAS give indexes 1 and 2 directly.
            if (desdeAnterior == null && hastaAnterior == null) {
                stmtCuentas.setObject(1, cuenta);
                ResultSet rs = stmtCuentas.executeQuery();
                rs.next();
                amount[1] = rs.getBigDecimal(1);
                amount[2] = rs.getBigDecimal(2);
            } else {
                int i = 1;
                // A period starting after fechaCierre lies in the following year. Its
                // previous-year span is then read from the current database (slot 0) and the span
                // two years back from slot 1; otherwise slots 1 and 2 are used.
                if (desde.compareTo(fechaCierre) > 0)
                    i = 0;
                amount[1] = amountBetween(i++, cuenta, desdeAnterior, hastaAnterior);
                amount[2] = amountBetween(i++, cuenta, desdeAnterior2, hastaAnterior2);
            }
        }

        // A null flag zeroes amounts of that sign, a positive amount is negated when soloPos is
        // false, and a negative one is negated when soloAct is true. Example: -50 with soloAct
        // true becomes 50, 30 with soloPos null becomes 0, and zero is left as is.
        for (int i = 0; i < amount.length; ++i) {
            int signo = amount[i].signum();
            if ((signo > 0 && soloPos == null) || (signo < 0 && soloAct == null)) {
                amount[i] = CTES.CERO;
            } else if ((signo > 0 && !soloPos) || (signo < 0 && soloAct)) {
                amount[i] = amount[i].negate();
            }
            // Indexes 1 and 2 are already zero in these modes, so only index 0 needs the sign
            // rule.
            if (consolidar || !anteriores) {
                break;
            }
        }
    }

    /**
     * Movement after desde up to hasta, computed as the balance at hasta minus the balance at
     * desde; a null desde counts as a zero opening balance.
     */
    private BigDecimal amountBetween(int index, String _cuenta, XDate desde, XDate hasta) throws SQLException {
        BigDecimal d = (desde == null) ? CTES.CERO : amountAt(index, _cuenta, desde);
        return amountAt(index, _cuenta, hasta).subtract(d);
    }

    /**
     * Consolidated mode adds the balance from every reader and skips readers that lack the
     * account. Otherwise a null slot yields zero, and a missing account is an error only in the
     * current database (index 0); earlier databases give zero.
     */
    private BigDecimal amountAt(int index, String cuenta, XDate fecha) throws SQLException {
        BigDecimal ret = CTES.CERO;
        if (consolidar) {
            assert index == 0;
            for (UTBALANCES_SALDO uts : saldos) {
                BigDecimal d = uts.run(cuenta, fecha);
                if (d != null) {
                    ret = ret.add(d);
                }
            }
        } else {
            if (saldos[index] != null) {
                ret = saldos[index].run(cuenta, fecha);
                if (ret == null) {
                    if (index == 0) {
                        throw new SQLException("No se ha encontrado la cuenta " + cuenta);
                    }
                    ret = CTES.CERO;
                }
            }
        }
        return ret;
    }

    /**
     * Memoized depth-first evaluation: a null value in map marks an epigraph in progress, so
     * meeting it again means the definitions refer back to themselves. Type A sums the child
     * epigraphs of the same balance and group. Type F adds or subtracts the epigraphs listed in
     * BALEPISUM according to POSITIVO, and type C sums the listed accounts; any other type throws.
     */
    private void calculateEpigraph(HashMap map, Integer balance, String grupo, String epigrafe, String tipo, boolean soloPos, boolean soloAct) throws SQLException {

        String key = buildKey(balance, grupo, epigrafe);
        if (map.containsKey(key)) {
            if (map.get(key) == null) {
                throw new SQLException("Hay un bucle en la definición");
            }
            return;
        }
        map.put(key, null);

        BigDecimal amount[] = new BigDecimal[] { CTES.CERO, CTES.CERO, CTES.CERO };

        if (tipo.equals("A")) {

            // Rows are copied into a list before recursing because the recursive call re-executes
            // this same prepared statement, which closes its open ResultSet.
            ArrayList al = new ArrayList();
            stmtEpigrafes.setObject(1, balance);
            stmtEpigrafes.setObject(2, grupo);
            stmtEpigrafes.setObject(3, epigrafe);
            ResultSet rs = stmtEpigrafes.executeQuery();
            while (rs.next()) {
                al.add(new SQLRow(rowTypeEpigrafe, rs));
            }

            Iterator it = al.iterator();
            while (it.hasNext()) {
                SQLRow row = (SQLRow) it.next();
                String newEpigrafe = row.getString("EPIGRAFE");
                calculateEpigraph(map, balance, grupo, newEpigrafe, row.getString("TIPO"),                  row.getBoolean("SOLOPOS"), row.getBoolean("SOLOACT"));
                BigDecimal array[] = (BigDecimal[]) map.get(buildKey(balance, grupo, newEpigrafe));
                for (int i = 0; i < amount.length; ++i) {
                    amount[i] = amount[i].add(array[i]);
                }
            }

        } else if (tipo.equals("F")) {

            ArrayList al = new ArrayList();
            stmtSumas.setObject(1, balance);
            stmtSumas.setObject(2, grupo);
            stmtSumas.setObject(3, epigrafe);
            ResultSet rs = stmtSumas.executeQuery();
            while (rs.next()) {
                al.add(new SQLRow(rowTypeSumas, rs));
            }

            Iterator it = al.iterator();
            while (it.hasNext()) {
                SQLRow row = (SQLRow) it.next();
                Integer newBalance = (Integer) row.get("BALASUM");
                String newGrupo = row.getString("GRUPOSUM");
                String newEpigrafe = row.getString("EPISUM");
                calculateEpigraph(map, newBalance, newGrupo, newEpigrafe, row.getString("E.TIPO"), row.getBoolean("E.SOLOPOS"), row.getBoolean("E.SOLOACT"));
                BigDecimal array[] = (BigDecimal[]) map.get(buildKey(newBalance, newGrupo, newEpigrafe));
                boolean positivo = row.getBoolean("POSITIVO");
                for (int i = 0; i < amount.length; ++i) {
                    amount[i] = (positivo) ? amount[i].add(array[i]) : amount[i].subtract(array[i]);
                }
            }

        } else if (tipo.equals("C")) {

            stmtCuentasEpigrafe.setObject(1, balance);
            stmtCuentasEpigrafe.setObject(2, grupo);
            stmtCuentasEpigrafe.setObject(3, epigrafe);
            // One scratch array serves every account, since computeAccount overwrites all three
            // slots on each call.
            BigDecimal array[] = new BigDecimal[3];
            ResultSet rs = stmtCuentasEpigrafe.executeQuery();
            while (rs.next()) {
                String cuenta    = rs.getString("CUENTA");
                Boolean cuSdeUpos = (Boolean) rs.getObject("SDEUPOS");
                Boolean cuSacrPos = (Boolean) rs.getObject("SACRPOS");
                computeAccount(cuenta, cuSdeUpos, cuSacrPos, array);
                for (int i = 0; i < amount.length; ++i) {
                    amount[i] = amount[i].add(array[i]);
                }
            }

        } else {
            throw new SQLException();
        }

        // Indexes 1 and 2 are cleared here.
        if (soloAct) {
            amount[1] = amount[2] = CTES.CERO;
        }
        // soloPos clamps negative totals to zero in each index.
        if (soloPos) {
            for (int i = 0; i < amount.length; ++i) {

                if (amount[i].signum() < 0) {
                    amount[i] = CTES.CERO;
                }
            }
        }
        // Replacing the null marker completes the epigraph, so later requests for it return
        // immediately.
        map.put(key, amount);
    }

    /**
     * Example: balance 1, grupo "A" and epigrafe "10" give "1:A:10"; a null part appears as
     * "null".
     */
    private String buildKey(Integer balance, String grupo, String epigrafe) {
        keyBuilder.setLength(0);
        keyBuilder.append(balance);
        keyBuilder.append(':');
        keyBuilder.append(grupo);
        keyBuilder.append(':');
        keyBuilder.append(epigrafe);
        return keyBuilder.toString();
    }

    /**
     * Both date helpers move calendario and return a new XDate built from it.
     */
    private XDate dayBefore(XDate d) {
        calendario.setTime(d);
        calendario.add(Calendar.DATE, -1);
        return new XDate(calendario);
    }

    private XDate yearBefore(XDate d) {
        calendario.setTime(d);
        calendario.add(Calendar.YEAR, -1);
        return new XDate(calendario);
    }

    /**
     * True only when the range is exactly the fiscal year read from PARCONT.
     */
    private boolean isPeriod(XDate desde, XDate hasta) {
        return desde.equals(fechaEjercicio) && hasta.equals(fechaCierre);
    }

    /**
     * Disabled flags and an already open prevConnection both return early, so connections are
     * attempted once per instance until close, and never again after the previous-year attempt
     * fails.
     */
    private void openPreviousYears() throws SQLException {

        if (!prevYearEnabled || prevConnection != null) {
            return;
        }

        /*
         * Conecta con las bases de datos de los ejercicios anteriores;
         * si no se puede, se desactivan
         */
        String url      = getConnection().getMetaData().getURL();
        // The database URL is split from the end: the number after the last underscore is
        // currentYear, the one before it is ejercicio, and the text after the last slash is the
        // prefix. A URL ending in /x_N_M connects to x_(N-1)_M and x_(N-2)_M. A non-numeric suffix
        // throws NumberFormatException.
        int lastUscore   = url.lastIndexOf('_');
        int currentYear  = Integer.parseInt(url.substring(lastUscore + 1));
        url              = url.substring(0, lastUscore);
        lastUscore       = url.lastIndexOf('_');
        int ejercicio    = Integer.parseInt(url.substring(lastUscore + 1));
        url              = url.substring(0, lastUscore);
        lastUscore       = url.lastIndexOf('/');
        String pre       = url.substring(lastUscore + 1);

        // No earlier-year connection is attempted at or below these fixed ejercicio values.
        if (prevYearEnabled && ejercicio <= 2008) {
            prevYearEnabled = false;
        }

        if (twoYearsEnabled && ejercicio <= 2009) {
            twoYearsEnabled = false;
        }

        if (prevYearEnabled && prevConnection == null) {
            // A failed connection disables that year until close and leaves its slot null, so
            // amountAt reports zero for that year.
            try {
                prevConnection = getConnection(pre + '_' + (ejercicio - 1) + '_' + currentYear);
                saldos[1] = new UTBALANCES_SALDO(prevConnection, amortizacion, decimales, fechaCierreAnterior);
            } catch (SQLException ex) {
                prevYearEnabled = false;
                close(prevConnection);
                prevConnection = null;
                close(saldos[1]);
                saldos[1] = null;
            }
        }

        if (twoYearsEnabled && twoYearsConnection == null) {
            try {
                twoYearsConnection = getConnection(pre + '_' + (ejercicio - 2) + '_' + currentYear);
                saldos[2] = new UTBALANCES_SALDO(twoYearsConnection, amortizacion, decimales, fechaCierreAnterior2);
            } catch (SQLException ex) {
                twoYearsEnabled = false;
                close(twoYearsConnection);
                twoYearsConnection = null;
                close(saldos[2]);
                saldos[2] = null;
            }
        }
    }

    /**
     * Resets dates, mode flags and statements so the next query re-reads PARCONT and prepares
     * again; the earlier-year readers are closed along with saldos.
     */
    @Override
    public void close() throws SQLException {

        fechaCierreAnterior2 = null;
        fechaCierreAnterior  = null;
        fechaCierre     = null;
        fechaEjercicio   = null;
        desde         = null;
        hasta        = null;
        diaAntesDesde   = null;
        hastaAnterior  = null;
        desdeAnterior  = null;
        hastaAnterior2  = null;
        desdeAnterior2  = null;

        twoYearsEnabled = true;
        prevYearEnabled = true;
        consolidar  = false;
        anteriores   = true;

        if (saldos != null) {
            for (UTBALANCES_SALDO uts : saldos) {
                close(uts);
            }
            saldos = null;
        }

        close(empresas);
        close(prevConnection);
        prevConnection = null;
        close(twoYearsConnection);
        twoYearsConnection = null;
        close(stmtCuentas);
        stmtCuentas = null;
        close(stmtEpigrafes);
        stmtEpigrafes = null;
        close(stmtCuentasEpigrafe);
        stmtCuentasEpigrafe = null;
        close(stmtSumas);
        stmtSumas = null;
    }
}
