package app.ui;

/**
 * Columna de una clave: la columna de la tabla y su sentido de ordenación.
 */
public final class IndexColumn {

    /** Columna de la tabla. */
    private final Column column;

    /** Indica si la columna se ordena de forma ascendente. */
    private final boolean ascending;

    /**
     * Crea la columna de una clave.
     * @param column columna de la tabla
     * @param ascending true si el orden es ascendente; null se toma como ascendente
     */
    public IndexColumn(Column column, Boolean ascending) {
        this.column = column;
        this.ascending = ascending == null || ascending.booleanValue();
    }

    /**
     * Crea la columna de una clave.
     * @param column columna de la tabla
     * @param ascending true si el orden es ascendente
     */
    public IndexColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    /**
     * @return true si la columna se ordena de forma ascendente
     */
    public boolean isAscending() {
        return ascending;
    }

    /**
     * @return posición de la columna dentro de la tabla
     */
    public int columnIndex() {
        return column.getPosition();
    }

    /**
     * @return nombre de la columna
     */
    public String columnName() {
        return column.getName();
    }

    /**
     * @return tipo de la columna
     */
    public ColumnType columnType() {
        return column.getType();
    }

    /**
     * @return columna de la tabla
     */
    public Column getColumn() {
        return column;
    }

    /**
     * Dos columnas de clave son iguales si tienen el mismo nombre, tipo y sentido.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IndexColumn))
            return false;
        IndexColumn c = (IndexColumn)o;
        return ascending == c.ascending
            && column.getName().equals(c.column.getName())
            && column.getType().equals(c.column.getType());
    }

    @Override
    public int hashCode() {
        return column.getName().hashCode() + (ascending ? 1 : 0);
    }

    @Override
    public String toString() {
        return ascending ? column.getName() : column.getName() + " DESC";
    }
}
