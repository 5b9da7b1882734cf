/*
 * Database error naming a table that is read-only.
 */
package app.ui;

@SuppressWarnings("serial")
public class ReadOnlyTableException extends DbException {

    public ReadOnlyTableException(String name) {
        super("La tabla '" + name + "' es de sólo lectura");
    }

}
