/*
 * Database error for a statement that cannot be found; fixed message.
 */
package app.ui;

@SuppressWarnings("serial")
public class StatementNotFoundException extends DbException {

    public StatementNotFoundException() {
        super("Sentencia no encontrada");
    }

}
