/*
 * Static helpers for account codes. padAccountCode resizes a code to a level's length, and two
 * methods call stored procedures on a given connection. Four replaceAccount methods wire a code
 * field and a name field to CUENTAS and CUENTASMOV lookups on different kinds of form, all using
 * the key Row built by buildAccountRow.
 */
package app.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.UnwrappingHolder;
import lib.util.XArray;

/**
 * Utility class to provide common account related features
 */
public class AccountSupport implements AppConstants {

    /**
     * Resizes by adding or removing zeros at index 4, keeping the first four characters. For
     * example, length 8 turns "4300001" into "43000001", length 6 turns "43000001" into "430001",
     * and "43" with length 6 becomes "4300" then "430000". Shrinking throws SQLException when the
     * character at index 4 is not '0'. accountCode must not be null, and a code already of the
     * right length is returned unchanged.
     */
    public static String padAccountCode(int length, String accountCode) throws SQLException {
        if (accountCode.length() != length) {
            StringBuilder buffer = new StringBuilder(length);
            buffer.append(accountCode);
            while (buffer.length() > length) {
                if (buffer.charAt(4) != '0') {
                    throw new SQLException("No se puede ajustar la cuenta " + accountCode + " al nivel de movimiento.");
                }
                buffer.deleteCharAt(4);
            }
            // Short codes are first filled to four characters so that index 4 exists for the
            // insert below.
            while (buffer.length() < 4) {
                buffer.append('0');
            }
            while (buffer.length() < length) {
                buffer.insert(4, '0');
            }
            accountCode = buffer.toString();
        }
        return accountCode;
    }

    public static void importMovements(Connection conn, String oldAccount, String newAccount) throws SQLException {
        // Passes the old code then the new code, and the statement is closed even when the call
        // fails.
        PreparedStatement action = conn.prepareStatement("CALL CUENTASMOV_IMPORTAR (?,?)");
        try {
            action.setObject(1, oldAccount);
            action.setObject(2, newAccount);
            action.executeUpdate();
        } finally {
            action.close();
        }
    }

    public static void registerAccount(Connection conn, String accountCode) throws SQLException {
        PreparedStatement action = conn.prepareStatement("CALL CUENTAS_REGISTRAR (?,?)");
        try {
            // The code travels as a one-element XArray, and the first argument is the literal
            // "DELETE".
            XArray value = new XArray();
            value.add(accountCode);
            action.setObject(1, "DELETE");
            action.setObject(2, value);
            action.executeUpdate();
        } finally {
            action.close();
        }
    }

    public static void replaceAccountInDataAccess(
            DataForm f,
            CodeTextField fieldCod,
            CodeTextField fieldName,
            String title) {
        Row keys = buildAccountRow(fieldCod, fieldName);
        f.showWarning("CODIGO", keys, "CUENTASMOV");
        f.showErrorWithOption("CODIGO", keys, "CUENTAS", title);
    }

    public static void replaceAccountRemote(
            RecordFrame f,
            CodeTextField fieldCod,
            CodeTextField fieldName,
            String title) {
        // As replaceAccountInTable: the CUENTASMOV search dialog and the CUENTAS lookup.
        Row keys = buildAccountRow(fieldCod, fieldName);
        f.showWarning("CODIGO", keys, "CUENTASMOV");
        f.showErrorWithOption("CODIGO", keys, "CUENTAS", title);

    }

    public static void replaceAccountInTable(
            DbDialog f,
            CodeTextField fieldCod,
            CodeTextField fieldName,
            String title) {
        Row keys = buildAccountRow(fieldCod, fieldName);
        f.showWarning("CODIGO", keys, "CUENTASMOV");
        f.showErrorWithOption("CODIGO", keys, "CUENTAS", title);
    }

    public static void replaceAccountInGrid(
            GridPanel f,
            CodeTextField fieldCod,
            CodeTextField fieldName,
            String title) {
        Row keys = buildAccountRow(fieldCod, fieldName);
        f.addSelectorGroup("CODIGO", keys, "CUENTASMOV", true);
        f.addFilter("CODIGO", keys, "CUENTAS", title);
    }

    /**
     * NIVEL comes from the code field's column count, so a field made with 8 columns keys its
     * lookups on NIVEL 8. CODIGO and NOMBRE are bound to the fields themselves.
     */
    private static Row buildAccountRow(CodeTextField fieldCod, CodeTextField fieldName) {
        Row keys = new Row();
        keys.addColumn("NIVEL", new UnwrappingHolder(Integer.valueOf(fieldCod.getColumns())));
        keys.addColumn("CODIGO", fieldCod);
        keys.addColumn("NOMBRE", fieldName);
        return keys;
    }
}
