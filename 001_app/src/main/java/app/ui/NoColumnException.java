/*
 * Database error naming a table and a column that does not exist in it.
 */
package app.ui;

@SuppressWarnings("serial")
public class NoColumnException extends DbException {

    public NoColumnException(String table, String column) {
        super("No existe la columna '" + column + "' en la tabla '" + table + "'");
    }

}
