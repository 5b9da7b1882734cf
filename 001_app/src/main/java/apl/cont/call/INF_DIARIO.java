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

/*
 * Crea el diario con los asientos del intervalo de fechas
 * y del diario especificados.
 *
 * Los parámetros son:
 *
 *   1. Fecha inicial (puede ser null)
 *   2. Fecha final (puede ser null)
 *   3. Código del diario (puede ser null)
 *   4. Incluir las observaciones de los apuntes
 *   5. Incluir el nombre del diario de los asientos
 *
 * Se muestran las siguientes columnas:
 *
 *  FECHA         date - fecha del asiento
 *  ASIENTO        int - número del asiento
 *  DIARIO        char - nombre del diario del asiento (sólo si se pide incluirlo)
 *  LINEA          int - número de línea del apunte
 *  CUENTA        char - cuenta del apunte
 *  NOMBRE        char - nombre de la cuenta del apunte
 *  CONCEP        char - nombre del concepto del apunte
 *  DOCUM         char - documento del apunte
 *  OBSERV        char - observaciones del apunte (sólo si se pide incluirlo)
 *  DEBE       decimal - importe al debe del apunte o del asiento
 *  HABER      decimal - importe al haber del apunte o del asiento
 *
 * Si la fecha final no es null, sólo se incluyen los asientos anteriores a
 * ella. La primera fila contiene los totales DEBE y HABER de los asientos
 * anteriores a la fecha inicial. Después, cada asiento da una fila con sus
 * datos y totales seguida de una fila por apunte; en los apuntes al haber el
 * nombre de la cuenta lleva delante " a ".
 */
public class INF_DIARIO extends SQLResultSetProcedure {
    private XDate fromDate, toDate;
    private Integer diaryCode;
    private boolean includeObservations, includeDiaryName;
    private BigDecimal previousDebit, previousCredit;
    private Integer entryCode;
    private XDate entryDate;
    private BigDecimal entryDebit, entryCredit;
    private String diaryName;
    private PreparedStatement entriesStatement, linesStatement;
    private ResultSet entriesResult, linesResult;
    private final SQLRow returnRow = newReturnRow(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("FECHA", Types.DATE);
        rowType.add("ASIENTO", Types.INTEGER);
        rowType.add("DIARIO", Types.CHAR);
        rowType.add("LINEA", Types.INTEGER);
        rowType.add("CUENTA", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("OBSERV", Types.CHAR);
        rowType.add("CONCEP", Types.CHAR);
        rowType.add("DOCUM", Types.CHAR);
        rowType.add("DEBE", Types.DECIMAL);
        rowType.add("HABER", Types.DECIMAL);
    }

    @Override
    public void run(XArray parameters) throws SQLException {
        Iterator iterator = parameters.iterator();
        fromDate = XDate.get(iterator.next());
        toDate = XDate.get(iterator.next());
        diaryCode = (Integer) iterator.next();
        // Parameters 4 and 5 are unboxed, so they must not be null.
        includeObservations = (Boolean) iterator.next();
        includeDiaryName = (Boolean) iterator.next();
        assert !iterator.hasNext();

        // Closing before preparing drops the statements of an earlier run.
        close();
        prepareStatements();
        loadEntries();
    }

    /**
     * Uses the fields set in run, so run must assign them first.
     */
    private void prepareStatements() throws SQLException {
        StringBuilder specification = new StringBuilder();
        specification.append("SELECT CODIGO,FECHA,DEBE,HABER");
        if (includeDiaryName)
            specification.append(",D.NOMBRE");
        specification.append(" FROM ASIENTOS");
        if (includeDiaryName)
            specification.append(",TDIARIOS D WHERE DIARIO=D.CODIGO");
        if (diaryCode != null) {
            // DIARIO=? either extends the join's WHERE or opens one, depending on whether TDIARIOS
            // is joined.
            if (includeDiaryName)
                specification.append(" AND DIARIO=?");
            else
                specification.append(" WHERE DIARIO=?");
        }
        specification.append(" ORDER BY FECHA,CODIGO");
        // Only the end date reaches the SQL, as a strict bound; the start date is applied in
        // loadEntries.
        if (toDate != null)
            specification.append(" INDEX FECHA<?");
        entriesStatement = prepareStatement(specification.toString());
        // Placeholders are bound in the order they appear: diary first, then date.
        int index = 1;
        if (diaryCode != null)
            entriesStatement.setObject(index++, diaryCode);
        if (toDate != null)
            entriesStatement.setObject(index++, toDate);

        specification.setLength(0);
        specification.append("SELECT LINEA,CUENTA,CU.NOMBRE,");
        specification.append("CO.NOMBRE,DOCUM,ESDEBE,VALOR");
        if (includeObservations)
            specification.append(",OBSERV");
        specification.append(" FROM APUNTES,CUENTAS CU,CONCONT CO ");
        specification.append("WHERE CUENTA=CU.CODIGO AND CONCEP=CO.CODIGO ");
        specification.append("ORDER BY ASIENTO,ESDEBE DESC,CUENTA INDEX ASIENTO=?");
        linesStatement = prepareStatement(specification.toString());
    }

    /**
     * Adds DEBE and HABER of the entries before the start date into the opening totals, and stops
     * on the first entry on or after that date. With no entries on or after it, entryCode ends null
     * and next() returns no rows, not even the totals.
     */
    private void loadEntries() throws SQLException {
        // Starting the totals at zero rather than null makes next() always send the totals row
        // first.
        previousDebit = previousCredit = CTES.CERO;
        entryCode = null;
        linesResult = null;
        entriesResult = entriesStatement.executeQuery();
        while (entriesResult.next()) {
            readEntry();
            if (fromDate == null || entryDate.compareTo(fromDate) >= 0)
                return;
            previousDebit = previousDebit.add(entryDebit);
            previousCredit = previousCredit.add(entryCredit);
        }
        entryCode = null;
    }

    private void readEntry() throws SQLException {
        entryCode = (Integer) entriesResult.getObject("CODIGO");
        entryDate = (XDate) entriesResult.getDate("FECHA");
        entryDebit = entriesResult.getBigDecimal("DEBE");
        entryCredit = entriesResult.getBigDecimal("HABER");
        if (includeDiaryName)
            diaryName = entriesResult.getString("D.NOMBRE");
    }

    @Override
    public SQLRow next() throws SQLException {
        if (entryCode == null)
            return null;

        returnRow.setNulls();

        for (;;) {
            // A non-null previous total marks the opening row as unsent. Nulling it makes that row
            // appear only once.
            if (previousDebit != null) {
                returnRow.set("DEBE", previousDebit);
                returnRow.set("HABER", previousCredit);
                previousCredit = null;
                previousDebit = null;
                break;
            }

            // A null linesResult means the current entry's header row has not been sent yet; its
            // lines are fetched at the same moment.
            if (linesResult == null) {
                linesStatement.setObject(1, entryCode);
                linesResult = linesStatement.executeQuery();
                returnRow.set("FECHA", entryDate);
                returnRow.set("ASIENTO", entryCode);
                if (includeDiaryName)
                    returnRow.set("DIARIO", diaryName);
                returnRow.set("DEBE", entryDebit);
                returnRow.set("HABER", entryCredit);
                break;
            }

            // When an entry's lines run out, the next entry is read and the loop returns to send
            // its header.
            if (!linesResult.next()) {
                linesResult = null;
                if (!entriesResult.next()) {
                    entryCode = null;
                    return null;
                }

                readEntry();
                continue;
            }

            returnRow.set("LINEA", linesResult);
            returnRow.set("CUENTA", linesResult);
            // Both CUENTAS and CONCONT have NOMBRE, so the aliased names pick the right one.
            returnRow.set("NOMBRE", linesResult, "CU.NOMBRE");
            returnRow.set("CONCEP", linesResult, "CO.NOMBRE");
            returnRow.set("DOCUM", linesResult);
            if (includeObservations)
                returnRow.set("OBSERV", linesResult);
            BigDecimal value = linesResult.getBigDecimal("VALOR");
            if (linesResult.getBoolean("ESDEBE")) {
                returnRow.set("DEBE", value);
            } else {
                // Credit lines get " a " before the account name, which is read back from the row
                // just filled.
                returnRow.set("NOMBRE", " a " + returnRow.get("NOMBRE"));
                returnRow.set("HABER", value);
            }
            break;
        }

        return returnRow;
    }

    @Override
    public void close() throws SQLException {
        close(entriesStatement);
        entriesStatement = null;
        entriesResult = null;
        close(linesStatement);
        linesStatement = null;
        linesResult = null;
    }
}
