package app.ui;

import java.util.ArrayList;

/**
 * Representa un índice en una tabla.
 */

public final class Index implements Comparable {

    /**
     * Nombre del índice.
     */
    private String name;

    /**
     * Número de columnas que forman el índice (las de la clave pueden
     * ser más).
     */
    private int columnCount;

    /**
     * Indica si el índice es único.
     */
    private boolean unique;

    /**
     * Descripción de las columnas que forman el índice (puede incluir una
     * o varias columnas más).
     */
    private KeyDefinition columns;

    /**
     * Crea un nuevo índice.
     *
     * @param key descripción de las columnas que forman el índice (puede
     * incluir una o varias columnas más)
     * @param name nombre del índice
     * @param count número de columnas que forman el índice (el de la clave
     * puede ser mayor)
     * @param unique true=índice único, es decir, no hay dos filas con el
     * mismo contenido
     */
    public Index(KeyDefinition key, String name, int count, boolean unique) {
        // A key is required; the count below is checked against it.
        if (key == null)
            throw new AssertionError();

        this.columns  = key;
        this.name     = name.intern();
        this.columnCount = count;
        this.unique   = unique;

        // The index named PRIMARY KEY must always be unique.
        if (this.name.equals("PRIMARY KEY") && !this.unique)
            throw new AssertionError();

        // The definition may use fewer columns than the key holds, never more.
        if (this.columnCount > key.columnCount())
            throw new AssertionError();
    }

    /**
     * Crea un nuevo índice.
     *
     * @param name nombre del índice
     * @param cols Lista de colummnas que forman el índice
     * @param unique true=índice único, es decir, no hay dos filas con el
     * mismo contenido
     */
    public Index(String name, ArrayList cols, boolean unique) {
        columns  = new KeyDefinition(cols, unique);
        this.name     = name.intern();
        // Built from an explicit list, the key has no extra columns, so the count equals the list
        // size.
        columnCount = cols.size();
        this.unique   = unique;

        if (this.name.equals("PRIMARY KEY") && !this.unique)
            throw new AssertionError();
    }

    /**
     * Elimina de la clave las columnas adicionales a las de definición.
     */
    public void trimColumns() {
        // Keeps only the first columnCount key columns; a 3-column key with count 2 becomes a
        // 2-column key with the same uniqueness.
        ArrayList keyList = new ArrayList(columnCount);
        for (int i=0; i<columnCount; i++)
            keyList.add(columns.getColumn(i));
        columns = new KeyDefinition(keyList, unique);
    }

    /**
     * Devuelve el nombre del índice.
     *
     * @return nombre del índice
     */
    public String getName() {
        return name;
    }

    /**
     * Devuelve el numero de columnas de definición del índice.
     *
     * @return número de columnas de definición del índice (la clave puede
     * contener columnas adicionales)
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Indica si el índice es único.
     *
     * @return valor booleano que indica si el índice es único
     */
    public boolean isUnique() {
        return unique;
    }

    /**
     * Devuelve la descripción de las columnas del índice (puede incluir
     * una o varias columnas más que las de definición).
     *
     * @return descripción de las columnas del índice
     */
    public KeyDefinition getColumns() {
        return columns;
    }

    /**
     * Sustituye la clave del índice por otra compatible con ella.
     */
    public void setColumns(KeyDefinition key) {
        // Only a key compatible with the current one is accepted; anything else raises
        // AssertionError.
        if (!key.isCompatibleWith(this.columns))
            throw new AssertionError();
        this.columns = key;
    }

    /**
     * Compara este índice con otro según el nombre.
     *
     * @param o índice con el que comparar éste, o nombre del índice
     *
     * @return un entero negativo, cero o uno positivo según si este
     *         índice es menor que, igual a o mayor que el recibido
     */
    @Override
    public int compareTo(Object o) {
        // A String argument is taken as an index name, so an index can be compared directly with a
        // name.
        return name.compareTo((o instanceof String) ? (String)o
                                                    : ((Index)o).name);
    }

    /**
     * Indica si el índice contiene una columna concreta.
     *
     * @param colName nombre de la columna a buscar
     * @return true=la columna forma parte del índice
     */
    public boolean hasColumn(String colName) {
        // Only the definition columns are searched; the extra key columns are ignored.
        for (int i=0; i<columnCount; i++)
            if (columns.columnName(i).equals(colName))
                return true;
        return false;
    }

    /**
     * Devuelve las descripción del índice que figura en la instrucción
     * CREATE TABLE.
     *
     * @return cadena con la descripción del índice
     */
    public String describe() {
        StringBuilder desc = new StringBuilder();

        if (unique) {
            // A unique index named PRIMARY KEY is printed as PRIMARY KEY, and other unique ones as
            // UNIQUE.
            if (name.equals("PRIMARY KEY"))
                desc.append("PRIMARY KEY ");
            else
                desc.append("UNIQUE ");
        } else
            desc.append("INDEX ");

        // Column 0 is written before the loop, so the key must hold at least one column.
        desc.append('(');

        //Primera columna
        desc.append(columns.columnName(0));
        if (!columns.isDescending(0))
            desc.append(" DESC");

        //Resto de columnas
        for (int i=1; i<columnCount; i++) {
            desc.append(',');
            desc.append(columns.columnName(i));
            if (!columns.isDescending(i))
                desc.append(" DESC");
        }
        desc.append(')');

        return desc.toString();
    }

} //class Index
