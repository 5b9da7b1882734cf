/*
 * Database error naming a table that does not exist.
 */
package app.ui;

@SuppressWarnings("serial")
public class NoTableException extends DbException {

    public NoTableException(String name) {
        super("No existe la tabla '" + name + "'");
    }

}
