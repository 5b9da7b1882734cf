/*
 * Database error naming a table that already exists.
 */
package app.ui;

@SuppressWarnings("serial")
public class TableExistsException extends DbException {

    public TableExistsException(String table) {
        super("Ya existe la tabla '" + table + "'");
    }

}
