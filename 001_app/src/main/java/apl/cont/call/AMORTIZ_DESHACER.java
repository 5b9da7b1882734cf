/*
 * Undoes the latest amortization line of fixed-asset records, either for one record given by type
 * and code or for every record in the table. run() sets the mode, reloads the fiscal-year dates
 * from PARCONT, prepares all statements and opens the header query. Each next() call then walks
 * that query, undoing one line per record. It returns after about one second of work so callers
 * can show progress, and returns null when the records run out. In all-records mode any record
 * that fails a check is skipped silently; in single-record mode the same check throws an
 * SQLException with a message.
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
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AMORTIZ_DESHACER extends SQLResultSetProcedure {

    /**
     * Row shape handed back by next(): one CHAR column holding "tipo : codigo" of the record last
     * undone.
     */
    static private final SQLRowType returnRowType = new SQLRowType();

    static {
        AMORTIZ_DESHACER.returnRowType.add("FICHA",Types.CHAR);
    }

    private PreparedStatement amortizQuery;
    private PreparedStatement updateAmortiz;
    private PreparedStatement amordatQuery;
    private PreparedStatement amordatBaseQuery;
    private PreparedStatement amorlinQuery;
    private PreparedStatement deleteLine;
    private FRM_ASIENTOS asientoForm;
    /**
     * Null tipo selects all-records mode; every skip-or-throw decision in next() tests this field,
     * not the loop variable of the same name.
     */
    private Integer tipo;
    private Integer codigo;
    /**
     * Fiscal-year bounds from PARCONT columns FECHA0 and FECHA12, used to decide whether a line's
     * date belongs to the current year.
     */
    private XDate ejercicioInicio;
    private XDate ejercicioFin;
    /**
     * Open cursor over AMORTIZ headers; next() advances it across calls, so it must stay open
     * between them.
     */
    private ResultSet lines;
    private final SQLRow returnRow = newReturnRow(AMORTIZ_DESHACER.returnRowType);

    public AMORTIZ_DESHACER () {
        super();
    }

    /**
     * An empty array leaves both values null and starts all-records mode; otherwise exactly two
     * Integers, tipo then codigo, are expected.
     */
    public void run (XArray origen) throws SQLException {
        Iterator it = origen.iterator();
        Integer tipo = null;
        Integer codigo = null;
        if (it.hasNext()) {
            tipo = (Integer)it.next();
            codigo = (Integer)it.next();
            assert !it.hasNext();
        }
        run(tipo,codigo);
    }

    public void run (Integer tipo, Integer codigo) throws SQLException {
        this.tipo = tipo;
        this.codigo = codigo;
        // Releases statements left by an earlier run before preparing new ones, so the same
        // instance can be run again.
        close();

        loadEjercicio();

        // The header query must be built after tipo and codigo are stored, because its WHERE
        // clause is made from them.
        prepareLinesQuery();
        prepareStatements();

        lines = amortizQuery.executeQuery();
    }

    /**
     * Callers keep calling until null comes back. If undoing a record ends more than 1000 ms after
     * the call began, that record's key is returned, e.g. "3 : 17" at 1200 ms, and the next call
     * resumes with the following header.
     */
    public SQLRow next () throws SQLException {

        // Se interrumpe la operación tras más de 1 segundo y se
        // devuelve la ficha en curso.

        long inicio = System.currentTimeMillis();
        while (lines.next()) {
            Integer tipo = (Integer)lines.getObject("TIPO");
            Integer codigo = (Integer)lines.getObject("CODIGO");
            amordatQuery.setObject(1,tipo);
            amordatQuery.setObject(2,codigo);
            // Only the first row returned is read and taken as the record's current data block;
            // its FECHAINI must match the latest line's.
            ResultSet rset = amordatQuery.executeQuery();
            rset.next();
            XDate fechaIni = (XDate)rset.getObject("FECHAINI");
            amorlinQuery.setObject(1,tipo);
            amorlinQuery.setObject(2,codigo);
            ResultSet linrs = amorlinQuery.executeQuery();
            if (!linrs.next()) {
                if (this.tipo == null) continue;
                throw new SQLException("No hay líneas de amortización.");
            }
            if (!fechaIni.equals((XDate)linrs.getObject("FECHAINI"))) {
                if (this.tipo == null) continue;
                throw new SQLException("La última línea de " +
                    "amortización no pertenece a los datos actuales " +
                    "de la ficha.");
            }
            XDate fecha = (XDate)linrs.getObject("FECHA");
            // In all-records mode a line dated outside the year is skipped; for a single record
            // only a date before the year start is rejected.
            if (fecha.compareTo(ejercicioInicio)<0 || fecha.compareTo(ejercicioFin)>0) {
                if (this.tipo == null) continue;
                if (fecha.compareTo(ejercicioInicio) < 0) {
                    throw new SQLException("La última línea de " +
                        "amortización no pertenece a este ejercicio.");
                }
            }

            // A record with a FECHABAJ value is not undone.
            if (lines.getObject("FECHABAJ") != null) {
                if (this.tipo == null) continue;
                throw new SQLException("La ficha está dada de baja " +
                    "en activo.");
            }

            amordatBaseQuery.setObject(1,tipo);
            amordatBaseQuery.setObject(2,codigo);
            amordatBaseQuery.setObject(3,fechaIni);
            amordatBaseQuery.executeQuery().next();

            // Undo is done only after every check passed, so nothing is changed for a skipped or
            // rejected record.
            undoLine(tipo,codigo,fechaIni,fecha,linrs.getBigDecimal("IMPORTE"),
                (Integer)linrs.getObject("ASIENTO"));

            if (System.currentTimeMillis() - inicio > 1000L) {
                returnRow.set(1,tipo + " : " + codigo);
                return returnRow;
            }
        }

        return null;
    }

    /**
     * Reverses one line in three steps: subtracts its amount from ACUMULADA and clears FECHAFIN on
     * the header, deletes the line by its full key, and deletes the linked accounting entry if
     * there is one. An update or delete that touches no row throws an SQLException with no
     * message.
     */
    private void undoLine (Integer tipo, Integer codigo, XDate fechaIni,
                           XDate fecha, BigDecimal importe, Integer asiento)
                           throws SQLException {
        int n;

        n = 1;
        updateAmortiz.setObject(n++,importe);
        updateAmortiz.setObject(n++,tipo);
        updateAmortiz.setObject(n++,codigo);
        if (updateAmortiz.executeUpdate()==0) throw new SQLException();

        n = 1;
        deleteLine.setObject(n++,tipo);
        deleteLine.setObject(n++,codigo);
        deleteLine.setObject(n++,fechaIni);
        deleteLine.setObject(n++,fecha);
        if (deleteLine.executeUpdate()==0) throw new SQLException();

        if (asiento != null) {
            // The entry form is built on first need and reused for later lines in the same run.
            if (asientoForm == null) {
                asientoForm = new FRM_ASIENTOS();
                asientoForm.init(this);
            }
            asientoForm.configure();
            asientoForm.select(asiento);
            asientoForm.delete();
        }
    }

    private void loadEjercicio () throws SQLException {
        PreparedStatement stmt2;
        ResultSet rs2;

        stmt2 = prepareStatement("SELECT FECHA0,FECHA12 FROM PARCONT "+
            "WHERE CODIGO=1");
        rs2 = stmt2.executeQuery();
        // The result of next() is not checked, so a missing PARCONT row with CODIGO=1 surfaces as
        // an error on the reads below.
        rs2.next();

        ejercicioInicio = (XDate)rs2.getObject(1);
        ejercicioFin = (XDate)rs2.getObject(2);

        stmt2.close();
    }

    private void prepareLinesQuery () throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT EXCLUSIVE TIPO,CODIGO,FECHAFIN,FECHABAJ,ACUMULADA");
        sb.append(" FROM AMORTIZ ");
        // All-records mode reads every header ordered by type and code; single-record mode filters
        // on the two stored values.
        if (this.tipo == null) {
            sb.append("ORDER BY TIPO,CODIGO");
        } else {
            sb.append("WHERE TIPO=" + this.tipo + " AND CODIGO=" + this.codigo);
        }

        amortizQuery = prepareStatement(sb.toString());
    }

    private void prepareStatements () throws SQLException {
        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE AMORTIZ SET FECHAFIN=NULL,");
        sb.append("ACUMULADA=ACUMULADA-? ");
        sb.append("WHERE TIPO=? AND CODIGO=?");
        updateAmortiz = prepareStatement(sb.toString());

        sb.setLength(0);
        sb.append("SELECT FECHAINI FROM AMORDAT ORDER BY ");
        sb.append("TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
        amordatQuery = prepareStatement(sb.toString());
        // These per-record queries read only their first row.
        amordatQuery.setFetchSize(1);

        sb.setLength(0);
        sb.append("SELECT COSTEINI-RESIDUAL+ACUMIMP FROM AMORDAT ");
        sb.append("WHERE TIPO=? AND CODIGO=? AND FECHAINI=?");
        amordatBaseQuery = prepareStatement(sb.toString());

        sb.setLength(0);
        sb.append("SELECT FECHAINI,FECHA,IMPORTE,ASIENTO FROM AMORLIN ");
        sb.append("ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
        amorlinQuery = prepareStatement(sb.toString());
        amorlinQuery.setFetchSize(1);

        sb.setLength(0);
        sb.append("DELETE FROM AMORLIN WHERE ");
        sb.append("TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?");
        deleteLine = prepareStatement(sb.toString());
    }

    /**
     * Closes and nulls each statement, so a later run prepares them afresh.
     */
    public void close () throws SQLException {
        close(amortizQuery);
        amortizQuery = null;
        close(updateAmortiz);
        updateAmortiz = null;
        close(amordatQuery);
        amordatQuery = null;
        close(amordatBaseQuery);
        amordatBaseQuery = null;
        close(amorlinQuery);
        amorlinQuery = null;
        close(deleteLine);
        deleteLine = null;

        close(asientoForm);
    }

}
