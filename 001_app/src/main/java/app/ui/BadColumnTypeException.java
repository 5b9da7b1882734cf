/*
 * Database error for a wrong column type, with an optional detail after the fixed message.
 */
package app.ui;

@SuppressWarnings("serial")
public class BadColumnTypeException extends DbException {

    public BadColumnTypeException() {
        super("Tipo columna erróneo");
    }

    public BadColumnTypeException(String s) {
        super("Tipo columna erróneo: " + s);
    }

}
