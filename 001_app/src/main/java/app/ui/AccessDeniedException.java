/*
 * Database error for a refused access, whose message can name the user, the host and
 * database.table, and add the column in the five-argument form.
 */
package app.ui;

public class AccessDeniedException extends DbException {

    public AccessDeniedException() {
        super("Acceso Denegado");
    }

    public AccessDeniedException(String user, String host, String database, String table) {
        super("Acceso Denegado:\n" + user + ", " + host + ", " + database + "." + table);
    }

    public AccessDeniedException(String user, String host, String database, String table, String column) {
        super("Acceso Denegado:\n" + user + ", " + host + ", " + database + "." + table + "." + column);
    }

}
