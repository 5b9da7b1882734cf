package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Descripción de la clave de un árbol: las columnas que la forman, con su sentido, y si es única.
 * Las claves no únicas se completan con el número de registro (ver {@link KeyRecord}).
 */
public final class KeyDefinition {

    /** Número de árbol dentro de la tabla (TREESEQ). */
    private short keyId;

    /** Indica si la clave es única. */
    private final boolean unique;

    /** Indica si es la clave primaria de la tabla. */
    private boolean primary;

    /** Columnas de la clave, en orden. */
    private final IndexColumn[] columns;

    /**
     * Crea una clave vacía, cuyas columnas se asignan después con {@link #setColumn}.
     * @param keyId número de árbol
     * @param unique true si la clave es única
     * @param colCount número de columnas de la clave
     */
    public KeyDefinition(int keyId, boolean unique, int colCount) {
        this.keyId = (short)keyId;
        this.unique = unique;
        this.columns = new IndexColumn[colCount];
    }

    /**
     * Crea una clave a partir de una lista de {@link IndexColumn}.
     * @param cols columnas de la clave
     * @param unique true si la clave es única
     */
    public KeyDefinition(ArrayList cols, boolean unique) {
        this.keyId = -1;
        this.unique = unique;
        this.columns = (IndexColumn[])cols.toArray(new IndexColumn[cols.size()]);
    }

    public void setColumn(int seq, IndexColumn column) {
        columns[seq] = column;
    }

    public int columnCount() {
        return columns.length;
    }

    public IndexColumn getColumn(int i) {
        return columns[i];
    }

    /**
     * @return posición en la tabla de la columna i de la clave
     */
    public int columnIndex(int i) {
        return columns[i].columnIndex();
    }

    public String columnName(int i) {
        return columns[i].columnName();
    }

    public ColumnType columnType(int i) {
        return columns[i].columnType();
    }

    /**
     * Sentido de la columna tal como lo usa {@link KeyRecord#compareTo}: true deja el orden natural
     * del tipo (columna ascendente) y false lo invierte.
     */
    public boolean isDescending(int i) {
        return columns[i].isAscending();
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isPrimary() {
        return primary;
    }

    void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * @return número de árbol de esta clave dentro de la tabla
     */
    public int getKeyId() {
        return keyId;
    }

    void setKeyId(int keyId) {
        this.keyId = (short)keyId;
    }

    /**
     * @return posición del árbol de esta clave en la tabla, que es su número de árbol
     */
    public int getPosition() {
        return keyId;
    }

    /**
     * Indica si todas las columnas nombradas forman parte de la clave.
     */
    public boolean coversColumns(List names) {
        for (Object name : names) {
            if (indexOfColumn(name.toString()) < 0)
                return false;
        }
        return true;
    }

    /**
     * @return posición de la columna en la clave, o -1 si no forma parte de ella
     */
    int indexOfColumn(String name) {
        for (int i = 0; i < columns.length; i++)
            if (columns[i].columnName().equals(name))
                return i;
        return -1;
    }

    /**
     * Indica si las primeras columnas de la clave son, en orden, las nombradas.
     */
    boolean startsWith(String[] names) {
        if (names.length > columns.length)
            return false;
        for (int i = 0; i < names.length; i++)
            if (!columns[i].columnName().equals(names[i]))
                return false;
        return true;
    }

    /**
     * Indica si las primeras columnas de la clave son exactamente las del conjunto, en cualquier orden.
     * Un conjunto vacío es el prefijo de toda clave (un DELETE sin WHERE borra todas las filas).
     */
    boolean startsWithSet(java.util.Collection names) {
        int n = names.size();
        if (n > columns.length)
            return false;
        for (int i = 0; i < n; i++)
            if (!names.contains(columns[i].columnName()))
                return false;
        return true;
    }

    /**
     * Dos claves son compatibles si ordenan igual: las mismas columnas, tipos y sentidos, y la
     * misma unicidad.
     */
    public boolean isCompatibleWith(KeyDefinition other) {
        if (other == null || unique != other.unique || columns.length != other.columns.length)
            return false;
        for (int i = 0; i < columns.length; i++)
            if (!columns[i].equals(other.columns[i]))
                return false;
        return true;
    }

    /**
     * Crea la misma clave sobre las columnas de otra definición de tabla.
     */
    KeyDefinition rebind(TableDef table) {
        KeyDefinition k = new KeyDefinition(keyId, unique, (short)columns.length);
        for (int i = 0; i < columns.length; i++)
            k.columns[i] = new IndexColumn(table.getColumn(columns[i].columnName()),
                                           columns[i].isAscending());
        k.primary = primary;
        return k;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(columns[i]);
        }
        return sb.toString();
    }
}
