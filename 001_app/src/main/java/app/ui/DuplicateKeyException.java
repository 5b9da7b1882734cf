/*
 * Database error for storing a key that already exists; fixed message.
 */
package app.ui;

@SuppressWarnings("serial")
public class DuplicateKeyException extends DbException {

    public DuplicateKeyException() {
        super("No se puede almacenar una clave repetida.");
    }

}
