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

/** Llamada para el servicio del informe de sumas y saldos.
  */
public class INF_BALANCE_COMPROBACION extends SQLResultSetProcedure {

    // ------------------------------------------------------------
    //		Propiedades
    // ------------------------------------------------------------

    private PreparedStatement statement;
    private ResultSet resultSet;
    private SUMAS_CUENTA sumas;
    private XDate priorDate;
    private XDate date;

    // ------------------------------------------------------------
    //		Tipo de filas de resultados
    // ------------------------------------------------------------

    private final SQLRow row = newReturnRow(rowType);
    /**
     * Static fields are set when the class loads, so the instance field above already sees the
     * columns added here.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CODIGO",Types.CHAR);
        rowType.add("NOMBRE",Types.CHAR);
        rowType.add("DEBE",Types.DECIMAL);
        rowType.add("HABER",Types.DECIMAL);
        rowType.add("DEBETOT",Types.DECIMAL);
        rowType.add("HABERTOT",Types.DECIMAL);
    }

    // ------------------------------------------------------------
    //		Construccion de resultado
    // ------------------------------------------------------------

   /** Ejecutar el procedimiento.
	 * @param args - array de argumentos:
	 *  <ul>
	 *		<li> Codigo de cuenta 'desde' (puede estar vacio)
	 *		<li> Codigo de cuenta 'hasta' (puede estar vacio)
	 *		<li> Nivel cuenta.
	 *		<li> Fecha-desde (puede ser null)
     *		<li> Fecha-hasta
	 *  </ul>
     */
    public void run (XArray args) throws SQLException {
        Iterator iterator = args.iterator();
        String fromCode = (String)iterator.next();
        String toCode = (String)iterator.next();
        Integer level = (Integer)iterator.next();
        priorDate = XDate.get(iterator.next());
        date = XDate.get(iterator.next());
        assert !iterator.hasNext();

        close();

        //--- Si priorDate=NULL, solo tiene que calcular el saldo de hasta fecha.
        //--- Sino, tiene que restar saldos. La resta es:
        //---   (sumas hasta fecha) - (sumas hasta dia-anterior-de-priorDate)
        if (priorDate != null) { // resta un dia a priorDate
            // The report covers priorDate through date inclusive, so the subtrahend is the sums up
            // to the day before priorDate. For example, priorDate 1st becomes the last day of the
            // previous month.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(priorDate);
            cal.add(Calendar.DATE,-1);
            priorDate = new XDate(cal);
        }

        // Created once and kept across runs; it is only initialised on the first call.
        if (sumas == null) {
            sumas = new SUMAS_CUENTA();
            sumas.init(this);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT CODIGO,NOMBRE");
        sb.append(",DEBE0");
        // Adds fourteen columns per side, DEBE0 through DEBE13 and HABER0 through HABER13, into
        // one DEBE and one HABER value per account.
        for (int i=1 ; i<14 ; i++) sb.append("+DEBE"+i);
        sb.append(",HABER0");
        for (int i=1 ; i<14 ; i++) sb.append("+HABER"+i);
        sb.append(" FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
        if (fromCode != null) sb.append(",CODIGO>?");
        if (toCode != null) sb.append(",CODIGO<?");
        statement = prepareStatement(sb.toString());
        // Bind order must follow the placeholder order: level, then fromCode, then toCode. Each
        // code is bound only when it is non-null.
        int k = 1;
        statement.setObject(k++,level);
        if (fromCode != null) statement.setObject(k++,fromCode);
        if (toCode != null) statement.setObject(k++,toCode);
        resultSet = statement.executeQuery();
    }

    public SQLRow next () throws SQLException {
        while (resultSet.next()) {

            //--- Tomar los datos de esta cuenta
            int c = 1;
            String code = resultSet.getString(c++);
            String name = resultSet.getString(c++);
            BigDecimal debe = resultSet.getBigDecimal(c++);
            BigDecimal haber = resultSet.getBigDecimal(c++);

            //--- Saldos sumados hasta date y saldo resultante.
            sumas.run(code,date);
            // This local shadows the field of the same name. The returned row belongs to sumas and
            // is read before the next sumas.run.
            SQLRow row = sumas.next();
            BigDecimal debeTot = row.getBigDecimal(1);
            BigDecimal haberTot = row.getBigDecimal(2);

            //--- Si procede, restarle los saldos del periodo anterior (menores a priorDate)
            if (priorDate != null) {
                // The second lookup overwrites the previous sumas result, so both totals are taken
                // from the first row before this.
                sumas.run(code,priorDate);
                row = sumas.next();
                debeTot = debeTot.subtract(row.getBigDecimal(1));
                haberTot = haberTot.subtract(row.getBigDecimal(2));
            }

            //--- Si el saldo es cero, ignorar esta cuenta.
            //--- Sino, devolverla
            if (debe.signum() == 0 && haber.signum() == 0) continue;

            c = 1;
            this.row.set(c++,code);
            this.row.set(c++,name);
            this.row.set(c++,debeTot);
            this.row.set(c++,haberTot);
            this.row.set(c++,debe);
            this.row.set(c++,haber);
            // The same row instance is returned on every call, so a caller must read it before
            // calling next again.
            return this.row;
        }
        return null;
    }

    public void close() throws SQLException {
        close(statement);
        statement = null;
        resultSet = null;
        close(sumas);
    }
}
