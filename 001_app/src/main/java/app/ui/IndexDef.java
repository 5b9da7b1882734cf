package app.ui;

/**
 * Vista (alias) de una tabla para un usuario o grupo, leída de SYS.VIEWS: restringe las columnas
 * visibles y, con una condición, las filas que se pueden leer, insertar, actualizar y borrar.
 */
public final class IndexDef {

    /** Usuario o grupo dueño de la vista (LOGIN). */
    private final String login;
    /** Nombre de la vista (NAME). */
    private final String name;
    /** Creador de la tabla base. */
    private final String creator;
    /** Nombre de la tabla base. */
    private final String tableName;
    /** Columnas visibles; vacío si se ven todas. */
    private final String[] columns;
    /** Condición de las filas; null si no hay. */
    private final SelectItem condition;

    /**
     * @param login usuario o grupo dueño de la vista
     * @param name nombre de la vista
     * @param creator creador de la tabla base
     * @param tableName nombre de la tabla base
     * @param columns columnas separadas por comas, o null para todas
     * @param condition condición sobre las filas, o null
     */
    public IndexDef(String login, String name, String creator, String tableName,
                    String columns, SelectItem condition) {
        this.login = login;
        this.name = name;
        this.creator = creator;
        this.tableName = tableName;
        this.columns = columns == null || columns.length() == 0 ? new String[0] : columns.split(",");
        this.condition = condition;
    }

    /**
     * @return clave de la vista: "LOGIN.NOMBRE"
     */
    public String getAliasName() {
        return login + "." + name;
    }

    public String getSchemaName() {
        return login;
    }

    public String getObjectName() {
        return name;
    }

    /**
     * @return nombre calificado de la tabla base: "CREADOR.NOMBRE"
     */
    public String getTargetName() {
        return creator + "." + tableName;
    }

    /**
     * @return condición de la vista, con las columnas nombradas bajo {@link #getTargetName}
     */
    public SelectItem getFilter() {
        return condition;
    }

    /**
     * @return número de columnas visibles; 0 si se ven todas
     */
    public int getColumnCount() {
        return columns.length;
    }

    public String getColumnName(int i) {
        return columns[i];
    }

    /**
     * Comprueba que la vista deja acceder a la columna.
     * @throws AccessDeniedException si la columna no es visible
     */
    public void checkPrivilege(String user, String operation, String column) {
        if (columns.length == 0)
            return;
        for (String c : columns)
            if (c.equals(column))
                return;
        throw new AccessDeniedException(user, operation, getAliasName(), column);
    }

    /**
     * Indica si la fila cumple la condición de la vista.
     */
    public boolean matches(Record row) {
        return condition == null || Boolean.TRUE.equals(condition.evaluate(row));
    }
}
