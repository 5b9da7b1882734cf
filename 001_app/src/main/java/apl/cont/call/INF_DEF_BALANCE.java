package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/*
 * Devuelve la definición de un balance: una fila con su nombre y grupos,
 * seguida de una fila por cada epígrafe y, tras cada epígrafe, sus cuentas
 * (epígrafes de tipo cuenta) o los sumandos de su fórmula (epígrafes de
 * tipo fórmula).
 *
 * Se pasan como argumento:
 *
 *   CODIGO     int - código del balance
 *
 * Se devuelven las siguientes columnas:
 *
 *   BALANCE   char - nombre del balance
 *   GRUPO1    char - primer grupo del balance
 *   GRUPO2    char - segundo grupo del balance
 *   GRUPO     char - grupo del epígrafe
 *   EPIGRAFE  char - epígrafe
 *   ENOMBRE   char - nombre del epígrafe
 *   TIPO      char - "Cuenta", "Formula" o "Acumulador" (el tipo del epígrafe)
 *   SOLOPOS   char - una X si el epígrafe tiene marcado SOLOPOS
 *   SOLOACT   char - una X si el epígrafe tiene marcado SOLOACT
 *   INVISIBLE char - una X si el epígrafe tiene marcado INVISIBLE
 *   CUENTA    char - cuenta
 *   CNOMBRE   char - nombre de la cuenta
 *   SDEUPOS   char - "+" o "-" según el valor SDEUPOS de la cuenta en el
 *                    epígrafe, null si no lo tiene
 *   SACRPOS   char - "+" o "-" según el valor SACRPOS de la cuenta en el
 *                    epígrafe, null si no lo tiene
 *   BALASUM    int - código del balance usado por una fórmula (si el balance
 *                    usado es el mismo, es null)
 *   SIGNO     char - "+" si el sumando de la fórmula es positivo, "-" si no
 *   GRUPOSUM  char - grupo del epígrafe usado por la fórmula
 *   EPISUM    char - epígrafe usado por la fórmula
 */
public class INF_DEF_BALANCE extends SQLResultSetProcedure {
    private Integer balanceCode;
    private SQLQuery balanceQuery;
    private SQLQuery epigraphQuery;
    private SQLQuery accountQuery;
    private SQLQuery sumQuery;
    private final SQLRow returnRow = newReturnRow(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("BALANCE", Types.CHAR);
        rowType.add("GRUPO1", Types.CHAR);
        rowType.add("GRUPO2", Types.CHAR);
        rowType.add("GRUPO", Types.CHAR);
        rowType.add("EPIGRAFE", Types.CHAR);
        rowType.add("ENOMBRE", Types.CHAR);
        rowType.add("TIPO", Types.CHAR);
        rowType.add("SOLOPOS", Types.CHAR);
        rowType.add("SOLOACT", Types.CHAR);
        rowType.add("INVISIBLE", Types.CHAR);
        rowType.add("CUENTA", Types.CHAR);
        rowType.add("CNOMBRE", Types.CHAR);
        rowType.add("SDEUPOS", Types.CHAR);
        rowType.add("SACRPOS", Types.CHAR);
        rowType.add("BALASUM", Types.INTEGER);
        rowType.add("SIGNO", Types.CHAR);
        rowType.add("GRUPOSUM", Types.CHAR);
        rowType.add("EPISUM", Types.CHAR);
    }

    /**
     * Binds the balance code into every query now; group and epigraph are bound per epigraph in
     * next().
     */
    @Override
    public void run(XArray parameters) {
        // Expects exactly one parameter, the balance code as an Integer.
        assert parameters.size() == 1;

        balanceCode = (Integer) parameters.get(0);

        close();

        balanceQuery = newQuery("SELECT NOMBRE,GRUPO1,GRUPO2 FROM BALANCES WHERE CODIGO=?");
        balanceQuery.set(1, balanceCode);
        balanceQuery.run();

        epigraphQuery = newQuery("SELECT GRUPO,EPIGRAFE,NOMBRE,TIPO,SOLOPOS,SOLOACT,INVISIBLE FROM BALANEPI ORDER BY BALANCE,GRUPO,LINEA INDEX BALANCE=?");
        epigraphQuery.set(1, balanceCode);

        accountQuery = newQuery("SELECT CUENTA,C.NOMBRE,SDEUPOS,SACRPOS FROM BALEPICU,CUENTAS C WHERE CUENTA=C.CODIGO ORDER BY BALANCE,GRUPO,EPIGRAFE,CUENTA INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
        accountQuery.set(1, balanceCode);

        sumQuery = newQuery("SELECT BALASUM,POSITIVO,GRUPOSUM,EPISUM FROM BALEPISUM ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
        sumQuery.set(1, balanceCode);
    }

    /**
     * Returns rows depth first: the balance row, then each epigraph followed by its accounts or
     * formula terms. Inner cursors are checked first, so they are drained before the next epigraph
     * is read.
     */
    @Override
    public SQLRow next() throws SQLException {
        // Every row starts empty, so each carries only the columns of its own level.
        returnRow.setNulls();

        if (accountQuery.hasNext()) {
            returnRow.set("CUENTA", accountQuery);
            returnRow.set("CNOMBRE", accountQuery, "C.NOMBRE");

            Boolean deudorPos;
            // A null SDEUPOS or SACRPOS leaves the column null instead of a sign.
            if ((deudorPos = (Boolean) accountQuery.get("SDEUPOS")) != null) {
                returnRow.set("SDEUPOS", deudorPos.booleanValue() ? "+" : "-");
            }

            Boolean haberPos;
            if ((haberPos = (Boolean) accountQuery.get("SACRPOS")) != null) {
                returnRow.set("SACRPOS", haberPos.booleanValue() ? "+" : "-");
            }

            accountQuery.next();
            return returnRow;
        }

        if (sumQuery.hasNext()) {
            Integer otherBalanceCode = (Integer) sumQuery.get("BALASUM");
            // equals compares values, whereas == on Integer compares objects. A term using the
            // current balance is shown with BALASUM null. BALASUM itself must not be null.
            if (otherBalanceCode.equals(balanceCode))
                otherBalanceCode = null;
            returnRow.set("BALASUM", otherBalanceCode);
            returnRow.set("SIGNO", sumQuery.getBoolean("POSITIVO") ? "+" : "-");
            returnRow.set("GRUPOSUM", sumQuery);
            returnRow.set("EPISUM", sumQuery);
            sumQuery.next();
            return returnRow;
        }

        if (epigraphQuery.hasNext()) {
            returnRow.set("GRUPO", epigraphQuery);
            returnRow.set("EPIGRAFE", epigraphQuery);
            returnRow.set("ENOMBRE", epigraphQuery, "NOMBRE");
            String epigraphType;
            // Accounts and formula terms are queried for this group and epigraph only; placeholder
            // 1 already holds the balance. Accumulators have no sub-rows.
            switch (epigraphQuery.getChar("TIPO")) {
            case 'C':
                epigraphType = "Cuenta";
                accountQuery.set(2, epigraphQuery.get("GRUPO"));
                accountQuery.set(3, epigraphQuery.get("EPIGRAFE"));
                accountQuery.run();
                break;
            case 'F':
                epigraphType = "Formula";
                sumQuery.set(2, epigraphQuery.get("GRUPO"));
                sumQuery.set(3, epigraphQuery.get("EPIGRAFE"));
                sumQuery.run();
                break;
            case 'A':
                epigraphType = "Acumulador";
                break;
            default:
                // Any other type stops the report with an SQLException.
                throw new SQLException();
            }
            returnRow.set("TIPO", epigraphType);
            returnRow.set("SOLOPOS", epigraphQuery.getBoolean("SOLOPOS") ? "X" : null);
            returnRow.set("SOLOACT", epigraphQuery.getBoolean("SOLOACT") ? "X" : null);
            returnRow.set("INVISIBLE", epigraphQuery.getBoolean("INVISIBLE") ? "X" : null);
            // Advancing after reading leaves the account or sum cursor to be drained by the
            // following calls.
            epigraphQuery.next();
            return returnRow;
        }

        if (balanceQuery.hasNext()) {
            returnRow.set("BALANCE", balanceQuery, "NOMBRE");
            returnRow.set("GRUPO1", balanceQuery);
            returnRow.set("GRUPO2", balanceQuery);
            balanceQuery.next();
            // Epigraphs are queried only after the balance row is found, so a missing balance
            // yields no epigraph rows.
            epigraphQuery.run();
            return returnRow;
        }

        return null;
    }

    @Override
    public void close() {
        close(balanceQuery);
        balanceQuery = null;
        close(epigraphQuery);
        epigraphQuery = null;
        close(accountQuery);
        accountQuery = null;
        close(sumQuery);
        sumQuery = null;
    }
}
