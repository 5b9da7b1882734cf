/*
 * Database error for a statement that cannot run, with an optional reason appended.
 */
package app.ui;

@SuppressWarnings("serial")
public class StatementException extends DbException {

    public StatementException() {
        super("No puedo ejecutar la sentencia");
    }

    public StatementException(String s) {
        super("No puedo ejecutar la sentencia. Motivo: " + s);
    }

}
