package app.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * UPDATE CASCADE on a non-temporary table. WHERE must name every primary key column, and SET may
 * only change primary key columns, one token each. After the row is written, rows in each
 * referencing table whose foreign key holds the old key are updated in turn, and their own
 * children after them.
 */
public class CascadeUpdate extends StatementCommand {
    /**
     * El nombre de la tabla (no el alias) de esta sentencia.
     */
    private String tableName;

    /**
     * N&uacute;mero de registros actualizados en la ejecuci&oacute;n actual.
     */
    private int rowCount;

    /**
     * Esta es la cl&aacute;usula <tt>SET</tt> en la forma (<tt>String</tt>,
     * <tt>SqlToken</tt>). Las claves de este <tt>HashMap</tt> son columnas
     * de la clave primaria.
     */
    private HashMap setClauses;

    /**
     * Esta es la cl&aacute;usula <tt>WHERE</tt> en la forma (<tt>String</tt>,
     * <tt>SqlToken</tt>). Las claves de este <tt>HashMap</tt> son columnas
     * de la clave primaria.
     */
    private HashMap whereClauses;

    /**
     * Mapa de la cl&aacute;usula SET.
     */
    private HashMap setValues;

    /**
     * Mapa de la cl&aacute;usula WHERE.
     */
    private HashMap whereValues;

    public CascadeUpdate(WeakReference sessionRef, boolean separator,
                                       String tName, Iterator tokens) {
        super(sessionRef,separator);
        DatabaseSession s = connection();

        // Only the table name is kept; the definition is looked up again at execute time.
        TableDef d = s.findDefinition(tName);
        tableName = d.getName();
        Index pk = d.getPrimaryIndex();
        if (d.isTemporary()) {
            throw new StatementException(
                    "No se puede utilizar la sentencia 'UPDATE CASCADE' " +
                    "con tablas temporales.");
        }

        /*------------------------------------------------------------------+
         | Privilegios necesarios.                                          |
         +-------------------------------------------------------*/
        String user      = s.getUserName();
        String schemaRef = d.getCreator();
        String tableRef  = d.getAlias();
        String colName;
        SqlToken tok = (SqlToken)tokens.next();

        /*------------------------------------------------------------------+
         | Parseo de la cl&aacute;usula SET (c&oacute;digo 82). Si no se    |
         | especifica esta cl&aacute;usula entonces se iniciar&aacute; con  |
         | la cl&aacute;usula WHERE.                                        |
         +-------------------------------------------------------*/
        if (tok.getCode() == 82) {
            Iterator i = ((ArrayList)tokens.next()).iterator();
            ArrayList assignments,tt;
            setClauses = new HashMap();
            setValues  = new HashMap();

            while (i.hasNext()) {
                assignments = (ArrayList)i.next();
                Iterator j = assignments.iterator();
                colName = ((SqlToken)j.next()).toString();

                // Verificamos que la columna sea parte de la clave primaria.
                if (!pk.hasColumn(colName)) {
                    throw new StatementException(
                            "En la cláusula SET sólo se debe especificar " +
                            "columnas de la clave primaria");
                }

                // Controlamos que no se permita ser utilizada una expresión.
                tt = (ArrayList)j.next();
                if (tt.size() != 1) {
                    throw new StatementException(
                            "No se permite expresiones en la cláusula " +
                            "SET de la sentencia UPDATE CASCADE");
                }

                s.addRoutineGrant(user,"U",schemaRef,tableRef,colName);
                if (j.hasNext()) {
                    throw new StatementException();
                }
                // A column repeated in SET keeps its last token.
                setClauses.put(colName,(SqlToken)tt.get(0));
            }

            // After SET a WHERE token must follow; with none left, Iterator.next throws
            // NoSuchElementException.
            tok = (SqlToken)tokens.next();
        }

        /*------------------------------------------------------------------+
         | La cl&aacute;usula WHERE (c&oacute;digo 100) es obligatoria, de  |
         | lo contrario lanzaría una excepción.                             |
         +-------------------------------------------------------*/
        if (tok.getCode() != 100) {
            throw new StatementException();
        }
        Iterator i = ((ArrayList)tokens.next()).iterator();
        // Nothing may follow the WHERE operand.
        if (tokens.hasNext()) {
            throw new StatementException();
        }

        whereClauses = new HashMap();
        whereValues  = new HashMap();

        while (i.hasNext()) {
            tok = (SqlToken)i.next();
            switch (tok.getCode()) {
            case 4:     // AND
                break;
            /*------------------------------------------------------+
             | Valor para el WHERE                                  |
             | Forzamos a que la columna sea parte de la clave      |
             | primaria.                                            |
             +-------------------------------*/
            case 59:    // nombre de columna
                colName = tok.toString();
                if (!pk.hasColumn(colName)) {
                    throw new StatementException(
                            "En la cláusula WHERE sólo se debe especificar " +
                            "columnas de la clave primaria");
                }
                // Each term arrives as column, value, '=', so the value is stored before the
                // operator is checked.
                tok   = (SqlToken)i.next();

                // Valor
                if (whereClauses.put(colName,tok) != null) {
                    throw new StatementException(
                        "Expresión de la cláusula WHERE no soportada");
                }
                // Retiramos un token porque tiene que ser '='.

                tok   = (SqlToken)i.next();
                if (!tok.toString().equals("=")) {
                    throw new StatementException(
                        "Expresión de la cláusula WHERE no soportada");
                }
                break;
            default:
                throw new StatementException(
                            "En la cláusula WHERE de la sentencia " + 
                            "UPDATE CASCADE, sólo se permite los " +
                            "operadores AND y '='");
            }
        }
        // The columns are distinct and all belong to the primary key, so equal counts mean the
        // whole key is given and at most one row matches.
        if (pk.getColumnCount() != whereClauses.size()) {
            throw new StatementException(
                    "La cláusula WHERE debe especificar la clave primaria" +
                    " de una única fila");
        }
    }
    /**
     * Returns, as an Integer, every row written: the target row plus all cascaded rows. The result
     * is 0 when the key has no row.
     */
    @Override
    public Object execute(DataReader rSrc, DataWriter rDst)
                                                    throws java.io.IOException {
        DatabaseSession s = connection();
        TableDef d;

        // Nos aseguramos de que estén todos los cambios antes de ejecutar
        // el update.
        if (!s.isExclusive() && !s.inTempScope()) {
            s.flushPending();
        }

        // Rellena los mapas whereValues y setValues con los datos para
        // actualizar el registro.
        Iterator i;
        Object value;
        Map.Entry e;
        i = whereClauses.entrySet().iterator();
        while (i.hasNext()) {
            e = (Map.Entry)i.next();
            value = ((SqlToken)e.getValue()).get();
            if (value == null) {
                throw new StatementException(
                    "No se permite valores nulos en el WHERE");
            }
            // The maps are reused across runs. The keys are the same each time, so the values are
            // overwritten.
            whereValues.put(e.getKey(),value);
        }
        if (setClauses != null) {
            i = setClauses.entrySet().iterator();
            while (i.hasNext()) {
                e = (Map.Entry)i.next();
                value = ((SqlToken)e.getValue()).get();
                if (value == null) {
                    throw new StatementException(
                        "No se permite valores nulos en el SET");
                }
                setValues.put(e.getKey(),value);
            }
        }

        // Obtenemos el KeyRecord con los valores de la clave primaria
        // que se utilizará para actualizar el registro.
        d = s.findDefinition(tableName);
        KeyRecord rKey = new KeyRecord(d.getPrimaryIndex().getColumns(),whereValues);

        // Ejecuta el update de la tabla
        rowCount = 0;
        updateRow(s,tableName,rKey,setValues);

        return rowCount;
    }
    /**
     * Writes one row, then cascades to its children. rowCount is 0 only for the top-level row, so
     * only that row has its references checked or locked; cascaded rows skip that step. A missing
     * row returns without being counted.
     */
    private void updateRow(DatabaseSession s,String tName,KeyRecord rKey, HashMap setValues) 
                                                    throws java.io.IOException {

        LockHandle locH = null;
        ArrayList refsOut = null;
        ArrayList refsIn = null;
        try {
            boolean exclusive = s.isExclusive();
            boolean inTempScope = s.inTempScope();
            boolean keyChanged = false;

            TableWriter table = s.openTable(tName);
            TableDef tDef = table.getSchema();
            // isDirty is the writable flag of the table's file, as in UpdateStatement.
            if (!table.isDirty()) {
                throw new ReadOnlyTableException(tName);
            }

            if (!exclusive && !inTempScope) {
                // Locked before the row is read. The lock goes to undo once the row is handled, or
                // is released in finally on an early return or an error.
                locH = s.openCursor(tName,true);
            }

            Record currRec = table.getRowByKey(rKey);
            if (currRec == null) {
                return;
            }

            Record newRec;
            KeyRecord newKey = null;
            // setValues is null here when the statement has no SET, both for the top row and for
            // every child. The row is then only locked, and keyChanged still drives the cascade so
            // children get the same treatment.
            if (setValues == null) {
                // Actualizar el registro sin cambiar el valor de la
                // clave es como hacer un touch.
                keyChanged = true;
                if (locH != null) {
                    s.pushUndo(locH);
                    locH = null;
                }
            } else {
                newRec = new Record(currRec);
                Map.Entry e;
                Iterator i = setValues.entrySet().iterator();
                while (i.hasNext()) {
                    e = (Map.Entry)i.next();
                    newRec.assignValue(tDef.columnIndexOf((String)e.getKey()), e.getValue());
                }

                // Obtenemos el nuevo KeyRecord, para ver si se
                // cambio el valor de la clave primaria.
                newKey = new KeyRecord(tDef.getPrimaryIndex().getColumns(),newRec);
                // With the key unchanged there is no cascade; only this row is written.
                if (rKey.compareWith(newKey) != 0) {
                    keyChanged = true;
                }

                if (exclusive) {
                    if (rowCount == 0) {
                        s.checkReferencedWith(newRec,currRec);
                    }
                    int rNum = rKey.getRecNo();
                    // With record number 0 the row is located by its content rather than by
                    // number.
                    if (rNum != 0) {
                        table.updateRow(rNum,currRec,newRec);
                    } else {
                        table.update(currRec,newRec);
                    }
                } else {
                    if (rowCount == 0) {
                        if (inTempScope) {
                            s.checkReferencedWith(newRec,currRec);
                        } else {
                            refsOut  = s.lockReferencedWith(currRec, newRec);
                            refsIn   = s.lockReferencedWith(newRec, currRec);
                        }
                    }
                    // A key built from the WHERE values carries no record number; the row is then
                    // located by its key, as table.update does in exclusive mode.
                    int rNum = rKey.getRecNo();
                    if (rNum == 0) {
                        rNum = table.findRowId(rKey);
                    }
                    s.updateRow(table,rNum,currRec,newRec);
                    if (locH != null) {
                        s.pushUndo(locH);
                        locH = null;
                    }
                    if (refsOut != null) {
                        s.pushUndoAll(refsOut);
                        refsOut = null;
                    }
                    // refsIn is released right after the write, while refsOut stays on undo.
                    if (refsIn != null) {
                        LockGroup.releaseAll(refsIn);
                        refsIn = null;
                    }
                }
            }
            rowCount++;

            // Algo cambio y eso significa que tenemos que buscar
            // referencias a la tabla que se actualizo para actualizar
            // sus registros referenciados.
            if (keyChanged) {
                cascadeToChildren(s,tDef,rKey,newKey);
            }
        } finally {
            if (locH != null) {
                locH.release();
                locH = null;
            }
            if (refsOut != null) {
                LockGroup.releaseAll(refsOut);
                refsOut = null;
            }
            if (refsIn != null) {
                LockGroup.releaseAll(refsIn);
                refsIn = null;
            }
        }
    }

    /**
     * Se buscan las referencias para actualizar posteriormente.
     */
    private void cascadeToChildren(DatabaseSession s,
                                   TableDef parentTable,
                                   KeyRecord oldValue, 
                                   KeyRecord newValue) throws java.io.IOException {

        String parentName = parentTable.getName();
        Iterator i1 = parentTable.getReferencingTables().iterator();
        while (i1.hasNext()) {
            String tableRef = (String)i1.next();
            TableWriter childTable = s.openTable(tableRef);
            TableDef childDef = childTable.getSchema();
            int fCount = childDef.foreignKeyCount();
                for (int j = 0; j < fCount; j++) {
                    ForeignKeyDef kDef = childDef.getForeignKey(j);
                    // Matches foreign keys by the parent's table name. A child with several such
                    // keys is walked once per key.
                    if (kDef.getRefQualified().equals(parentName)) {
                        KeyDefinition kDef2 = kDef.getColumns();
                        DirectedCursor iCursor = childTable.newIndexCursor(kDef2.getKeyId());
                        // Walks the foreign key index from the old key while entries still equal
                        // it.
                        iCursor.seekNeighbor(new KeyRecord(kDef2, oldValue), true);
                        while (iCursor.isPositioned()) {
                            KeyRecord currKey  = iCursor.getCurrent();
                            if (!currKey.sameKey(oldValue)) {
                                break;
                            }
                            Record currRec = childTable.getRowByKey(currKey);
                            if (currRec != null) {
                                HashMap hm2 = null;
                                // Built with the index entry's record number, so the recursive
                                // call can address the child row directly.
                                KeyRecord rKey2 = new KeyRecord(childDef.getPrimaryIndex().getColumns(),
                                            currKey.getRecNo(), currRec);
                                if (setValues != null) {
                                    hm2 = new HashMap();
                                    Object value;

                                    // Rellena el mapa con las columnas y los
                                    // valores que se deben actualizar.
                                    for (int i2 = 0; i2 < newValue.size(); i2++) {
                                        value = newValue.getValue(i2);
                                        if (!oldValue.getValue(i2).equals(value)) {
                                            String nCol = childDef.getColumn(currKey.columnType(i2)).getName();
                                            hm2.put(nCol,value);
                                        }
                                    }
                                }
                                // The child's update can itself cascade to that child's
                                // referencing tables.
                                updateRow(s,childDef.getName(),rKey2,hm2);
                            }
                            iCursor.moveNext();
                        }
                    }
                }
        }
    }
}
