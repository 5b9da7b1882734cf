/*
 * Creates one fixed-asset record from an 18-value input array: the header in AMORTIZ, the initial
 * data block in AMORDAT and, when service began before the current fiscal year, the annual lines
 * back to that year. run() checks the input, inserts the header with zero ACUMULADA, and inserts
 * the data block. It then loops AMORTIZ_CALCULAR one year at a time and writes each result as an
 * AMORLIN line. If needed it corrects the earliest line to match a declared prior accumulation,
 * and finally rewrites the header's accumulated total and end date. Statements are prepared on
 * first use and kept across runs until close(); next() reports the new code once per successful
 * run.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AMORTIZ_INSERT extends SQLResultSetProcedure {

    /**
     * Row shape returned by next(): the code given to the new record.
     */
    static private final SQLRowType returnRowType = new SQLRowType();

    static {
        AMORTIZ_INSERT.returnRowType.add("CODIGO",Types.INTEGER);
    }

    private PreparedStatement insertAmortizQuery;
    private PreparedStatement insertDatQuery;
    private PreparedStatement insertLineQuery;
    private PreparedStatement updateAmortizQuery;
    private PreparedStatement lineQuery;
    private PreparedStatement updateLineQuery;
    /**
     * AMORTIZ_CALCULAR instance, created on the first backfill and reused; it yields one year's
     * amount per run.
     */
    private SQLResultSetProcedure calculator;
    /**
     * Fiscal-year bounds loaded once per instance from PARCONT columns FECHA0 and FECHA13; close()
     * does not clear them.
     */
    private XDate ejercicioInicio;
    private XDate ejercicioFin;
    /**
     * Records whether the cached header insert was prepared with the INDEX clause, so a change of
     * mode forces a new statement.
     */
    private boolean indexed;
    /**
     * Set only when run() reaches its end; next() reads and clears it, so a failed run yields no
     * row.
     */
    private boolean created;
    private final SQLRow returnRow = newReturnRow(AMORTIZ_INSERT.returnRowType);

    public AMORTIZ_INSERT () {
        super();
    }

    /**
     * @param origen  Debe contener tipo, código, nombre, nuevo, fechaAdq,
     *                cuinmov, cuamacu, cudotac, acumuladaAnterior, observ,
     *                fpuesta, metodo, coste, residual, coef, porcentual,
     *                fechafin y un flag opcional de indexed.
     */
    public void run (XArray origen) throws SQLException {
        Integer tipo,codigo,metod;
        String nombre,cuinmov,cuamacu,cudotac,observ;
        Boolean nuevo;
        XDate fechaAdq,fechaFin,fechaPuesta;
        BigDecimal acumuladaAnterior,coste,residual,coef,porcentual;
        boolean indexed;
        Iterator it = origen.iterator();

        tipo = (Integer)it.next();
        codigo = (Integer)it.next();
        nombre = (String)it.next();
        nuevo = (Boolean)it.next();
        fechaAdq = (XDate)it.next();
        cuinmov = (String)it.next();
        cuamacu = (String)it.next();
        cudotac = (String)it.next();
        acumuladaAnterior = (BigDecimal)it.next();
        observ = (String)it.next();
        fechaPuesta = (XDate)it.next();
        metod = (Integer)it.next();
        coste = (BigDecimal)it.next();
        residual = (BigDecimal)it.next();
        coef = (BigDecimal)it.next();
        porcentual = (BigDecimal)it.next();
        fechaFin = (XDate)it.next();
        // The trailing flag is optional; when absent the header is inserted without the INDEX
        // clause.
        indexed = it.hasNext() && (Boolean)it.next();
        assert !it.hasNext();

        // Cleared before validation, so any exception below leaves next() returning null.
        created = false;

        if (acumuladaAnterior.signum() < 0) throw new SQLException("La " +
            "amortización acumulada anterior debe ser mayor o igual " +
            "que 0.");

        if (coste.signum() <= 0) throw new SQLException("El coste " +
            "inicial debe ser mayor que 0");

        // Method 5 is exempt from the residual check, since its residual is later set equal to the
        // cost.
        if (metod.intValue() != 5 &&
            coste.compareTo(residual) <= 0) {
            throw new SQLException("El valor residual debe ser menor " +
                "que el coste inicial.");
        }

        if (fechaPuesta.compareTo(fechaAdq) < 0) throw new SQLException(
            "La fecha de puesta en marcha debe ser igual o posterior " +
            "a la de adquisición.");

        // Loaded only on the first run of this instance; later runs reuse the cached dates.
        if (ejercicioFin == null) {
            Statement stmt2 = createStatement();
            ResultSet rs2 = stmt2.executeQuery("SELECT FECHA0,FECHA13 " +
                "FROM PARCONT WHERE CODIGO=1");
            rs2.next();
            ejercicioInicio = (XDate)rs2.getObject(1);
            ejercicioFin = (XDate)rs2.getObject(2);
            stmt2.close();
        }

        if (fechaPuesta.compareTo(ejercicioFin) > 0) {
            throw new SQLException("La fecha de puesta en marcha debe " +
                "ser menor o igual que '" + ejercicioFin.getDMY() + "'.");
        }

        // A non-zero prior accumulation is accepted only for assets whose service began before the
        // current year, the only case where past lines are generated and can be adjusted.
        if (acumuladaAnterior.signum() != 0 &&
            fechaPuesta.compareTo(ejercicioInicio) >= 0) {
            throw new SQLException("La amortización acumulada anterior " +
                "debe ser 0 porque la fecha de puesta en marcha pertenece " +
                "al ejercicio actual.");
        }

        // Method 5 ends amortization on the service date with nothing to amortize: residual equals
        // cost and prior accumulation is zero. A zero difference between cost and residual keeps
        // the given end date. Any other case leaves the end date open and passes the coefficient
        // through AMORTIZ_SELECT.ajustarCoef.
        if (metod.intValue() == 5) {
            fechaFin = fechaPuesta;
            residual = coste;
            acumuladaAnterior = CTES.CERO;
        } else if (coste.subtract(residual).signum() == 0) {
            fechaFin = fechaFin;
        } else {
            fechaFin = null;
            coef = AMORTIZ_SELECT.ajustarCoef(metod,coef);
        }

        // The header insert returns the code actually used, which differs from the input code when
        // indexed; every later row is keyed by this returned code.
        Integer fAmor = insertAmortiz(tipo,codigo,indexed,nombre,fechaAdq,
            nuevo,fechaFin,cuinmov,cuamacu,cudotac,observ);
        insertDat(tipo,fAmor,fechaPuesta,metod,coste,residual,coef,porcentual);

        // Past years are backfilled only when service started before the current fiscal year;
        // otherwise the record keeps zero ACUMULADA and the end date set above.
        if (fechaPuesta.compareTo(ejercicioInicio) < 0) {

            if (calculator == null) {
                calculator = new AMORTIZ_CALCULAR();
                calculator.init(this);
            }

            // Argument array for the calculator, laid out as FALSE, end date, tipo, code, start
            // date, accumulated. The index variables are captured from size() before each slot is
            // added, so FFIN is 1, FINI is 4 and ACUM is 5.
            XArray cuesta = new XArray();
            cuesta.add(Boolean.FALSE);
            int FFIN = cuesta.size();
            cuesta.add(null); // FFIN.
            cuesta.add(tipo);
            cuesta.add(fAmor); // CODIGO
            int FINI = cuesta.size();
            cuesta.add(null);
            int ACUM = cuesta.size();
            cuesta.add(null);

            // fFinal is the day before service starts. hFinal is the day before the ejercicio
            // start date, moved to the year of service. For example, an ejercicio starting on
            // day 1 of month 1 with service in month 3 of year Y gives a first period ending on
            // the last day of year Y.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(fechaPuesta);
            int year = cal.get(Calendar.YEAR);

            cal.add(Calendar.DAY_OF_MONTH,-1);
            XDate fFinal = new XDate(cal);

            cal.setTime(ejercicioInicio);
            cal.set(Calendar.YEAR,year);
            cal.add(Calendar.DAY_OF_MONTH,-1);
            XDate hFinal = new XDate(cal);

            // When the day before service is on or after that boundary, the first period ends a
            // year later instead. For a year starting 1 July and service on 15 September of year
            // Y, fFinal is 14 September Y and hFinal moves from 30 June Y to 30 June Y+1. Adding a
            // day, then a year, then subtracting a day keeps month-end dates at month end.
            if (fFinal.compareTo(hFinal) >= 0) {
                cal.add(Calendar.DAY_OF_MONTH,1);
                cal.add(Calendar.YEAR,1);
                cal.add(Calendar.DAY_OF_MONTH,-1);
                hFinal = new XDate(cal);
            }

            BigDecimal acumulada = CTES.CERO;

            // Stops at the first period ending on or after the current year start, or once nothing
            // remains to amortize.
            BigDecimal restoAmort = coste.subtract(residual);
            while (hFinal.compareTo(ejercicioInicio) < 0 && restoAmort.signum() > 0) {
                cuesta.set(FFIN,hFinal);
                cuesta.set(FINI,fFinal);
                cuesta.set(ACUM,acumulada);

                calculator.run(cuesta);
                SQLRow result = calculator.next();

                BigDecimal importe = result.getBigDecimal("IMPORTE");
                XDate fecha = result.getDate("FECHA");

                acumulada = acumulada.add(importe);
                restoAmort = restoAmort.subtract(importe);

                // Each line is keyed by the service date, matching the FECHAINI of the AMORDAT row
                // inserted above.
                insertLine(tipo,fAmor,fechaPuesta,fecha,
                    result.getBigDecimal("BASE"),
                    result.getBigDecimal("FACTOR"),
                    (Integer)result.get("DIAS"),importe);

                // The next period starts from this line's date and ends one year later, using the
                // same day-year-day shift; for example 31 December Y gives 31 December Y+1.
                fFinal = fecha;
                cal.setTime(fecha);
                cal.add(Calendar.DAY_OF_MONTH,1);
                cal.add(Calendar.YEAR,1);
                cal.add(Calendar.DAY_OF_MONTH,-1);

                hFinal = new XDate(cal);
            }

            // The difference between declared and computed totals is added to the earliest line.
            // For example, 1000 declared against 900 computed adds 100 to that line, lowers the
            // remainder by 100 and sets the total to 1000.
            if (acumuladaAnterior.signum() != 0 &&
                acumuladaAnterior.compareTo(acumulada) != 0) {
                adjustLine(tipo,fAmor,fechaPuesta,acumuladaAnterior.subtract(acumulada));
                restoAmort = restoAmort.subtract(acumuladaAnterior.subtract(acumulada));
                acumulada = acumuladaAnterior;
            }

            updateAmortiz(tipo,fAmor,acumulada,restoAmort,fFinal);
        }

        created = true;
    }

    /**
     * Inserts the header with ACUMULADA zero and stores the chosen code in the return row. The
     * statement is re-prepared only when missing or when the indexed mode differs from the cached
     * one. When indexed, the value returned by executeUpdate is used as the code.
     */
    private Integer insertAmortiz (Integer tipo, Integer codigo,
                                   boolean indexed, String nombre, XDate fAdq,
                                   Boolean nuevo, XDate fFin, String cuinmov,
                                   String cuamacu, String cudotac, String observ)
                                   throws SQLException {
        if (insertAmortizQuery == null || this.indexed != indexed) {
            close(insertAmortizQuery);
            this.indexed = indexed;

            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO AMORTIZ (TIPO,CODIGO,NOMBRE,FECHAADQ,");
            sb.append("NUEVO,FECHAFIN,CUINMOV,CUAMACU,CUDOTAC,ACUMULADA,");
            sb.append("OBSERV) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
            if (indexed) sb.append(" INDEX (TIPO,CODIGO)");

            insertAmortizQuery = prepareStatement(sb.toString());
        }

        int n = 1;
        insertAmortizQuery.setObject(n++,tipo);
        insertAmortizQuery.setObject(n++,codigo);
        insertAmortizQuery.setObject(n++,nombre);
        insertAmortizQuery.setObject(n++,fAdq);
        insertAmortizQuery.setObject(n++,nuevo);
        insertAmortizQuery.setObject(n++,fFin);
        insertAmortizQuery.setObject(n++,cuinmov);
        insertAmortizQuery.setObject(n++,cuamacu);
        insertAmortizQuery.setObject(n++,cudotac);
        insertAmortizQuery.setObject(n++,CTES.CERO); // ACUMULADA
        insertAmortizQuery.setObject(n++,observ);
        int newCode = insertAmortizQuery.executeUpdate();
        if (indexed) codigo = newCode;
        returnRow.set("CODIGO",codigo);

        return codigo;
    }

    /**
     * ACUMIMP is always inserted as 0; the statement is prepared on the first call and reused.
     */
    private void insertDat (Integer tipo, Integer codigo, XDate fechaIni,
                            Integer metodo, BigDecimal coste,
                            BigDecimal residual, BigDecimal coef,
                            BigDecimal porcentual) throws SQLException {
        if (insertDatQuery == null) {
            insertDatQuery = prepareStatement("INSERT INTO AMORDAT " +
                "(TIPO,CODIGO,FECHAINI,METODO,COSTEINI,RESIDUAL,COEF," +
                "PORCENT,ACUMIMP) VALUES (?,?,?,?,?,?,?,?,0)");
        }

        int n = 1;
        insertDatQuery.setObject(n++,tipo);
        insertDatQuery.setObject(n++,codigo);
        insertDatQuery.setObject(n++,fechaIni);
        insertDatQuery.setObject(n++,metodo);
        insertDatQuery.setObject(n++,coste);
        insertDatQuery.setObject(n++,residual);
        insertDatQuery.setObject(n++,coef);
        insertDatQuery.setObject(n++,porcentual);
        insertDatQuery.executeUpdate();
    }

    private void insertLine (Integer tipo, Integer codigo, XDate fechaIni,
                             XDate fecha, BigDecimal base, BigDecimal factor,
                             Integer dias, BigDecimal importe)
                             throws SQLException {
        if (insertLineQuery == null) {
            insertLineQuery = prepareStatement("INSERT INTO AMORLIN " +
                "(TIPO,CODIGO,FECHAINI,FECHA,BASE,FACTOR,DIAS,IMPORTE) " +
                "VALUES (?,?,?,?,?,?,?,?)");
        }

        int n = 1;
        insertLineQuery.setObject(n++,tipo);
        insertLineQuery.setObject(n++,codigo);
        insertLineQuery.setObject(n++,fechaIni);
        insertLineQuery.setObject(n++,fecha);
        insertLineQuery.setObject(n++,base);
        insertLineQuery.setObject(n++,factor);
        insertLineQuery.setObject(n++,dias);
        insertLineQuery.setObject(n++,importe);

        insertLineQuery.executeUpdate();
    }

    /**
     * Reads the lines of this record and data block ordered by date, takes the first one and adds
     * the given difference to its amount. A result of zero or less throws, e.g. a first line of 50
     * with a difference of -80 gives -30. The new amount is then written back by the line's full
     * key.
     */
    private void adjustLine (Integer tipo, Integer codigo, XDate fechaIni,
                             BigDecimal importe) throws SQLException {
        if (lineQuery == null) {
            lineQuery = prepareStatement("SELECT FECHA,IMPORTE " +
                "FROM AMORLIN ORDER BY TIPO,CODIGO,FECHAINI,FECHA " +
                "INDEX TIPO=?,CODIGO=?,FECHAINI=?");
        }

        lineQuery.setFetchSize(0);

        int n = 1;
        lineQuery.setObject(n++,tipo);
        lineQuery.setObject(n++,codigo);
        lineQuery.setObject(n++,fechaIni);
        ResultSet rset = lineQuery.executeQuery();

        rset.next();
        XDate fecha = (XDate)rset.getObject("FECHA");
        BigDecimal newImporte = rset.getBigDecimal("IMPORTE");
        newImporte = newImporte.add(importe);
        if (newImporte.signum() <= 0) throw new SQLException("No se " +
            "ha podido ajustar la amortización acumulada anterior.");

        if (updateLineQuery == null) {
            updateLineQuery = prepareStatement("UPDATE AMORLIN SET " +
                "IMPORTE=? WHERE TIPO=? AND CODIGO=? AND FECHAINI=? " +
                "AND FECHA=?");
        }

        n = 1;
        updateLineQuery.setObject(n++,newImporte);
        updateLineQuery.setObject(n++,tipo);
        updateLineQuery.setObject(n++,codigo);
        updateLineQuery.setObject(n++,fechaIni);
        updateLineQuery.setObject(n++,fecha);
        if (updateLineQuery.executeUpdate()==0) throw new SQLException();
    }

    /**
     * A remainder of zero keeps the given end date, marking the asset fully amortized on that
     * line's date. A positive remainder clears it. A negative one throws an SQLException with no
     * message before anything is written.
     */
    private void updateAmortiz (Integer tipo, Integer codigo,
                                BigDecimal acumulada, BigDecimal restoAmort,
                                XDate fFin)
                                throws SQLException {
        int n;

        if (updateAmortizQuery == null) {
            updateAmortizQuery = prepareStatement("UPDATE AMORTIZ " +
                "SET FECHAFIN=?,ACUMULADA=? WHERE TIPO=? AND CODIGO=?");
        }

        if (restoAmort.signum() == 0) {
            fFin = fFin;
        } else if (restoAmort.signum() > 0) {
            fFin = null; // Amortizada parcialmente.
        } else {
            throw new SQLException();
        }

        n = 1;
        updateAmortizQuery.setObject(n++,fFin);
        updateAmortizQuery.setObject(n++,acumulada);
        updateAmortizQuery.setObject(n++,tipo);
        updateAmortizQuery.setObject(n++,codigo);
        updateAmortizQuery.executeUpdate();
    }

    /**
     * Returns the row once after a successful run, then null until the next successful run.
     */
    public SQLRow next () {
        boolean retorno = created;
        created = false;
        return retorno ? returnRow : null;
    }

    /**
     * Closes and nulls the six statements and the calculator; the cached fiscal-year dates
     * survive.
     */
    public void close () throws SQLException {
        close(insertAmortizQuery);
        insertAmortizQuery = null;
        close(insertDatQuery);
        insertDatQuery = null;
        close(insertLineQuery);
        insertLineQuery = null;
        close(updateAmortizQuery);
        updateAmortizQuery = null;
        close(lineQuery);
        lineQuery = null;
        close(updateLineQuery);
        updateLineQuery = null;

        close(calculator);
    }

}
