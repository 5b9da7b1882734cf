package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;

/**
 * Data for the letters that go with cheques and promissory notes. Each cheque of the range gives
 * one letter row (NUMERO set) with the payee's address, followed by one row per collection or
 * payment it settles (NUMERO null).
 */
public class INF_TALONARIO_CARTAS extends SQLResultSetProcedure {

    private SQLQuery query;
    private SQLQuery cobros;
    private SQLQuery pagos;
    private LinkedList pending = new LinkedList();
    private String tipo;
    private Integer banco;
    private String serie;

    //--- Tipo de fila de resultados
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("NUMERO",Types.INTEGER);
        rowType.add("FECHA",Types.DATE);
        rowType.add("IMPORTE",Types.DECIMAL);
        rowType.add("CODIGO",Types.INTEGER);
        rowType.add("NOMBREF",Types.CHAR);
        rowType.add("NOMBREC",Types.CHAR);
        rowType.add("DOMICILIO",Types.CHAR);
        rowType.add("DOMICILIO2",Types.CHAR);
        rowType.add("CPOSTAL",Types.CHAR);
        rowType.add("POBLACION",Types.CHAR);
        rowType.add("PROVINCIA",Types.CHAR);
        rowType.add("PAIS",Types.CHAR);
        rowType.add("DOCUMENTO",Types.CHAR);
        rowType.add("FECHADOC",Types.DATE);
        rowType.add("FECHAVEN",Types.DATE);
    }

    public INF_TALONARIO_CARTAS () {
        setReturnRowType(rowType);
    }

    public void run (XArray args){
        Iterator iterator = args.iterator();
        tipo = (String)iterator.next();
        banco = (Integer)iterator.next();
        serie = (String)iterator.next();
        Integer numIni = (Integer)iterator.next();
        Integer numFin = (Integer)iterator.next();
        assert !iterator.hasNext();
        close();

        StringBuilder sq = new StringBuilder();
        sq.append("SELECT NUMERO,FECHA,FECHAVEN,IMPORTE,CONTIP,NOMBREF,");
        sq.append("C.CODIGO,C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,");
        sq.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS ");
        sq.append("FROM TALONARIO,CONTACTOS C ");
        sq.append("WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
        sq.append("ORDER BY TIPO,BANCO,SERIE,NUMERO INDEX TIPO=?,BANCO=?,SERIE=?");
        if (numIni != null) sq.append(",NUMERO>?");
        if (numFin != null) sq.append(",NUMERO<?");
        query = newQuery(sq.toString());
        int k = 1;
        query.set(k++,tipo);
        query.set(k++,banco);
        query.set(k++,serie);
        if (numIni != null) query.set(k++,numIni);
        if (numFin != null) query.set(k++,numFin);
        query.run();
    }

    public SQLRow next (){
        // The payments of the previous letter are returned before the next letter is read.
        if (!pending.isEmpty()) return (SQLRow)pending.removeFirst();
        if (!query.hasNext()) return null;

        Integer numero = query.getInteger("NUMERO");
        SQLRow row = newReturnRow();
        row.set("NUMERO",numero);
        row.set("FECHA",query.getDate("FECHA"));
        row.set("FECHAVEN",query.getDate("FECHAVEN"));
        row.set("IMPORTE",query.getBigDecimal("IMPORTE"));
        row.set("CODIGO",query.getInteger("C.CODIGO"));
        // The name written on the cheque comes first; the contact's name is the fallback.
        String nombre = query.getString("NOMBREF");
        row.set("NOMBREF",nombre != null ? nombre : query.getString("C.NOMBREF"));
        row.set("NOMBREC",query.getString("C.NOMBREC"));
        row.set("DOMICILIO",query.getString("C.DOMICILIO"));
        row.set("DOMICILIO2",query.getString("C.DOMICILIO2"));
        row.set("CPOSTAL",query.getString("C.CPOSTAL"));
        row.set("POBLACION",query.getString("C.POBLACION"));
        row.set("PROVINCIA",query.getString("C.PROVINCIA"));
        row.set("PAIS",query.getString("C.PAIS"));

        // Customers' cheques settle collections; suppliers' and creditors' settle payments.
        SQLQuery detail;
        if ("C".equals(query.getString("CONTIP"))) {
            if (cobros == null)
                cobros = newQuery("SELECT E.DOCUMENTO,E.FECHADOC,E.FECHAVEN,E.IMPORTE"
                    + " FROM COBROSTAL,COBROS E WHERE COBRO=E.CODIGO"
                    + " ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
            detail = cobros;
        } else {
            if (pagos == null)
                pagos = newQuery("SELECT E.DOCUMENTO,E.FECHADOC,E.FECHAVEN,E.IMPORTE"
                    + " FROM PAGOSTAL,PAGOS E WHERE PAGO=E.CODIGO"
                    + " ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
            detail = pagos;
        }
        detail.set(1,tipo);
        detail.set(2,banco);
        detail.set(3,serie);
        detail.set(4,numero);
        // A new row per payment is needed because these rows stay queued after the call returns.
        for (detail.run(); detail.hasNext(); detail.next()) {
            SQLRow pago = newReturnRow();
            pago.set("DOCUMENTO",detail.getString("E.DOCUMENTO"));
            pago.set("FECHADOC",detail.getDate("E.FECHADOC"));
            pago.set("FECHAVEN",detail.getDate("E.FECHAVEN"));
            pago.set("IMPORTE",detail.getBigDecimal("E.IMPORTE"));
            pending.add(pago);
        }

        query.next();
        return row;
    }

    public void close (){
        // Clearing the queue stops a new run from emitting payments left over from the previous
        // one.
        pending.clear();
        close(query);
        query = null;
        close(cobros);
        cobros = null;
        close(pagos);
        pagos = null;
    }
}
