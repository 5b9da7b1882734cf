/*
 * Database error naming a child and parent table whose foreign key is badly defined.
 */
package app.ui;

@SuppressWarnings("serial")
public class ForeignKeyException extends DbException {

    public ForeignKeyException(String childTable, String parentTable) {
        super("La clave ajena de la tabla '" + childTable + "' " +
              "hacia la tabla '" + parentTable + "' no está bien definida");
    }

}
