/*
 * Lists collection records (COBROS) grouped by client, joined with contact, payment method and
 * currency data. run turns its eighteen arguments into one SQL query, adding WHERE and INDEX
 * clauses through the three append helpers and binding the few values left as placeholders. next
 * walks the rows client by client: it returns a client header carrying the client's total and
 * queues one detail row per collection in pending, which later calls return before the next client
 * is read. close empties that queue and releases the query.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

public class INF_COBROS_CARTAS extends SQLResultSetProcedure {

    private SQLQuery query;
    /**
     * Detail rows waiting to be returned after their client header; kept across next calls.
     */
    private LinkedList pending = new LinkedList();

    //--- Tipo de fila de resultados
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CLIENTE",Types.INTEGER);
        rowType.add("NOMBREF",Types.CHAR);
        rowType.add("NOMBREC",Types.CHAR);
        rowType.add("DOMICILIO",Types.CHAR);
        rowType.add("DOMICILIO2",Types.CHAR);
        rowType.add("CPOSTAL",Types.CHAR);
        rowType.add("POBLACION",Types.CHAR);
        rowType.add("PROVINCIA",Types.CHAR);
        rowType.add("PAIS",Types.CHAR);
        rowType.add("FECHAVEN",Types.DATE);
        rowType.add("DOCUMENTO",Types.CHAR);
        rowType.add("FECHADOC",Types.DATE);
        rowType.add("IMPORTE",Types.DECIMAL);
        rowType.add("MONEDA",Types.CHAR);
        rowType.add("SITUACION",Types.CHAR);
    }

    public INF_COBROS_CARTAS () {
        // Rows are created later with newReturnRow(), so the type is set once here.
        setReturnRowType(rowType);
    }

    public void run (XArray args){
        Iterator iterator = args.iterator();
        Integer clienteInicio = (Integer)iterator.next();
        XDate vencimientoDesde = XDate.get(iterator.next());
        XDate vencimientoHasta = XDate.get(iterator.next());
        XDate fechaDesde = XDate.get(iterator.next());
        XDate fechaHasta = XDate.get(iterator.next());
        // The boolean flags are unboxed, so a null among them fails with a NullPointerException.
        boolean pendientes = (Boolean)iterator.next();
        boolean impagadosSinGastos = (Boolean)iterator.next();
        boolean impagadosConGastos = (Boolean)iterator.next();
        Integer formaPago = (Integer)iterator.next();
        boolean[] tiposPago = new boolean[5];
        for (int t=0 ; t<tiposPago.length ; t++)
            tiposPago[t] = (Boolean)iterator.next();
        String gestTipo = (String)iterator.next();
        Integer gestCodigo = (Integer)iterator.next();
        Boolean matchType = (Boolean)iterator.next();
        XArray typeIds = (XArray)iterator.next();
        assert !iterator.hasNext();
        close();

        StringBuilder sq = new StringBuilder();
        sq.append("SELECT CLIENTE,FECHAVEN,DOCUMENTO,FECHADOC,");
        sq.append("IMPORTE,SITUACION,IMPAGADO,IMPAGASTO,M.SIMBOLO,");
        sq.append("X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,");
        sq.append("X.CPOSTAL,X.POBLACION,X.PROVINCIA,X.PAIS ");
        sq.append("FROM COBROS,CLIENTES C,CONTACTOS X,");
        sq.append("FORMASPAGO F,MONEDAS M");
        // TIPOS_COMPROBAR adds two placeholders in the FROM clause; they precede the GESTIPO
        // placeholder in the text, so they are bound first.
        if (typeIds != null) {
            sq.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
        }
        sq.append(" WHERE CLIENTE=C.CODIGO");
        sq.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
        sq.append(" AND FORMAPAGO=F.CODIGO");
        sq.append(" AND C.MONEDA=M.CODIGO");
        sq.append(" AND GRUPO=NULL AND SITUACION<>'2'");
        if (typeIds != null) {
            sq.append(" AND TIPOS_COMPROBAR");
        }
        // Document dates go into the SQL text; a null bound leaves that side open.
        if (fechaDesde != null) sq.append(" AND FECHADOC>='"+fechaDesde+"'");
        if (fechaHasta != null) sq.append(" AND FECHADOC<='"+fechaHasta+"'");
        appendSituationFilter(sq,pendientes,impagadosSinGastos,impagadosConGastos);
        appendPaymentFilter(sq,formaPago,tiposPago);
        appendManagerFilter(sq,gestTipo,gestCodigo);
        sq.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");

        StringBuilder indexFields = new StringBuilder();
        // Each index term gets a leading comma and the first one is cut with substring, so a
        // client and a due-from date give " INDEX CLIENTE=...,FECHAVEN>..." and no terms add no
        // INDEX clause.
        String sep = ",";
        if (clienteInicio != null)
            indexFields.append(sep+"CLIENTE="+clienteInicio);
        if (vencimientoDesde != null)
            indexFields.append(sep+"FECHAVEN>'"+vencimientoDesde+"'");
        if (vencimientoHasta != null)
            indexFields.append(sep+"FECHAVEN<'"+vencimientoHasta+"'");
        if (indexFields.length() > 0)
            sq.append(" INDEX "+indexFields.substring(sep.length()));

        query = newQuery(sq.toString());
        int k = 1;
        // k follows placeholder order: the two TIPOS_COMPROBAR values, then gestTipo; "#" gets no
        // binding because appendManagerFilter writes NULL for it.
        if (typeIds!=null) {
            query.set(k++,matchType);
            query.set(k++,typeIds);
        }
        if (gestTipo != null && !gestTipo.equals("#"))
            query.set(k++,gestTipo);
        query.run();
    }

    /**
     * Each flag adds one alternative, joined with OR inside parentheses; AND binds tighter than
     * OR, so each alternative stays whole. E.g. first and third flags give " AND (SITUACION='0'
     * AND IMPAGADO=NULL OR SITUACION='1')". With no flag set, only situations '2' and '3' are
     * excluded.
     */
    private void appendSituationFilter (StringBuilder sq,boolean pendientes,boolean impagados,boolean remesados){
        ArrayList list = new ArrayList();
        if (pendientes) list.add("SITUACION='0' AND IMPAGADO=NULL");
        if (impagados) list.add("SITUACION='0' AND IMPAGADO<>NULL");
        if (remesados) list.add("SITUACION='1'");
        if (list.isEmpty()) {
            sq.append(" AND SITUACION<>'2' AND SITUACION<>'3'");
        } else {
            sq.append(" AND ("+list.get(0));
            for (int q=1 ; q<list.size() ; q++)
                sq.append(" OR "+list.get(q));
            sq.append(")");
        }
    }

    /**
     * A formaPago code overrides the type flags. Otherwise flag t selects F.TIPO t+1: flags true,
     * false, true, false, false give " AND (F.TIPO=1 OR F.TIPO=3)", and no flag set adds no
     * filter.
     */
    private void appendPaymentFilter (StringBuilder sq,Integer formaPago,boolean[] tiposPago){
        if (formaPago!=null) {
            sq.append(" AND FORMAPAGO="+formaPago);
        } else {
            ArrayList list = new ArrayList();
            for (int t=0 ; t<tiposPago.length ; t++) {
                if (tiposPago[t]) list.add(Integer.valueOf(t+1));
            }
            if (list.size() > 0) {
                sq.append(" AND (F.TIPO="+list.get(0));
                for (int t=1 ; t<list.size() ; t++)
                    sq.append(" OR F.TIPO="+list.get(t));
                sq.append(")");
            }
        }
    }

    /**
     * Nothing is added when tipoGestor is null, so a manager code on its own is ignored.
     */
    private void appendManagerFilter (StringBuilder sq,String tipoGestor,Integer codigoGestor){
        if (tipoGestor != null) {
            //--- '#' filtra los cobros con GESTIPO nulo; el resto va como parametro
            String q = tipoGestor.equals("#")? "NULL": "?";
            sq.append(" AND GESTIPO="+q);
            // The manager code is concatenated into the text rather than bound.
            if (codigoGestor != null)
                sq.append(" AND GESCODIGO="+codigoGestor);
        }
    }

    /**
     * Reads the current query row, so it must run before query.next() moves past it. SITUACION '0'
     * is split by IMPAGADO and IMPAGASTO; any other value yields "Remesado".
     */
    private String describeSituation (){
        String situ = query.getString("SITUACION");
        if (situ.equals("0")) {
            if (query.get("IMPAGADO") == null) return "Pendiente";
            if (query.getBoolean("IMPAGASTO")) return "Gastos Impagado";
            return "Impagado";
        }
        assert situ.equals("1");
        return "Remesado";
    }

    public SQLRow next (){
        // Details queued for the previous client are handed out before any further row is read.
        if (!pending.isEmpty()) return (SQLRow)pending.removeFirst();
        if (!query.hasNext()) return null;

        // The header row takes client and contact fields from the client's first collection row.
        BigDecimal importeCli = CTES.CERO;
        Integer cliente = query.getInteger("CLIENTE");
        String moneda = query.getString("M.SIMBOLO");
        SQLRow row = newReturnRow();
        row.set("CLIENTE",cliente);
        row.set("NOMBREF",query,"X.NOMBREF");
        row.set("NOMBREC",query,"X.NOMBREC");
        row.set("DOMICILIO",query,"X.DOMICILIO");
        row.set("DOMICILIO2",query,"X.DOMICILIO2");
        row.set("CPOSTAL",query,"X.CPOSTAL");
        row.set("POBLACION",query,"X.POBLACION");
        row.set("PROVINCIA",query,"X.PROVINCIA");
        row.set("PAIS",query,"X.PAIS");
        row.set("MONEDA",query,"M.SIMBOLO");

        // Relies on ORDER BY CLIENTE keeping a client's rows together. E.g. client 7 with amounts
        // 10 and 15: this call returns the header with IMPORTE 25, the next two calls return the
        // details, and the fourth reads the following client.
        while (query.hasNext() && cliente.equals(query.get("CLIENTE"))) {
            BigDecimal importe = query.getBigDecimal("IMPORTE");
            importeCli = importeCli.add(importe);

            // Detail rows carry only collection fields and the currency; their client columns stay
            // unset.
            SQLRow cobro = newReturnRow();
            cobro.set("FECHAVEN",query);
            cobro.set("DOCUMENTO",query);
            cobro.set("FECHADOC",query);
            cobro.set("IMPORTE",importe);
            cobro.set("MONEDA",moneda);
            cobro.set("SITUACION",describeSituation());
            pending.add(cobro);

            query.next();
        }

        row.set("IMPORTE",importeCli);
        row.set("MONEDA",moneda);
        return row;
    }

    public void close (){
        // Dropping queued details keeps a later run from returning rows of the earlier one.
        pending.clear();
        close(query);
        query = null;
    }
}
