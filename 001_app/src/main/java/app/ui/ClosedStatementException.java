/*
 * Database error raised for a closed statement, with a fixed message.
 */
package app.ui;

@SuppressWarnings("serial")
public class ClosedStatementException extends DbException {

    public ClosedStatementException() {
        super("Sentencia cerrada");
    }

}
