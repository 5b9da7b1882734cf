/*
 * Builds a trial balance of debit and credit sums per account up to a date, either from the
 * procedure's own connection or consolidated across every connection returned by GEMPRESAS. run
 * stores the filters in fields, closes earlier results and opens one query per database. next then
 * hands out rows from the single query or merges the open ones by account code. Each query already
 * sums through SUMAS_CUENTA and drops accounts whose debit and credit are both zero, so the merge
 * only adds amounts. The one row object is reused, so a returned row is overwritten by the
 * following next call.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class INF_BALANCE_SUMAS_Y_SALDOS extends SQLResultSetProcedure {

    // ------------------------------------------------------------
    //		Propiedades
    // ------------------------------------------------------------

    private String fromCode, toCode;
    private Integer level;
    private XDate date;
    private SQLQuery query;
    /**
     * Non-null only in consolidated mode; next uses it to choose between nextSingle and
     * nextMerged.
     */
    private SQLQuery[] queries;
    private GEMPRESAS companies;

    //------------------------------------------------------------
    //		Filas de resultados intermedios
    //------------------------------------------------------------

    private final SQLRow row = newReturnRow(rowType);
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CODIGO",Types.CHAR);
        rowType.add("NOMBRE",Types.CHAR);
        rowType.add("DEBE",Types.DECIMAL);
        rowType.add("HABER",Types.DECIMAL);
    }

    // ------------------------------------------------------------
    //		Servicio
    // ------------------------------------------------------------

    /** Ejecutar el proceso
     *	@param args
     *	<ul><li> Codigo 'desde'.
     *		<li> Codigo 'hasta'.
     *		<li> Nivel de las cuentas a mostrar.
     *		<li> Fecha 'hasta'.
     *		<li> true=acumulado-todas-empresas.
     *	</ul>
     */
    public void run (XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        fromCode = (String)iterator.next();
        toCode = (String)iterator.next();
        level = (Integer)iterator.next();
        date = XDate.get(iterator.next());
        // merge is unboxed, so a null fifth argument fails here with a NullPointerException.
        boolean merge = (Boolean)iterator.next();
        assert !iterator.hasNext();

        // Closing first releases queries left from an earlier run of this same object.
        close();
        if (merge) openQueries();
        else query = buildQuery(getConnection());
    }

    private void openQueries () throws SQLException {
        // The GEMPRESAS helper is created once and kept; conectar is called again on each
        // consolidated run.
        if (companies == null) {
            companies = new GEMPRESAS();
            companies.init(this);
        }
        TreeMap<?,Connection> connections = companies.conectar();
        // One query per connection, in the map's key order, which is also the order nextMerged
        // scans them in.
        queries = new SQLQuery[connections.size()];
        int k = 0;
        for (Connection cn : connections.values()) {
            queries[k++] = buildQuery(cn);
        }
    }

    /** Obtener resultados de una base de datos especifica.
     */
    private SQLQuery buildQuery (Connection cn) {
        StringBuilder sq = new StringBuilder();
        sq.append("SELECT CODIGO,NOMBRE,S.DEBE,S.HABER ");
        // The date and the level are written into the SQL text, while the code bounds become
        // placeholders.
        sq.append("FROM CUENTAS,SUMAS_CUENTA(CODIGO,'"+date+"') S ");
        sq.append("WHERE S.DEBE<>0 OR S.HABER<>0 ");
        // With INDEX NIVEL fixed to one level, rows come back in ascending CODIGO order, which the
        // merge depends on.
        sq.append("ORDER BY NIVEL,CODIGO INDEX NIVEL="+level);
        if (fromCode != null) sq.append(",CODIGO>?");
        if (toCode != null) sq.append(",CODIGO<?");
        SQLQuery q = new SQLQuery(cn,sq.toString());
        // k counts only the code bounds, so bindings follow the same from-then-to order as the
        // appended placeholders.
        int k = 1;
        if (fromCode != null) q.set(k++,fromCode);
        if (toCode != null) q.set(k++,toCode);
        q.run();
        return q;
    }

    // ------------------------------------------------------------
    //		Next (caso single-query)
    // ------------------------------------------------------------

    private SQLRow nextSingle () {
        if (!query.hasNext()) return null;
        // The current row's four columns are copied before query.next() moves on.
        for (int c=1 ; c<=4 ; c++) row.set(c,query.get(c));
        query.next();
        return row;
    }

    // ------------------------------------------------------------
    //		Next multi-query
    // ------------------------------------------------------------

    /** Siguiente con consolidado de multiples bases de datos.
     *	Para cada 'query' habria que preguntar por la siguiente
     *	cuenta, para luego decidir cual es la siguiente a mostrar.
     */
    private SQLRow nextMerged () {
        String nextCode = null;
        BigDecimal debe = CTES.CERO;
        BigDecimal haber = CTES.CERO;

        //--- Averiguar cual es la siguiente cuenta
        for (SQLQuery q : queries) {
            if (q.hasNext()) {
                String code = q.getString(1);
                // First pass finds the smallest head code across all queries; the strict
                // comparison keeps the name from the first query in array order that holds that
                // code.
                if (nextCode == null || code.compareTo(nextCode) < 0) {
                    nextCode = code;
                    row.set("NOMBRE",q.get(2));
                }
            }
        }
        // Every query exhausted ends the result.
        if (nextCode == null) return null;

        //--- Ya tenemos el codigo. Ahora sumar todos los debes-haberes de esa cuenta
        for (SQLQuery q : queries) {
            // Second pass adds and advances each query whose head equals nextCode. E.g. heads 100,
            // 100 and 200: DEBE is the sum of the first two, those two advance, and the third
            // waits for a later call.
            if (!q.hasNext() || !nextCode.equals(q.getString(1))) continue;
            debe = debe.add(q.getBigDecimal(3));
            haber = haber.add(q.getBigDecimal(4));
            q.next();
        }
        row.set("CODIGO",nextCode);
        row.set("DEBE",debe);
        row.set("HABER",haber);
        return row;
    }

    // ------------------------------------------------------------
    //		Interfaz servicio
    // ------------------------------------------------------------

    public SQLRow next () {
        return queries == null?
            nextSingle():
            nextMerged();
    }

    public void close () throws SQLException {
        close(query);
        query = null;
        if (queries != null) {
            // Each per-database query is closed before the array is dropped.
            for (SQLQuery q : queries) q.close();
            queries = null;
        }
        close(companies);
    }
}
