package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Definición de una tabla: columnas, árboles de claves, índices con nombre y claves ajenas.
 * También describe el resultado de un procedimiento usado en FROM (constructor sin argumentos).
 */
public final class TableDef {

    /** Creador (esquema) de la tabla; TMP para las temporales, SYS para el catálogo. */
    private final String creator;
    /** Nombre de la tabla sin calificar. */
    private final String name;
    /** Comentario de la tabla. */
    private String remarks;

    /** Columnas en orden de posición. */
    private final ArrayList<Column> columns = new ArrayList<>();
    /** Árboles de claves; la posición en la lista es el número de árbol. */
    private final ArrayList<KeyDefinition> keys = new ArrayList<>();
    /** Índices y restricciones con nombre (PRIMARY KEY, UNIQUE, INDEX). */
    private final ArrayList<Index> indexes = new ArrayList<>();
    /** Claves ajenas de esta tabla. */
    private final ArrayList<ForeignKeyDef> foreignKeys = new ArrayList<>();
    /** Nombres calificados de las tablas que referencian a ésta. */
    private TreeSet<String> referencing = new TreeSet<>();

    /**
     * Crea la definición de una tabla.
     * @param creator creador de la tabla
     * @param name nombre de la tabla; si viene calificado se toma el creador del nombre
     * @param remarks comentario, o null
     */
    public TableDef(String creator, String name, String remarks) {
        int dot = name.charAt(0) == '#' ? -1 : name.indexOf('.');
        if (dot != -1) {
            creator = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        this.creator = creator;
        this.name = name;
        this.remarks = remarks;
    }

    /**
     * Crea la definición sin nombre del resultado de un procedimiento.
     */
    public TableDef() {
        this.creator = null;
        this.name = null;
    }

    /**
     * Copia una definición para alterarla; las columnas y las claves son objetos nuevos.
     */
    public TableDef(TableDef td) {
        this.creator = td.creator;
        this.name = td.name;
        this.remarks = td.remarks;
        for (Column c : td.columns)
            columns.add(new Column(c));
        for (KeyDefinition k : td.keys)
            keys.add(k.rebind(this));
        for (Index ix : td.indexes)
            indexes.add(new Index(keys.get(ix.getColumns().getKeyId()), ix.getName(),
                                  ix.getColumnCount(), ix.isUnique()));
        for (ForeignKeyDef fk : td.foreignKeys)
            foreignKeys.add(new ForeignKeyDef(keys.get(fk.getColumns().getKeyId()), fk.getName(),
                fk.getColumnCount(), fk.getRefSchema(), fk.getRefTable(), fk.getOnDelete()));
        this.referencing = new TreeSet<>(td.referencing);
    }

    ////// Nombres

    /**
     * @return nombre calificado "CREADOR.NOMBRE"
     */
    public String getName() {
        return creator == null ? name : creator + "." + name;
    }

    /**
     * @return nombre de la tabla sin calificar
     */
    public String getAlias() {
        return name;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * Clave de esta tabla en los mapas de posiciones ({@link KeyStateMap}).
     */
    public String getKey() {
        return getName();
    }

    public String getRemarks() {
        return remarks;
    }

    public void setComment(String remarks) {
        this.remarks = remarks;
    }

    public boolean isTemporary() {
        return "TMP".equals(creator);
    }

    /**
     * Una tabla compartida es una tabla permanente de usuario; sus lecturas desde
     * procedimientos se registran.
     */
    public boolean isShared() {
        return creator != null && !isTemporary() && !"SYS".equals(creator);
    }

    /**
     * Las tablas del catálogo no pueden usarse como valor de una sola columna.
     */
    public boolean isRestricted() {
        return "SYS".equals(creator);
    }

    ////// Columnas

    /**
     * Añade una columna leída del catálogo en la posición seq.
     */
    public void addColumn(String colName, short seq, String colRemarks, short sqlType,
                          int length, boolean nullable, String defValue) {
        Column c = new Column(colName, seq, colRemarks, sqlType, length, nullable, defValue);
        while (columns.size() <= seq)
            columns.add(null);
        if (columns.set(seq, c) != null)
            throw new DbException("Columna repetida en la tabla " + getName() + ": " + colName);
    }

    /**
     * Añade una columna al final.
     */
    public void addColumn(String colName, int sqlType, int length, boolean nullable, String defValue) {
        if (hasColumn(colName))
            throw new DbException("Ya existe la columna '" + colName + "' en la tabla '" + getName() + "'");
        columns.add(new Column(colName, columns.size(), null, sqlType, length, nullable, defValue));
    }

    /**
     * Añade una columna al final, sin valor por defecto.
     */
    public void addColumn(String colName, int sqlType, int length, boolean nullable) {
        addColumn(colName, sqlType, length, nullable, null);
    }

    /**
     * Añade una columna en la posición indicada, desplazando las siguientes.
     */
    public void addColumn(int position, String colName, int sqlType, int length,
                          boolean nullable, String defValue) {
        if (hasColumn(colName))
            throw new DbException("Ya existe la columna '" + colName + "' en la tabla '" + getName() + "'");
        if (position < 0 || position > columns.size())
            throw new DbException("Posición de columna no válida: " + position);
        columns.add(position, new Column(colName, position, null, sqlType, length, nullable, defValue));
        renumberColumns();
    }

    /**
     * Cambia el tipo, la nulidad y el valor por defecto de una columna.
     */
    public void alterColumn(String colName, int sqlType, int length, boolean nullable, String defValue) {
        getColumn(colName).changeType(sqlType, length, nullable, defValue);
    }

    /**
     * Elimina una columna que no forme parte de ninguna clave.
     */
    public void dropColumn(String colName) {
        Column c = getColumn(colName);
        for (KeyDefinition k : keys)
            if (k.indexOfColumn(colName) >= 0)
                throw new DbException("La columna '" + colName + "' forma parte de un índice de la tabla '"
                    + getName() + "'");
        columns.remove(c);
        renumberColumns();
    }

    private void renumberColumns() {
        for (int i = 0; i < columns.size(); i++)
            columns.get(i).setPosition(i);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int i) {
        return columns.get(i);
    }

    /**
     * @throws NoColumnException si la tabla no tiene esa columna
     */
    public Column getColumn(String colName) {
        for (Column c : columns)
            if (c.getName().equals(colName))
                return c;
        throw new NoColumnException(getName(), colName);
    }

    public ColumnType getColumnType(int i) {
        return columns.get(i).getType();
    }

    /**
     * @return posición de la columna
     * @throws NoColumnException si la tabla no tiene esa columna
     */
    public int columnIndexOf(String colName) {
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i).getName().equals(colName))
                return i;
        throw new NoColumnException(getName(), colName);
    }

    public boolean hasColumn(String colName) {
        for (Column c : columns)
            if (c.getName().equals(colName))
                return true;
        return false;
    }

    /**
     * @throws NoColumnException si la tabla no tiene esa columna
     */
    public void checkColumn(String colName) {
        getColumn(colName);
    }

    ////// Claves e índices

    /**
     * Añade un árbol leído del catálogo, en la posición de su número de árbol.
     */
    public void addKey(KeyDefinition key) {
        int id = key.getKeyId();
        while (keys.size() <= id)
            keys.add(null);
        if (keys.set(id, key) != null)
            throw new DbException("Árbol repetido en la tabla " + getName() + ": " + id);
    }

    /**
     * @param treeSeq número de árbol, que es su posición
     */
    public KeyDefinition getKey(int treeSeq) {
        return keys.get(treeSeq);
    }

    public int getKeyCount() {
        return keys.size();
    }

    /**
     * Añade un índice con nombre leído del catálogo sobre uno de los árboles.
     */
    public void addIndex(KeyDefinition key, String indexName, short colCount, boolean unique) {
        indexes.add(new Index(key, indexName, colCount, unique));
    }

    public Index getConstraint(int i) {
        return indexes.get(i);
    }

    public int getIndexCount() {
        return indexes.size();
    }

    /**
     * @return posición del índice con ese nombre, o -1
     */
    public int indexOf(String indexName) {
        for (int i = 0; i < indexes.size(); i++)
            if (indexes.get(i).getName().equals(indexName))
                return i;
        return -1;
    }

    /**
     * @return el índice PRIMARY KEY, o null si la tabla no tiene clave primaria
     */
    public Index getPrimaryIndex() {
        int i = indexOf("PRIMARY KEY");
        return i == -1 ? null : indexes.get(i);
    }

    public boolean hasPrimaryKey() {
        return indexOf("PRIMARY KEY") != -1;
    }

    /**
     * Crea la columna de clave para una columna de esta tabla.
     */
    public IndexColumn createIndexColumn(String colName, boolean ascending) {
        return new IndexColumn(getColumn(colName), ascending);
    }

    /**
     * Convierte la lista del analizador (nombres, con ASC/DESC opcional) en columnas de clave.
     */
    private ArrayList toIndexColumns(List cols) {
        ArrayList result = new ArrayList(cols.size());
        for (Object o : cols) {
            if (o instanceof IndexColumn) {
                result.add(o);
            } else if (o instanceof List) {
                List item = (List)o;
                boolean asc = item.size() < 2 || ((SqlToken)item.get(1)).getCode() != 29;
                result.add(createIndexColumn(item.get(0).toString(), asc));
            } else {
                result.add(createIndexColumn(o.toString(), true));
            }
        }
        if (result.isEmpty())
            throw new StatementException("Índice sin columnas");
        return result;
    }

    private static String namesOf(List indexColumns) {
        StringBuilder sb = new StringBuilder();
        for (Object o : indexColumns) {
            if (sb.length() > 0) sb.append(',');
            sb.append(((IndexColumn)o).columnName());
        }
        return sb.toString();
    }

    /**
     * Busca un árbol con exactamente esas columnas y unicidad, o lo crea.
     */
    private KeyDefinition keyFor(ArrayList indexColumns, boolean unique) {
        KeyDefinition k = new KeyDefinition(indexColumns, unique);
        for (KeyDefinition old : keys)
            if (old.isCompatibleWith(k))
                return old;
        k.setKeyId(keys.size());
        keys.add(k);
        return k;
    }

    private void addNamedIndex(String indexName, ArrayList indexColumns, boolean unique) {
        if (indexOf(indexName) != -1)
            throw new DbException("Ya existe el índice '" + indexName + "' en la tabla '" + getName() + "'");
        indexes.add(new Index(keyFor(indexColumns, unique), indexName, indexColumns.size(), unique));
    }

    /**
     * Establece la clave primaria, sustituyendo la anterior si la hay.
     */
    public void setPrimaryKey(ArrayList cols) {
        ArrayList ic = toIndexColumns(cols);
        int old = indexOf("PRIMARY KEY");
        if (old != -1) {
            KeyDefinition k = indexes.remove(old).getColumns();
            k.setPrimary(false);
            removeUnusedKeys();
        }
        addNamedIndex("PRIMARY KEY", ic, true);
    }

    public void addUniqueKey(ArrayList cols) {
        ArrayList ic = toIndexColumns(cols);
        addNamedIndex(namesOf(ic), ic, true);
    }

    public void addIndexKey(ArrayList cols) {
        ArrayList ic = toIndexColumns(cols);
        addNamedIndex(namesOf(ic), ic, false);
    }

    /**
     * Elimina los índices UNIQUE o INDEX formados por esas columnas.
     */
    public void dropKeys(ArrayList cols) {
        String indexName = namesOf(toIndexColumns(cols));
        int i = indexOf(indexName);
        if (i == -1)
            throw new DbException("No existe el índice '" + indexName + "' en la tabla '" + getName() + "'");
        indexes.remove(i);
        removeUnusedKeys();
    }

    /**
     * Quita los árboles que ya no usa ningún índice ni clave ajena y renumera los demás.
     */
    private void removeUnusedKeys() {
        for (Iterator<KeyDefinition> it = keys.iterator(); it.hasNext();) {
            KeyDefinition k = it.next();
            boolean used = false;
            for (Index ix : indexes)
                used |= ix.getColumns() == k;
            for (ForeignKeyDef fk : foreignKeys)
                used |= fk.getColumns() == k;
            if (!used)
                it.remove();
        }
        for (int i = 0; i < keys.size(); i++)
            keys.get(i).setKeyId(i);
    }

    /**
     * Completa la definición tras crearla, alterarla o leerla del catálogo: marca la clave
     * primaria y comprueba que todos los árboles estén definidos.
     */
    public void finish() {
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i) == null)
                throw new DbException("Falta la columna " + i + " de la tabla " + getName());
        for (int i = 0; i < keys.size(); i++) {
            KeyDefinition k = keys.get(i);
            if (k == null)
                throw new DbException("Falta el árbol " + i + " de la tabla " + getName());
            k.setPrimary(false);
        }
        Index pk = getPrimaryIndex();
        if (pk != null)
            pk.getColumns().setPrimary(true);
    }

    ////// Claves ajenas

    /**
     * Añade una clave ajena leída del catálogo.
     */
    public void addForeignKey(KeyDefinition key, String fkName, short colCount,
                              String refCreator, String refTable, char onDelete) {
        foreignKeys.add(new ForeignKeyDef(key, fkName, colCount, refCreator, refTable, onDelete));
    }

    /**
     * Añade una clave ajena de CREATE o ALTER TABLE. Usa un árbol cuyas primeras columnas sean las
     * de la clave, o crea uno no único.
     */
    public void addForeignKey(ArrayList cols, String refCreator, String refTable, char onDelete) {
        ArrayList ic = toIndexColumns(cols);
        KeyDefinition key = null;
        for (KeyDefinition k : keys) {
            if (k.columnCount() < ic.size())
                continue;
            boolean match = true;
            for (int i = 0; i < ic.size(); i++)
                match &= k.getColumn(i).columnName().equals(((IndexColumn)ic.get(i)).columnName());
            if (match) {
                key = k;
                break;
            }
        }
        if (key == null)
            key = keyFor(ic, false);
        String fkName = refCreator + "." + refTable + "(" + namesOf(ic) + ")";
        for (ForeignKeyDef fk : foreignKeys)
            if (fk.getName().equals(fkName))
                throw new DbException("Ya existe la clave ajena '" + fkName + "'");
        foreignKeys.add(new ForeignKeyDef(key, fkName, ic.size(), refCreator, refTable, onDelete));
    }

    public int foreignKeyCount() {
        return foreignKeys.size();
    }

    public ForeignKeyDef getForeignKey(int i) {
        return foreignKeys.get(i);
    }

    /**
     * Registra esta tabla entre las que referencian a cada tabla de sus claves ajenas.
     */
    public void linkReferences(TreeMap tableDefs) {
        for (ForeignKeyDef fk : foreignKeys) {
            TableDef parent = (TableDef)tableDefs.get(fk.getRefQualified());
            if (parent != null)
                parent.referencing.add(getName());
        }
    }

    /**
     * @return nombres calificados de las tablas con claves ajenas hacia ésta
     */
    public TreeSet getReferencingTables() {
        return referencing;
    }

    /**
     * @return nombres calificados de las tablas a las que referencia ésta
     */
    public Set getDependencyNames() {
        TreeSet<String> names = new TreeSet<>();
        for (ForeignKeyDef fk : foreignKeys)
            names.add(fk.getRefQualified());
        return names;
    }

    /**
     * Recalcula las tablas que referencian a ésta a partir de todas las definiciones.
     */
    public void addDependents(Collection tableDefs) {
        TreeSet<String> names = new TreeSet<>();
        for (Object o : tableDefs) {
            TableDef td = (TableDef)o;
            for (ForeignKeyDef fk : td.foreignKeys)
                if (fk.getRefQualified().equals(getName()))
                    names.add(td.getName());
        }
        this.referencing = names;
    }

    ////// Búsqueda de índices

    /**
     * Busca el árbol cuyas primeras columnas dan el orden pedido.
     * @return número de árbol, o -1
     */
    public int findOrderedIndex(String[] cols, boolean[] ascending) {
        for (KeyDefinition k : keys) {
            if (!k.startsWith(cols))
                continue;
            boolean match = true;
            for (int i = 0; i < cols.length; i++)
                match &= k.getColumn(i).isAscending() == ascending[i];
            if (match)
                return k.getKeyId();
        }
        return -1;
    }

    /**
     * Busca un árbol único formado exactamente por esas columnas (acceso por clave).
     * @return número de árbol, o -1
     */
    public int findIndex(Set colNames) {
        for (KeyDefinition k : keys)
            if (k.isUnique() && k.columnCount() == colNames.size() && k.startsWithSet(colNames))
                return k.getKeyId();
        return -1;
    }

    /**
     * Busca un árbol cuyas primeras columnas sean esas, en cualquier orden.
     * @return número de árbol, o -1
     */
    public int findPrefixIndex(Set colNames) {
        for (KeyDefinition k : keys)
            if (k.startsWithSet(colNames))
                return k.getKeyId();
        return -1;
    }

    /**
     * Busca un árbol único cuyas columnas sean exactamente las enlazadas.
     * @return número de árbol, o -1
     */
    public int findKeyIndex(Set colNames) {
        return findIndex(colNames);
    }

    /**
     * Busca el árbol del índice con ese nombre o, si no lo hay, el árbol cuyas primeras columnas
     * son las de la lista separada por comas.
     * @return número de árbol, o -1
     */
    public int findIndex(String names) {
        int i = indexOf(names);
        if (i != -1)
            return indexes.get(i).getColumns().getKeyId();
        return findIndex(names.split(","));
    }

    /**
     * Busca el árbol cuyas primeras columnas son, en orden, las indicadas.
     * @return número de árbol, o -1
     */
    public int findIndex(String[] names) {
        for (KeyDefinition k : keys)
            if (k.startsWith(names))
                return k.getKeyId();
        return -1;
    }

    ////// Comparaciones

    /**
     * Las filas almacenadas con una definición se leen con la otra si las columnas tienen los
     * mismos tipos en las mismas posiciones.
     */
    public boolean isCompatibleWith(TableDef other) {
        if (columns.size() != other.columns.size())
            return false;
        for (int i = 0; i < columns.size(); i++) {
            if (!columns.get(i).getName().equals(other.columns.get(i).getName())
                || !columns.get(i).getType().equals(other.columns.get(i).getType()))
                return false;
        }
        return true;
    }

    /**
     * Indica si los árboles de las dos definiciones ordenan igual, en las mismas posiciones.
     */
    public boolean sameIndexLayout(TableDef other) {
        if (keys.size() != other.keys.size())
            return false;
        for (int i = 0; i < keys.size(); i++)
            if (!keys.get(i).isCompatibleWith(other.keys.get(i)))
                return false;
        return true;
    }

    /**
     * Indica si otra definición, posiblemente de una carga anterior, describe lo mismo.
     */
    public boolean isSameSchema(TableDef other) {
        if (other == null || !getName().equals(other.getName())
            || !java.util.Objects.equals(remarks, other.remarks)
            || columns.size() != other.columns.size()
            || indexes.size() != other.indexes.size()
            || foreignKeys.size() != other.foreignKeys.size()
            || !sameIndexLayout(other))
            return false;
        for (int i = 0; i < columns.size(); i++)
            if (!columns.get(i).equals(other.columns.get(i)))
                return false;
        for (int i = 0; i < indexes.size(); i++) {
            Index a = indexes.get(i), b = other.indexes.get(i);
            if (!a.getName().equals(b.getName()) || a.getColumnCount() != b.getColumnCount()
                || a.getColumns().getKeyId() != b.getColumns().getKeyId())
                return false;
        }
        for (int i = 0; i < foreignKeys.size(); i++) {
            ForeignKeyDef a = foreignKeys.get(i), b = other.foreignKeys.get(i);
            if (!a.getName().equals(b.getName()) || !a.getRefQualified().equals(b.getRefQualified())
                || a.getOnDelete() != b.getOnDelete() || a.getColumnCount() != b.getColumnCount()
                || a.getColumns().getKeyId() != b.getColumns().getKeyId())
                return false;
        }
        return true;
    }

    ////// Descripciones

    /**
     * Nombre de la tabla tal como lo escribe el usuario dado.
     */
    private String nameFor(String user) {
        return user.equals(creator) ? name : getName();
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * Sentencia CREATE TABLE con columnas, índices y claves ajenas.
     */
    public String describeBasic(String user) {
        return describe(user, true);
    }

    /**
     * Sentencia CREATE TABLE con columnas e índices; las claves ajenas van aparte en
     * {@link #getRelatedNames}, para crearlas después de cargar los datos.
     */
    public String describeFull(String user) {
        return describe(user, false);
    }

    private String describe(String user, boolean withForeignKeys) {
        int width = 0;
        for (Column c : columns)
            width = Math.max(width, c.getName().length() + 1);
        StringBuilder sb = new StringBuilder("CREATE TABLE " + nameFor(user) + " (");
        String sep = "\n  ";
        for (Column c : columns) {
            sb.append(sep).append(c.toDeclaration(width));
            sep = ",\n  ";
        }
        for (Index ix : indexes)
            sb.append(sep).append(ix.describe());
        if (withForeignKeys)
            for (ForeignKeyDef fk : foreignKeys)
                sb.append(sep).append(fk.describe());
        sb.append("\n)");
        return sb.toString();
    }

    /**
     * @return sentencia COMMENT del comentario de la tabla, o null si no tiene
     */
    public String getSynonymFor(String user) {
        return remarks == null ? null : "COMMENT ON " + nameFor(user) + " IS " + quote(remarks);
    }

    /**
     * Sentencias que completan {@link #describeFull}: comentarios de columnas y claves ajenas.
     */
    public ArrayList getRelatedNames(String user) {
        ArrayList result = new ArrayList();
        for (Column c : columns)
            if (c.getComment() != null)
                result.add("COMMENT ON " + nameFor(user) + "." + c.getName() + " IS " + quote(c.getComment()));
        for (ForeignKeyDef fk : foreignKeys)
            result.add("ALTER TABLE " + nameFor(user) + " (ADD " + fk.describe() + ")");
        return result;
    }

    @Override
    public String toString() {
        return getName();
    }
}
