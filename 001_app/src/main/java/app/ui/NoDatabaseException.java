/*
 * Database error naming a database that does not exist.
 */
package app.ui;

@SuppressWarnings("serial")
public class NoDatabaseException extends DbException {

    public NoDatabaseException(String name) {
        super("No existe la Base de Datos '" + name + "'");
    }

}
