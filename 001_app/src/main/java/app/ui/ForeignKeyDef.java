package app.ui;

/**
 * Clave ajena de una tabla: sus columnas (un árbol de la tabla hija) y la tabla referenciada.
 */
public final class ForeignKeyDef {

    /** Nombre de la clave ajena. */
    private final String name;
    /** Árbol de la tabla hija con las columnas de la clave. */
    private KeyDefinition columns;
    /** Número de columnas de la clave ajena (el árbol puede tener más). */
    private final int columnCount;
    /** Esquema de la tabla referenciada. */
    private final String refSchema;
    /** Nombre de la tabla referenciada. */
    private final String refTable;
    /** Acción al borrar el padre: 'R' restringir, 'C' cascada, 'N' poner a nulo. */
    private final char onDelete;

    public ForeignKeyDef(KeyDefinition columns, String name, int columnCount,
                         String refSchema, String refTable, char onDelete) {
        this.columns = columns;
        this.name = name;
        this.columnCount = columnCount;
        this.refSchema = refSchema;
        this.refTable = refTable;
        this.onDelete = onDelete;
    }

    public String getName() {
        return name;
    }

    public KeyDefinition getColumns() {
        return columns;
    }

    void setColumns(KeyDefinition columns) {
        this.columns = columns;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getRefSchema() {
        return refSchema;
    }

    public String getRefTable() {
        return refTable;
    }

    /**
     * @return nombre calificado de la tabla referenciada, "CREADOR.NOMBRE"
     */
    public String getRefQualified() {
        return refSchema + "." + refTable;
    }

    public char getOnDelete() {
        return onDelete;
    }

    /**
     * Texto de la cláusula FOREIGN KEY de CREATE TABLE.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder("FOREIGN KEY (");
        for (int i = 0; i < columnCount; i++) {
            if (i > 0) sb.append(',');
            sb.append(columns.columnName(i));
        }
        sb.append(") REFERENCES ").append(getRefQualified());
        if (onDelete == 'C')
            sb.append(" ON DELETE CASCADE");
        else if (onDelete == 'N')
            sb.append(" ON DELETE SET NULL");
        return sb.toString();
    }
}
