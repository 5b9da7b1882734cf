/*
 * Database error for a key that was not found; fixed message.
 */
package app.ui;

@SuppressWarnings("serial")
public class KeyNotFoundException extends DbException {

    public KeyNotFoundException() {
        super("Clave no encontrada");
    }

}
