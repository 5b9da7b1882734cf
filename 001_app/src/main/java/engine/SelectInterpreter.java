/*
 * Turns a parsed SELECT statement into a cursor over tables or over a procedure that returns rows.
 * The public factory builds an instance whose constructor first parses the token stream into maps
 * keyed by alias. The stream holds an optional lock token, the columns, FROM, then WHERE, INDEX
 * and ORDER BY. The constructor then picks an index of the main source, and createOperation hands
 * that shared state to one of several cursor classes. Index choice must follow parsing because it
 * reads the ORDER BY columns, the fixed WHERE equalities and the main table definition. A
 * procedure named first in FROM skips most of this: it is run directly and its result becomes the
 * cursor.
 */
package engine;

import app.ui.*;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRowType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;

/**
 * SELECT Interpreter.  If it the input statemente is suitable for some
 * optimization, this method chooses the optimized route; otherwise use the 
 * brute force algorithm.
 */
public final class SelectInterpreter
{
    /**
     * True when the cursor must scan rather than look up one key. parse sets it when there is no
     * WHERE, and chooseIndex sets it again on every path it takes.
     */
    private boolean fullScan;
    /**
     * Alias of the first table in FROM. Unqualified column names, the ORDER BY prefix and index
     * choice all refer to this source.
     */
    private String mainAlias;
    private HashMap tables;// Alias -> TableWriter
    private HashMap indexes;// Alias -> IndexDef
    private HashMap tableMeta;// Alias -> TableDef
    /**
     * Aliases in FROM order, passed to the cursors together with the maps keyed by alias.
     */
    private ArrayList aliases;
    private boolean forUpdate;
    private boolean sharedLock;
    private boolean exclusiveLock;
    /**
     * Set when the only select expression is a lone token of code 22. It leads to the counting
     * request only with one source and no WHERE.
     */
    private boolean aggregate;
    /**
     * Whole WHERE expression in postfix form; null means no WHERE was read.
     */
    private SelectItem whereClause;
    private ArrayList columns;
    private SQLResultSetProcedure mainProcedure;// A procedure as the first FROM entry
    private ArrayList mainArguments;// Its argument expressions
    private HashMap joinConditions;// Column -> SqlToken (expression)
    private HashMap fixedValues;// Column -> SqlToken (expression)
    private HashMap equalColumns;// Column -> SqlToken (expression)
    private HashMap greaterColumns;// Column -> SqlToken (expression)
    private HashMap lessColumns;// Column -> SqlToken (expression)
    /**
     * Position of the chosen index in the main table definition, or -1 when none was found or
     * needed.
     */
    private int indexPosition;
    /**
     * ORDER BY column names with the main alias prefix removed; null when there is no ORDER BY.
     */
    private String[] orderColumns;
    /**
     * One direction flag per ORDER BY column. chooseIndex may invert every flag in place.
     */
    private boolean[] ascendingFlags;
    private boolean reversedOrder = true;// Sin ORDER BY, el índice se recorre en su orden.
    /**
     * Weak reference to the DatabaseSession. Each method that needs the session dereferences it,
     * and it is passed on to the cursors.
     */
    private WeakReference reference;
    
    private SelectInterpreter(WeakReference reference,boolean forUpdate,Iterator i)
    {
        super();
        this.reference = reference;
        this.forUpdate = forUpdate;
        fullScan = false;
        sharedLock = false;
        exclusiveLock = false;
        aggregate = false;
        indexPosition = -1;
        equalColumns = new HashMap();
        greaterColumns = new HashMap();
        lessColumns = new HashMap();
        // Order matters: chooseIndex reads tableMeta, orderColumns, whereClause and fixedValues,
        // which parse fills in.
        parse(i);
        chooseIndex();
    }
    
    /**
     * Reads the clauses in stream order: an optional leading lock token, the column list, a token
     * of code 36, the FROM list, then keyword and operand pairs until the iterator runs out. Any
     * unexpected code raises StatementException.
     */
    private void parse(Iterator i)
    {
        int code;
        Object o;
        o = i.next();
        if (o instanceof SqlToken)
        {
            switch (((SqlToken)o).getCode())
            {
                // Code 33 sets both lock flags and code 83 only the shared one. In either case the
                // following element is taken as the column list.
                case 33:
                    sharedLock = true; 
                    exclusiveLock = true;
                    o = i.next();
                    break;
                case 83:
                    sharedLock = true; 
                    o = i.next();
                    break;
            }
            // Any other leading token is refused through rejectToken, which always throws.
            if (o instanceof SqlToken)
            {
                rejectToken((SqlToken)o);
                o = i.next(); // Columns
            }
        }
        // The element after the column list must be a token of code 36, and the FROM list follows
        // it.
        if (((SqlToken)i.next()).getCode() != 36)
            throw new StatementException();
        parseFrom((XArray)i.next());
        // A procedure as the first FROM entry is the whole source: the operands of its WHERE
        // equalities (CODIGO=? AND ...) become, in order, its further arguments.
        if (mainProcedure != null)
        {
            // Only a WHERE right after FROM is read here. The column list and any other clauses
            // are not parsed, so columns stays null on this route.
            if (i.hasNext() && ((SqlToken)i.next()).getCode() == 100)
            {
                Object last = null;
                // The loop update keeps in last the element before the current one. In postfix,
                // for CODIGO ? = the element before = is ?, so the right operand of each equality
                // is added as an argument. Operands of other operators are ignored.
                for (Iterator w = ((XArray)i.next()).iterator(); w.hasNext(); last = o)
                {
                    o = w.next();
                    if (((SqlToken)o).getCode() == 74 && o.toString().equals("="))
                        mainArguments.add(new SelectItem(null, tableMeta, new XArray(Collections.singletonList(last))));
                }
            }
            return;
        }
        // Columns are parsed after FROM because they resolve names against tableMeta and
        // mainAlias.
        parseColumns((XArray)o);
        while (i.hasNext())
        {
            code = ((SqlToken)i.next()).getCode();
            switch (code)
            {
                case 39:// GROUP BY
                    throw new StatementException("no es posible usar la cláusula GROUP BY");
                case 40:// HAVING
                    throw new StatementException("no es posible usar la cláusula HAVING");
                // INDEX is checked against orderColumns, so it relies on ORDER BY having been read
                // first.
                case 44:// INDEX
                    parseIndex((XArray)i.next());
                    break;
                case 66:// ORDER BY
                    // ORDER BY must be followed by a token of code 13 before its column list.
                    if (((SqlToken)i.next()).getCode() != 13)
                        throw new StatementException();// BY
                    parseOrderBy((XArray)i.next());
                    break;
                case 100:// WHERE
                    parseWhere((XArray)i.next());// Get Conditions
                    break;
                default:
                    throw new StatementException();
            }
        }
        // En este punto si whereClause == null es un SELECT FULL
        if (whereClause == null)
            fullScan = true;
    }
    
    /**
     * Registers each FROM entry under its alias in tables and tableMeta, and appends the alias to
     * aliases. An entry whose second element is not a list is a table, [name] or [name, alias].
     * Otherwise it is a procedure call, [name, args] or [name, args, alias]. A repeated alias
     * throws.
     */
    private void parseFrom(XArray array)
    {
        String name;// Nombre con el que se referencia a una tabla
        String tableName;
        Object table;// TableWriter o ProcedureCaller
        SQLResultSetProcedure proc;
        SQLRowType rowType;
        XArray returnTypeSpec;
        Object returnTypeName;
        TableDef def;
        int columnCount;
        int index;
        String columnName;// Nombre de cada una de las columnas
        int columnType;// Tipo de cada una de las columnas
        int argCount;
        ArrayList arguments;
        DatabaseSession database;
        
        database = (DatabaseSession)reference.get();
        aliases = new ArrayList();
        tables = new HashMap();
        tableMeta = new HashMap();
        for (Iterator i = array.iterator(); i.hasNext();)
        {
            array = (XArray)i.next();
            if (array.size() == 1 || !(array.get(1) instanceof XArray))
            {
                tableName = array.get(0).toString();
                name = null;
                switch (array.size())
                {
                    case 1:
                        name = tableName;
                        break;
                    case 2:
                        name = array.get(1).toString();
                        break;
                    default:
                        throw new StatementException();
                }
                // The first table alias becomes mainAlias. A procedure entry never sets it.
                if (mainAlias == null)
                    mainAlias = name;
                table = database.openTable(tableName);
                // put returns the previous value, so a non-null result means the alias was already
                // used; by then the table has already been opened.
                if (tables.put(name, table) != null)
                    throw new StatementException(
                        "La referencia '" + name + 
                        "' está repetida en la cláusula FROM."
                    );
                aliases.add(name);
                def = database.findDefinition(tableName);
                tableMeta.put(name,def);
                registerFilter(database,tableName,name);
            }
            else
            {
                tableName = array.get(0).toString();
                name = null;
                switch (array.size())
                {
                    case 2:
                        name = tableName;
                        break;
                    case 3:
                        name = array.get(2).toString();
                        break;
                    default:
                        throw new StatementException();
                }
                proc = 
                    (SQLResultSetProcedure)database.getProcedure(tableName);
                rowType = proc.getReturnRowType();
                // When the procedure has no row type yet, a first argument that is itself a
                // one-token list holding a String value names the row type to set on the
                // procedure.
                if (rowType == null && ((XArray)array.get(1)).get(0) instanceof XArray)
                {
                    returnTypeSpec = (XArray)((XArray)array.get(1)).get(0);
                    if (returnTypeSpec.size() == 1)
                    {
                        returnTypeName = ((SqlToken)returnTypeSpec.get(0)).get();
                        if (returnTypeName instanceof String)
                        {
                            proc.setReturnRowType((String)returnTypeName);
                            rowType = proc.getReturnRowType();
                        }
                    }
                }
                // Without a row type the source would have no columns, so the statement is
                // refused.
                if (rowType == null)
                    throw new StatementException(
                        "No se ha definido el tipo de retorno en el procedimiento '"
                        +tableName+"'."
                    );
                def = new TableDef();
                // Row-type columns are numbered from 1. Each becomes a column of a fresh TableDef
                // with the default scale for its type.
                for (columnCount = rowType.getColumnCount(), index = 1; index<=columnCount; index++)
                {
                    columnName = rowType.getName(index);
                    columnType = rowType.getType(index);
                    def.addColumn(
                        columnName, columnType,
                        ColumnType.defaultScaleFor(columnType), true
                    );
                }
                array = (XArray)array.get(1);
                argCount = array.size();
                arguments = new ArrayList(argCount);
                // Each argument list becomes a SelectItem resolved against mainAlias and the
                // sources registered so far.
                for (index = 0; index<argCount; index++)
                    arguments.add(
                        new SelectItem(
                            mainAlias, tableMeta, (XArray)array.get(index)
                        )
                    );
                // Only a procedure in first position becomes mainProcedure, which makes
                // createOperation run it directly.
                if (aliases.isEmpty())
                {
                    mainProcedure = proc;
                    mainArguments = arguments;
                }
                // Every procedure entry is also wrapped in a ProcedureCaller, which
                // bindProcedureInputs may later extend with input columns.
                table = new ProcedureCaller(def, proc, arguments);
                if (tables.put(name, table) != null)
                    throw new StatementException(
                        "La referencia '" + name + 
                        "' está repetida en la cláusula FROM."
                    );
                aliases.add(name);
                tableMeta.put(name,def);
            }
        }
    }
    
    /**
     * Asks the session for an IndexDef by table name and, if one exists, records it under the
     * alias. The map is created lazily, so it stays null when no entry has one.
     */
    private void registerFilter(DatabaseSession database,String name,String alias)
    {
        IndexDef index;
        
        index = database.findAlias(name);
        if (index != null)
        {
            if (indexes == null)
                indexes = new HashMap();
            indexes.put(alias,index);
        }
    }
    
    private IndexDef getFilter(String table)
    {
        // Null both when the map was never created and when the alias has no entry.
        return (indexes == null)?null:(IndexDef)indexes.get(table);
    }
    
    private void rejectToken(SqlToken t)
    {
        if (t.getCode() == 30)
            throw new StatementException("no es posible usar la cláusula DISTINCT");
        throw new StatementException();
    }
    
    /**
     * Builds one SelectItem per select expression. It also checks or records SELECT access for
     * each column token (code 59) those expressions contain.
     */
    private void parseColumns(XArray array)
    {
        DatabaseSession database;
        boolean star;
        Object first;
        SqlToken token;
        String user;
        String name;// Nombre de la columna.
        int dot;
        String table;// Nombre de la tabla o alias del indice.
        TableDef def;
        IndexDef index;
        
        database = (DatabaseSession)reference.get();
        star = false;
        // A single expression is either the * token, expanded below, or a one-token expression of
        // code 22 that marks an aggregate. Any other lone token is refused.
        if (array.size() == 1)
        {
            first = array.get(0);// Expression
            if (first instanceof SqlToken)
            {
                if (!((SqlToken)first).toString().equals("*"))
                    throw new DbException("No he podido analizar las columnas de la selección");
                star = true;// *
            }
            else if (((XArray)first).size() == 1 && ((XArray)first).get(0) instanceof SqlToken && ((SqlToken)((XArray)first).get(0)).getCode() == 22 /*(count) */)
                aggregate = true;
        }
        if (star)
        {
            // Star is refused when more than one source is registered, since expansion uses only
            // the main alias.
            if (tableMeta.size() > 1)
                throw new DbException(
                    "No se permite utilizar el asterisco en consultas multitabla"
                );
            array = expandStar();
        }
        user = database.getUserName();
        columns = new ArrayList();
        // Column tokens are split at the last dot: A.B.CODIGO gives source A.B and column CODIGO,
        // while an unqualified name uses mainAlias.
        for (Iterator k = array.iterator(); k.hasNext();)
        {
            array = (XArray)k.next();
            columns.add(new SelectItem(mainAlias, tableMeta, array));
            for (Iterator selectIterator = array.iterator(); selectIterator.hasNext();)
            {
                Object o = selectIterator.next();
                if (!(o instanceof SqlToken))
                    continue;// No es una column
                token = (SqlToken)o;
                if (token.getCode() != 59)
                    continue;// No es una column
                name = token.toString();
                dot = name.lastIndexOf('.');
                if (dot == -1)// Selecciona columnas del instance primario.
                {
                    def = (TableDef)tableMeta.get(mainAlias);
                    index = getFilter(mainAlias);
                }
                else
                {
                    table = name.substring(0, dot);
                    def = (TableDef)tableMeta.get(table);
                    index = getFilter(table);
                    name = name.substring(dot+1);
                }
                // A registered IndexDef checks the privilege itself. Otherwise only shared tables
                // are reported to the session, with the letter S, the creator, the definition's
                // alias and the column name.
                if (index != null)
                    index.checkPrivilege(user, "SELECT", name);
                else if (def.isShared())
                    database.addRoutineGrant(user, "S", def.getCreator(), def.getAlias(), name);
            }
        }
    }
    
    /**
     * Builds a column list of one-token expressions (code 59). Names come from the main alias's
     * IndexDef when it lists at least one column, and from the main table definition otherwise. A
     * three-column table with no such IndexDef gives three single-token lists in table order.
     */
    private XArray expandStar()
    {
        XArray result;
        IndexDef index;
        int size;
        XArray array;
        String columnName;
        TableDef def;

        index = getFilter(mainAlias);
        if (index == null || index.getColumnCount() == 0)
        {
            def = (TableDef)tableMeta.get(mainAlias);
            size = def.getColumnCount();
            result = new XArray(size);
            for (int i = 0; i < size; i++)
            {
                columnName = def.getColumn(i).getName();
                array = new XArray();
                array.add(SqlToken.withValue(59, columnName));// Columna
                result.add(array);
            }
        }
        else
        {
            size = index.getColumnCount();
            result = new XArray(size);
            for (int i = 0; i < size; i++)
            {
                columnName = index.getColumnName(i);
                array = new XArray();
                array.add(SqlToken.withValue(59, columnName));// Columna
                result.add(array);
            }
        }
        return result;
    }
    
    /**
     * Keeps the whole condition as whereClause and tries to read it as a chain of equalities
     * joined by connectors of code 4, collecting join and constant conditions. Any shape it does
     * not follow ends the scan. Only the equalities gathered before a clean end or a break are
     * kept in fixedValues.
     */
    private void parseWhere(XArray array)
    {
        Iterator i;
        SqlToken left;// Left operand
        SqlToken right;// Right operand
        SqlToken op;// Operator
        SqlToken l;// Logical connector
        HashMap fixed;
        
        // Runs over the same postfix list before any shape check, so inputs are bound even when
        // the condition is not a plain chain of equalities.
        bindProcedureInputs(array);
        whereClause = new SelectItem(mainAlias, tableMeta, array);
        joinConditions = new HashMap();
        fixed = new HashMap();
        i = array.iterator();
        // Las condiciones vienen en notación postfija: operando, operando, operador
        if (!i.hasNext())
            return;
        left = (SqlToken)i.next();
        if (!i.hasNext())
            return;
        right = (SqlToken)i.next();
        if (!i.hasNext())
            return;
        op = (SqlToken)i.next();
        // If the first condition is not an equality, the method returns and fixedValues stays
        // null.
        if (!addCondition(left, right, op, fixed))
            return;
        while (i.hasNext())
        {
            left = (SqlToken)i.next();
            if (!i.hasNext())
                return;
            right = (SqlToken)i.next();
            if (!i.hasNext())
                return;
            op = (SqlToken)i.next();
            if (!i.hasNext())
                return;
            l = (SqlToken)i.next();
            // A connector other than code 4 stops the scan. Code 65 returns at once, as does a
            // list whose last token is not code 4; otherwise the loop breaks and the equalities
            // found so far are kept.
            if (l.getCode() != 4)
            {
                // Verifica que estemos en el final
                if (l.getCode() == 65)
                    return;
                if (((SqlToken)array.get(array.size()-1)).getCode() != 4)
                    return;
                break;
            }
            // A condition that is not an equality ends the chain but keeps what was already
            // collected.
            if (!addCondition(left, right, op, fixed))
                break;
        }
        // An empty map leaves fixedValues null, which chooseIndex treats as having no constant
        // conditions.
        if (fixed != null && fixed.size() > 0)
            fixedValues = fixed;
    }
    
    /**
     * A column of a procedure source that its row type lacks is an input of the procedure: in an
     * equality with a table column (CODIGO*=C2.CODIGO) that column's value is passed as a further
     * argument, and the procedure's column takes the same value, so the condition holds.
     */
    private void bindProcedureInputs(XArray array)
    {
        // Each operator at position k has its operands at k-2 and k-1, and both sides are tried as
        // the procedure column. For P.X C.CODIGO =, where P is a procedure source lacking column
        // X, X becomes an input that takes C.CODIGO's value and SQL type.
        for (int k = 2; k < array.size(); k++)
        {
            SqlToken op = (SqlToken)array.get(k);
            if (op.getCode() != 74 || !(op.toString().equals("=") || op.toString().equals("*=")))
                continue;
            for (int side = 1; side <= 2; side++)
            {
                String name = array.get(k - side).toString();
                SqlToken other = (SqlToken)array.get(k - 3 + side);
                int dot = name.indexOf('.');
                Object source = (dot < 0) ? null : tables.get(name.substring(0, dot));
                // Skipped unless the name is qualified by a procedure source, the other operand is
                // a column token, and the procedure's definition has no such column.
                if (!(source instanceof ProcedureCaller) || other.getCode() != 59
                ||  ((TableDef)tableMeta.get(name.substring(0, dot))).hasColumn(name.substring(dot + 1)))
                    continue;
                String column = other.toString();
                int otherDot = column.indexOf('.');
                // The SQL type comes from the other column's own definition, found through its
                // prefix or, when unqualified, through mainAlias.
                TableDef def = (TableDef)tableMeta.get((otherDot < 0) ? mainAlias : column.substring(0, otherDot));
                column = column.substring(otherDot + 1);
                ((ProcedureCaller)source).addInput(
                    name.substring(dot + 1),
                    def.getColumnType(def.columnIndexOf(column)).getSqlType(),
                    new SelectItem(mainAlias, tableMeta, new XArray(Collections.singletonList(other)))
                );
            }
        }
    }
    
    /**
     * Only = and *= with code 74 count. A column on the right records a join, keyed by that column
     * with the left operand as value. Otherwise an unqualified left column records a constant. A
     * qualified left column with a constant is accepted but not recorded, and two operands that
     * are not columns return false.
     */
    private boolean addCondition(SqlToken left, SqlToken right, SqlToken op, HashMap fixed)
    {
        String operator;
        String column;

        operator = op.toString();
        if (op.getCode() == 74 && (operator.equals("=")||operator.equals("*=")))
        {
            if (right.getCode() == 59)
                // C1 = C2
                joinConditions.put(right.toString(), left);
            else if (left.getCode() == 59)
            {
                column = left.toString();
                if (column.indexOf('.') == -1)
                    // C1 = c2
                    fixed.put(column, right);
            } else
                return false;
            return true;
        }
        return false;
    }
    
    /**
     * Fills orderColumns and ascendingFlags in parallel. Each entry is a column token with an
     * optional ASC or DESC, and a number gets its own message. With mainAlias T, T.FECHA DESC
     * becomes FECHA with flag false; other qualified names stay as written.
     */
    private void parseOrderBy(XArray array)
    {
        XArray ord;
        SqlToken orderBy;
        String prefix;
        
        prefix = mainAlias+".";
        orderColumns = new String[array.size()];
        ascendingFlags = new boolean[orderColumns.length];
        for (int i = 0; i < orderColumns.length; i++)
        {
            ord = (XArray)array.get(i);
            orderBy = (SqlToken)ord.get(0);
            if (orderBy.getCode() != 59)
            {
                if (orderBy.getCode() == SqlToken.INTEGER_VALUE)
                    throw new StatementException(
                        "No es posible usar números en la cláusula ORDER BY"
                    );
                throw new StatementException();
            }
            orderColumns[i] = orderBy.toString();
            if (orderColumns[i].startsWith(prefix))
                orderColumns[i] = orderColumns[i].substring(prefix.length());
            switch (ord.size())
            {
                case 1:
                    ascendingFlags[i] = true;
                    break;
                case 2:
                    switch (((SqlToken)ord.get(1)).getCode())
                    {
                        case 7:// ASC
                            ascendingFlags[i] = true;
                            break;
                        case 29:// DESC
                            ascendingFlags[i] = false;
                            break;
                        default:
                            throw new StatementException();
                    }
                    break;
                default:
                    throw new StatementException();
            }
        }
    }

    /**
     * Collects INDEX conditions of the form column, operator, value into the equal, greater and
     * less maps. It then checks that they form a contiguous key range over the ORDER BY columns.
     */
    private void parseIndex(XArray index)
    {
        String column;// columna
        String operator;
        SqlToken token;
        SqlToken value;
        Iterator ik;
        String error;
        int exact;
        int greater;
        int smaller;
        int offset;
        int offsetGreater;
        int offsetSmaller;
        
        error = "Hay columnas repetidas en la cláusula INDEX";
        for (Iterator k = index.iterator(); k.hasNext();)
        {
            ik = ((XArray)k.next()).iterator();
            token = (SqlToken)ik.next();
            if (token.getCode() != 59)
                throw new StatementException();
            column = token.toString();// Nombre columna
            token = (SqlToken)ik.next();
            if (token.getCode() != 74)
                throw new StatementException();
            operator = token.toString();
            value = (SqlToken)ik.next();// Valor
            // A column may carry = alone, or > and < together as a range. Any repeat, or any mix
            // with =, throws.
            if (operator.equals("="))
            {
                if (equalColumns.put(column, value) != null 
                ||  greaterColumns.containsKey(column) 
                ||  lessColumns.containsKey(column))
                    throw new StatementException(error);
            }
            else if (operator.equals(">"))
            {
                if (greaterColumns.put(column, value) != null
                ||  equalColumns.containsKey(column))
                    throw new StatementException(error);
            }
            else if (operator.equals("<"))
            {
                if (lessColumns.put(column, value) != null
                ||  equalColumns.containsKey(column))
                    throw new StatementException(error);
            }
            else
                throw new StatementException(
                    "No se puede utilizar el operador " + 
                    operator + " en la cláusula INDEX"
                );
        }
        exact = 0;
        greater = 0;
        smaller = 0;
        // Counting the ORDER BY columns found in each map and comparing the counts with the map
        // sizes shows that each INDEX column also appears in ORDER BY.
        for (int i = 0; i < orderColumns.length; i++)
        {
            if (equalColumns.containsKey(orderColumns[i]))
                exact++;
            if (greaterColumns.containsKey(orderColumns[i]))
                greater++;
            if (lessColumns.containsKey(orderColumns[i]))
                smaller++;
        }
        if (exact != equalColumns.size() 
        ||  greater != greaterColumns.size() 
        ||  smaller != lessColumns.size())
            throw new StatementException(
                "En la cláusula INDEX se ha especificado columnas que no están en la cláusula ORDER BY"
            );
        // La busqueda de los expresiones de igualdad empieza a partir de la
        // primera columna que está en la lista
        error = "La clausula INDEX está mal construida";
        // With equalities, they must fill consecutive ORDER BY positions from the first one found,
        // and the > and < columns must start right after them. For ORDER BY A, B, C with INDEX A =
        // 1, B > 2, B < 9, offset is 0 and exact is 1. Position 1 holds B in both range maps, so
        // the check passes.
        if (exact > 0)
        {
            for (offset = 0; offset < orderColumns.length; offset++)
                if (equalColumns.containsKey(orderColumns[offset]))
                    break;
            // Verifica que las columnas de igualdad sean consecutivas
            for (int i = 0; i < exact; i++)
            {
                if (i+offset >= orderColumns.length)
                    throw new StatementException(error);
                if (!equalColumns.containsKey(orderColumns[i+offset]))
                    throw new StatementException(error);
            }
            // Verifique que en el resto hay expresions de mayor
            for (int i = 0; i < greater; i++)
            {
                if (i+offset+exact >= orderColumns.length)
                    throw new StatementException(error);
                if (!greaterColumns.containsKey(orderColumns[i+offset+exact]))
                    throw new StatementException(error);
            }
            // Verifique que en el resto hay expresions de menor
            for (int i = 0; i < smaller; i++)
            {
                if (i+offset+exact >= orderColumns.length)
                    throw new StatementException(error);
                if (!lessColumns.containsKey(orderColumns[i+offset+exact]))
                    throw new StatementException(error);
            }
        }
        else
        {
            // Busque una columna que tenga test de mayor
            for (offsetGreater = 0; offsetGreater < orderColumns.length; offsetGreater++)
                if (greaterColumns.containsKey(orderColumns[offsetGreater]))
                    break;
            // Verifica que las columnas de mayor sean consecutivas
            for (int i = 0; i < greater; i++)
            {
                if (i+offsetGreater >= orderColumns.length)
                    throw new StatementException(error);
                if (!greaterColumns.containsKey(orderColumns[i+offsetGreater]))
                    throw new StatementException(error);
            }
            // Busque una columna que tenga test de minor
            for (offsetSmaller = 0; offsetSmaller < orderColumns.length; offsetSmaller++)
                if (lessColumns.containsKey(orderColumns[offsetSmaller]))
                    break;
            // Verifica que las columnas de menor sean consecutivas
            for (int i = 0; i < smaller; i++)
            {
                if (i+offsetSmaller >= orderColumns.length)
                    throw new StatementException(error);
                if (!lessColumns.containsKey(orderColumns[i+offsetSmaller]))
                    throw new StatementException(error);
            }
            // Si los offsets son diferentes
            if (greater > 0 && smaller > 0 
            &&  offsetGreater != offsetSmaller)
                throw new StatementException(error);
        }
    }
    
    /**
     * Picks the index that drives the scan on the main source and sets fullScan. ORDER BY needs an
     * index matching the requested directions, or all of them inverted. Otherwise a WHERE with
     * constant equalities looks for an index on exactly those columns, then for one whose leading
     * columns they are.
     */
    private void chooseIndex()
    {
        TableDef def;
        
        def = (TableDef)tableMeta.get(mainAlias);
        if (orderColumns != null)
        {
            reversedOrder = true;
            indexPosition = def.findOrderedIndex(orderColumns, ascendingFlags);
            if (indexPosition == -1)
            {
                // Retries with every direction inverted, and reversedOrder false marks that the
                // index matched only this way; ascendingFlags keeps the inverted values. For ORDER
                // BY A DESC with only an ascending index on A, the second lookup finds it.
                for (int i = 0; i < ascendingFlags.length; i++)
                    ascendingFlags[i] = !ascendingFlags[i];
                reversedOrder = false;
                indexPosition = def.findOrderedIndex(orderColumns, ascendingFlags);
            }
            if (indexPosition == -1)
                throw new StatementException("No puedo ordenar sin índice");
        }
        // Runs only without ORDER BY, so an index chosen for ordering is never replaced; such
        // statements reach the last line with fullScan true.
        if (whereClause != null && orderColumns == null 
        &&  fixedValues != null)
        {
            // An index over exactly the fixed columns allows a single-key lookup.
            indexPosition = def.findIndex(fixedValues.keySet());
            if (indexPosition != -1)
            {
                fullScan = false;
                return;// *** CASE SELECT BY KEY ***
            }
            fullScan = true;
            indexPosition = def.findPrefixIndex(fixedValues.keySet());
            if (indexPosition == -1)
                throw new StatementException(
                    "Las columnas fijas de la cláusula where no se corresponden con las primeras columnas de un índice."
                );
            // Fixed values are copied into equalColumns so they reach the index scan cursor along
            // with any INDEX equalities.
            equalColumns.putAll(fixedValues);
            return;// *** CASE SELECT BY INDEX ***
        }
        // Reached with no ORDER BY, no WHERE or no constant equalities, or after an ordering index
        // was chosen; indexPosition is -1 unless ORDER BY set it.
        fullScan = true;
    }
    
    /**
     * Chooses the cursor in priority order: main procedure, plain count, scan without an index,
     * index scan, then key lookup.
     */
    private BaseCursor createOperation()
    {
        TableWriter writer;
        
        if (mainProcedure != null)
        {
            // Each argument is evaluated once, with an empty map, in the order the arguments were
            // collected.
            XArray values = new XArray(mainArguments.size());
            for (Iterator a = mainArguments.iterator(); a.hasNext();)
                values.add(((SelectItem)a.next()).evaluateMap(new HashMap()));
            try
            {
                mainProcedure.run(values);
            }
            catch (Exception ex)
            {
                // Any exception from the procedure is wrapped in DbException.
                throw new DbException(ex);
            }
            return new ProcedureResultCursor(forUpdate, mainProcedure.getReturnRowType(), mainProcedure);
        }
        // The count shortcut needs the aggregate marker, exactly one FROM source and no WHERE. An
        // aggregate with a WHERE goes through the normal cursors.
        if (aggregate && aliases.size() == 1 && whereClause == null)
        {
            writer = (TableWriter)tables.get(mainAlias);
            return new CountRequest(forUpdate, writer);
        }
        if (fullScan)
        {
            // Here -1 means there was no ORDER BY and no index over the fixed equalities.
            if (indexPosition == -1)
                return new SimpleIndexCursor(
                    reference, forUpdate, sharedLock, exclusiveLock,
                    aliases, tables, joinConditions,
                    columns, whereClause, indexes
                );
            return new IndexScanCursor(
                reference, forUpdate, sharedLock, exclusiveLock,
                aliases, tables, joinConditions, columns, indexPosition,
                reversedOrder, whereClause, equalColumns, greaterColumns,
                lessColumns, indexes
            );
        }
        // Reached only when chooseIndex found an index covering exactly the fixed WHERE columns,
        // the one path that leaves fullScan false.
        return new FixedKeyCursor(
            reference, forUpdate, sharedLock, exclusiveLock,
            aliases, tables, joinConditions, columns,
            indexPosition, whereClause, fixedValues, indexes
        );
    }
    
    public static BaseCursor create(WeakReference parent,boolean forUpdate,Iterator i)
    {
        SelectInterpreter selectInterpreter;
        
        // The constructor parses the statement and chooses an index before the cursor is built;
        // the interpreter itself is not kept.
        selectInterpreter = new SelectInterpreter(parent, forUpdate, i);
        return selectInterpreter.createOperation();
    }
}
