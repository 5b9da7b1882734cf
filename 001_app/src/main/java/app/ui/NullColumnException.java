/*
 * Database error naming a column that cannot be null.
 */
package app.ui;

@SuppressWarnings("serial")
public class NullColumnException extends DbException {

    public NullColumnException(String name) {
        super("La columna " + name + " no puede ser nula");
    }

}
