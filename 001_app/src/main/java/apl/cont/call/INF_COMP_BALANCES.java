package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/*
 * Comprueba la definición de los balances: para cada balance devuelve una
 * fila con su código y nombre y, tras los balances pares (o el 5), las
 * cuentas de nivel 4 entre la 1000 y la 7999 (entre la 8000 y la 9999 para
 * el balance 5) que no están incluidas en ninguna cuenta de los epígrafes
 * de ese balance ni del último balance impar anterior, si lo hay.
 *
 * No tiene parámetros.
 *
 * Se devuelven las columnas:
 *
 *   CODIGO     char - código del balance o de la cuenta
 *   NOMBRE     char - nombre del balance o de la cuenta
 *   UTILIZ     char - null en las filas de balance; en las de cuenta, "no"
 *                     si la cuenta no tiene saldos ni movimientos y
 *                     "*** SÍ ***" en otro caso
 */
public class INF_COMP_BALANCES extends SQLResultSetProcedure {
    private PreparedStatement accountsStatement;
    private PreparedStatement balanceAccountsStatement;
    private PreparedStatement balancesStatement;
    private ResultSet accountsResult;
    private ResultSet balancesResult;
    /**
     * Balances whose epigraph accounts exclude an account. Slot 0 holds the last even balance code
     * and slot 1 the last odd one; 0 means empty.
     */
    private int[] excludeCodes;
    private final SQLRow returnRow = newReturnRow(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("CODIGO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UTILIZ", Types.CHAR);
    }

    public INF_COMP_BALANCES() {
        excludeCodes = new int[2];
    }

    @Override
    public void run(XArray parameters) throws SQLException {
        assert parameters.size() == 0;

        close();

        // Columns 3 and 4 are the sums of DEBE0..DEBE13 and HABER0..HABER13, and 5 and 6 are
        // DEBEANT and HABERANT. next() reads them by these positions.
        StringBuilder specification = new StringBuilder();
        specification.append("SELECT CODIGO,NOMBRE");
        specification.append(",DEBE0");
        for (int n = 1; n < 14; n++)
            specification.append("+DEBE" + n);
        specification.append(",HABER0");
        for (int n = 1; n < 14; n++)
            specification.append("+HABER" + n);
        specification.append(",DEBEANT,HABERANT ");
        specification.append("FROM CUENTAS ORDER BY NIVEL,CODIGO ");
        specification.append("INDEX NIVEL=4,CODIGO>?,CODIGO<?");
        accountsStatement = prepareStatement(specification.toString());
        accountsResult = null;

        specification.setLength(0);
        specification.append("SELECT CUENTA FROM BALEPICU ");
        specification.append("ORDER BY BALANCE DESC,CUENTA DESC ");
        specification.append("INDEX BALANCE=?,CUENTA>?");
        balanceAccountsStatement = prepareStatement(specification.toString());
        // Only the first row is compared, so one row per fetch is enough.
        balanceAccountsStatement.setFetchSize(1);

        specification.setLength(0);
        specification.append("SELECT CODIGO,NOMBRE FROM BALANCES ");
        specification.append("ORDER BY CODIGO INDEX CODIGO>1,CODIGO<5");
        balancesStatement = prepareStatement(specification.toString());
        balancesResult = balancesStatement.executeQuery();
    }

    @Override
    public SQLRow next() throws SQLException {
        // Accounts opened after a balance row are all returned before the next balance row.
        while (accountsResult != null && accountsResult.next()) {
            String accountCode = accountsResult.getString("CODIGO");

            // The account code is bound once per account; each pass changes only the balance.
            balanceAccountsStatement.setObject(2, accountCode);
            for (int n = 0; n < 2 && accountCode != null; n++) {
                // An empty slot ends the search, so slot 1 is tried only after slot 0 is set.
                if (excludeCodes[n] == 0)
                    break;
                balanceAccountsStatement.setObject(1, excludeCodes[n]);
                ResultSet balanceAccountsResult = balanceAccountsStatement.executeQuery();
                // The account is left out when its code starts with the first CUENTA fetched for
                // that balance.
                if (balanceAccountsResult.next() && accountCode.startsWith(balanceAccountsResult.getString(1)))
                    accountCode = null;
            }
            if (accountCode == null)
                continue;
            returnRow.set(1, accountCode);
            returnRow.set(2, accountsResult.getString("NOMBRE"));
            // UTILIZ is "no" only when all four totals are zero. Each total must be non-null.
            if (accountsResult.getBigDecimal(3).signum() == 0 && accountsResult.getBigDecimal(4).signum() == 0 && accountsResult.getBigDecimal(5).signum() == 0 && accountsResult.getBigDecimal(6).signum() == 0) {
                returnRow.set(3, "no");
            } else {
                returnRow.set(3, "*** SÍ ***");
            }
            return returnRow;
        }

        if (balancesResult.next()) {
            int balanceCode = balancesResult.getInt(1);
            // Even codes fill slot 0 and odd ones slot 1, so an even balance also checks the odd
            // balance read before it.
            excludeCodes[balanceCode % 2] = balanceCode;
            returnRow.set(1, Integer.toString(balanceCode));
            returnRow.set(2, balancesResult.getString(2));
            returnRow.set(3, null);
            if (balanceCode % 2 == 0 || balanceCode == 5) {
                String fromAccountCode, toAccountCode;
                if (balanceCode == 5) {
                    // Balance 5 checks only its own epigraphs: its code goes into slot 0, where
                    // the search starts, and the odd slot is cleared.
                    excludeCodes[0] = 5;
                    excludeCodes[1] = 0;
                    fromAccountCode = "8000";
                    toAccountCode = "9999";
                } else {
                    fromAccountCode = "1000";
                    toAccountCode = "7999";
                }
                accountsStatement.setObject(1, fromAccountCode);
                accountsStatement.setObject(2, toAccountCode);
                accountsResult = accountsStatement.executeQuery();
            }
            return returnRow;
        }

        return null;
    }

    @Override
    public void close() throws SQLException {
        close(accountsStatement);
        accountsStatement = null;
        accountsResult = null;
        close(balanceAccountsStatement);
        balanceAccountsStatement = null;
        close(balancesStatement);
        balancesStatement = null;
        balancesResult = null;
    }
}
