/*
 * Holds the in-memory state of one database directory and builds it on the first access. open
 * refuses exclusive use, returns early when accesses already exist, and otherwise either does a
 * full load or, on the recovery path, keeps existing objects and checkpoints the page file. A full
 * load opens the page file, registers the system tables, reads catalog rows into table definitions
 * and creates a Table per definition, all sharing one page file, page cache, position map and lock
 * group. Definitions matching an earlier catalog are replaced by it, and takeTableDefs hands the
 * map to Server.connect for reuse.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.XArray;

// Representa todos los datos de una base de datos cargada.

public class Database {


    ////// Variables

    // Nombre de la base de datos. 
    final String name;
    // Directorio de la base de datos en el sistema de archivos.
    final String dirPath;
    ProcedureClassLoader procedureLoader;  
    // Caché de páginas.
    final NodeQueue pageCache = new NodeQueue(128); 
    
    // Archivo de páginas.
    PageFile pageFile; 
    // Objetos Table de las tablas de la base de datos (nombre->table).
    HashMap tableHandles; 
    /**
     * Cleared to null at the start of each full load in open.
     */
    HashMap oldTableHandles; 
    
    // Definiciones de tablas por nombre; pueden provenir de una carga anterior.
    TreeMap tableDefs; 
    /**
     * Set by compareSchema and forced true by takeTableDefs; while true, loadCatalog skips finish
     * and linkReferences on the definitions.
     */
    boolean schemaUnchanged; //indica que tableDefs proviene de una carga anterior.

    // Posiciones de las tablas y de sus árboles.
    KeyStateMap tableOrder = new KeyStateMap(SystemTable.ROOT);
    
    // Vistas leídas de SYS.VIEWS.
    HashMap indexDefs;

    /**
     * Rebuilt in open whenever recovery is not taking place or none exists yet; otherwise the
     * existing instance is kept.
     */
    AccessControl transactions; 

    /**
     * Passed to every Table created by registerTable and loadCatalog.
     */
    final LockGroup log = new LockGroup();
    // Registro de escritura anticipada; nulo si no se usa.
    WriteAheadLog walWriter;

    // Cantidad de accesos a esta base de datos.
    int accessCount; 
    int pendingCount;

    // Indica que la apertura de la base de datos terminó.
    boolean ready; 
    /**
     * When true, open throws DbException even for a database that already has accesses.
     */
    boolean exclusive; //si la base de datos está siendo utilizada exclusivamente.
    final Object lock = new Object(); 



    ////// Constructor

    public Database(String name)throws IOException { 
        this.name = name;
        // Resolved once here; the page, map and log files and the marker checks in open all use
        // this directory.
        this.dirPath = DbPaths.resolveDatabaseDir(this.name);
    }




    /**
     * Must run before createSystemTables, since every Table is built on pageFile. When both the
     * write-ahead log file and the page map exist, the map is deleted before the page file is
     * constructed, and a failed delete aborts the open with IOException.
     */
    private void openStorage()throws IOException {
        File f = new File(dirPath, "PAGES.dat");
        File m = new File(dirPath, "PAGES.map");
        if ((new File(dirPath, "WAL.dat")).exists() && // si existe un log
            m.exists()) // y el mapa de páginas
        {
            if (!m.delete())
                throw new IOException("No se puede borrar '" +m+ "' para preparar la recuperación.");
        }
        this.pageFile = new PageFile(f, 0, m); 
    }



    /**
     * Registers eleven fixed system definitions so loadCatalog can find their Tables by name;
     * requires pageFile to be open.
     */
    private void createSystemTables()throws IOException {
        registerTable( SystemTable.TABLES );
        registerTable( SystemTable.COLUMNS );
        registerTable( SystemTable.INDEXES );
        registerTable( SystemTable.VIEWS );
        registerTable( SystemTable.TREES );
        registerTable( SystemTable.FOREIGNKEYS );
        registerTable( SystemTable.COLSTREES );
        registerTable( SystemTable.TREESXTAB );
        registerTable( SystemTable.PRIVILEGES );
        registerTable( SystemTable.USER );
        registerTable( SystemTable.DBALOG );
    }



    /**
     * Stores the Table under the definition's name, replacing any handle already stored under that
     * name.
     */
    private void registerTable(TableDef td)throws IOException { 
        Table t = new Table(this.pageFile, pageCache, td, this.tableOrder, 
                            this.log, false);
        tableHandles.put(td.getName(), t);
    }



    /**
     * Requires fresh tableHandles, tableDefs and indexDefs and the registered system tables. The
     * passes run in a fixed order because each looks up what earlier ones built: SYS.TABLES
     * creates the definitions, SYS.COLUMNS adds columns, SYS.TREES adds keys, SYS.COLSTREES needs
     * both keys and columns, SYS.INDEXES and SYS.FOREIGNKEYS attach to keys, and SYS.VIEWS parses
     * conditions against the definitions.
     */
    private void loadCatalog(TreeMap oldTableDefs)throws IOException { // Lee el catálogo del sistema.
        // Leer SYS.TABLES
        TableWriter w = ((Table)tableHandles.get("SYS.TABLES")).openWriter();
        TableDef td = w.getSchema();
        BatchCounter bc = w.newScanner();
        int ncCreator = td.columnIndexOf("CREATOR");
        int ncName = td.columnIndexOf("NAME");
        int ncRemarks = td.columnIndexOf("REMARKS");
        int ncPosition = td.columnIndexOf("POSITION");
        // Each pass scans the same way: fetchCount before the loop, then getRow(getCount()) and
        // advance for each row while hasCount is true.
        bc.fetchCount();
        while (bc.hasCount()) {
            Record r = w.getRow(bc.getCount());
            String creator = (String)r.getValue(ncCreator);
            String name = (String)r.getValue(ncName);
            String remarks = (String)r.getValue(ncRemarks);
            TableDef ts = new TableDef(creator, name, remarks);
            tableDefs.put(ts.getName(), ts);

            int pos = ((Integer)r.getValue(ncPosition)).intValue();
            // Records the table's stored position in the shared position map that every Table and
            // AccessControl receive.
            tableOrder.setCount(ts, pos);

            bc.advance();
        }
        w.close();

        // Leer SYS.COLUMNS
        w = ((Table)tableHandles.get("SYS.COLUMNS")).openWriter();
        td = w.getSchema();
        bc = w.newScanner();
        int ncCreatorColumns = td.columnIndexOf("CREATOR");
        int ncTbname = td.columnIndexOf("TBNAME");
        int ncNameColumns = td.columnIndexOf("NAME");
        int ncColSeq = td.columnIndexOf("COLSEQ");
        int ncRemarksColumns = td.columnIndexOf("REMARKS");
        int ncColType = td.columnIndexOf("COLTYPE");
        int ncLength = td.columnIndexOf("LENGTH");
        int ncNulls = td.columnIndexOf("NULLS");
        int ncDefValue = td.columnIndexOf("DEFVALUE");
        bc.fetchCount();
        while (bc.hasCount()) {
            Record r = w.getRow(bc.getCount());
            String creator = (String)r.getValue(ncCreatorColumns);
            String tbname = (String)r.getValue(ncTbname);
            String column = (String)r.getValue(ncNameColumns);
            short columnSeq = ((Short)r.getValue(ncColSeq)).shortValue();
            String remarks = (String)r.getValue(ncRemarksColumns);
            short type = ((Short)r.getValue(ncColType)).shortValue();
            int length = ((Integer)r.getValue(ncLength)).intValue();
            boolean isNullable = ((Boolean)r.getValue(ncNulls)).booleanValue();
            String defValue = (String)r.getValue(ncDefValue);
            // The lookup key joins creator and table name with a dot; a row whose table was not
            // read from SYS.TABLES gets null here, and the call on it throws NullPointerException.
            TableDef t = (TableDef)tableDefs.get(creator+"."+tbname);
            t.addColumn(column, columnSeq, remarks, type, length, isNullable, 
                        defValue);
            bc.advance();
        }
        w.close();

        // Leer SYS.TREES
        w = ((Table)tableHandles.get("SYS.TREES")).openWriter();
        td = w.getSchema();
        bc = w.newScanner();
        int ntCreator = td.columnIndexOf("CREATOR");
        int ntTbname = td.columnIndexOf("TBNAME");
        int ntTreeSeq = td.columnIndexOf("TREESEQ");
        int ntIsUnique = td.columnIndexOf("ISUNIQUE");
        int ntColCount = td.columnIndexOf("COLCOUNT");
        int ntPosition = td.columnIndexOf("POSITION");
        bc.fetchCount();
        while (bc.hasCount()) {
            Record r = w.getRow(bc.getCount());
            String ntSchema = (String)r.getValue(ntCreator);
            String ntName = (String)r.getValue(ntTbname);
            short ntTreeSeqval = ((Short)r.getValue(ntTreeSeq)).shortValue();
            int ntPositionval = ((Integer)r.getValue(ntPosition)).intValue();
            TableDef t = (TableDef)tableDefs.get(ntSchema+"."+ntName);
            t.addKey( new KeyDefinition(ntTreeSeqval,
                      ((Boolean)r.getValue(ntIsUnique)).booleanValue(), 
                      ((Short)r.getValue(ntColCount)).shortValue()
            ));
            // Stores the position of tree TREESEQ of this table next to the table positions set
            // from SYS.TABLES.
            tableOrder.setAt(t, ntTreeSeqval, ntPositionval);
            bc.advance();
        }
        w.close();

        // Leer SYS.COLSTREES
        w = ((Table)tableHandles.get("SYS.COLSTREES")).openWriter();
        td = w.getSchema();
        bc = w.newScanner();
        int ncCreatorCt = td.columnIndexOf("CREATOR");
        int ncTbnameCt = td.columnIndexOf("TBNAME");
        int ncTreeSeqCt = td.columnIndexOf("TREESEQ");
        int ncColnameCt = td.columnIndexOf("COLNAME");
        int ncColSeqCt = td.columnIndexOf("COLSEQ");
        int ncColAscCt = td.columnIndexOf("COLASC");
        bc.fetchCount();
        while (bc.hasCount()) {
            Record r = w.getRow(bc.getCount());
            String schemaCt = (String)r.getValue(ncCreatorCt);
            String nameCt = (String)r.getValue(ncTbnameCt);
            Short treeSeqCt = (Short)r.getValue(ncTreeSeqCt);
            String colname = (String)r.getValue(ncColnameCt);
            Boolean ascCt = (Boolean)r.getValue(ncColAscCt);
            Short colSeqCt = (Short)r.getValue(ncColSeqCt);
            TableDef t = (TableDef)tableDefs.get(schemaCt+"."+nameCt);
            // getKey relies on the key added for this TREESEQ by the SYS.TREES pass, and getColumn
            // on the columns from SYS.COLUMNS; the column then goes into slot COLSEQ of that key.
            KeyDefinition k = t.getKey(treeSeqCt.shortValue());
            Column colDef = t.getColumn(colname);
            IndexColumn cc = new IndexColumn(colDef, ascCt);
            k.setColumn(colSeqCt.shortValue(), cc);
            bc.advance();
        }
        w.close();
        
        // Leer SYS.INDEXES
        w = ((Table)tableHandles.get("SYS.INDEXES")).openWriter();
        td = w.getSchema();
        bc = w.newScanner();
        int niCreator = td.columnIndexOf("CREATOR");
        int niTbname = td.columnIndexOf("TBNAME");
        int niName = td.columnIndexOf("NAME");
        int niIsUnique = td.columnIndexOf("ISUNIQUE");
        int niColcount = td.columnIndexOf("COLCOUNT");
        int niTreeSeq = td.columnIndexOf("TREESEQ");
        bc.fetchCount();
        while (bc.hasCount()) {
            Record r = w.getRow(bc.getCount());
            String creator = (String)r.getValue(niCreator);
            String tbname = (String)r.getValue(niTbname);
            Short ikTreeSeq = (Short)r.getValue(niTreeSeq);
            String icName = (String)r.getValue(niName);
            Short colCount = (Short)r.getValue(niColcount);
            Boolean isUnique = (Boolean)r.getValue(niIsUnique);
            TableDef t = (TableDef)tableDefs.get(creator+"."+tbname);
            // Indexes, and foreign keys below, attach to the key with the same TREESEQ built by
            // the SYS.TREES pass.
            t.addIndex(t.getKey(ikTreeSeq.shortValue()), icName, colCount.shortValue(), isUnique.booleanValue());
            bc.advance();
        }         
        w.close();

        // Leer SYS.FOREIGNKEYS
        w = ((Table)tableHandles.get("SYS.FOREIGNKEYS")).openWriter();
        td = w.getSchema();
        bc = w.newScanner();
        int fkCreator = td.columnIndexOf("CREATOR");
        int fkTbname = td.columnIndexOf("TBNAME");
        int fkName = td.columnIndexOf("NAME");
        int fkReftbcreator = td.columnIndexOf("REFCREATOR");
        int fkReftbname = td.columnIndexOf("REFTBNAME");
        int fkOnDelete = td.columnIndexOf("ONDELETE");
        int fkColCount = td.columnIndexOf("COLCOUNT");
        int fkTreeSeq = td.columnIndexOf("TREESEQ");
        bc.fetchCount();
        while (bc.hasCount()) {
            Record r = w.getRow(bc.getCount());
            String schemaFk = (String)r.getValue(fkCreator);
            String tbnameFk = (String)r.getValue(fkTbname);
            String fkNameval = (String)r.getValue(fkName);
            String refCreator = (String)r.getValue(fkReftbcreator);
            String reftbnameFk = (String)r.getValue(fkReftbname);
            Character onDelete = (Character)r.getValue(fkOnDelete);
            Short colcount = (Short)r.getValue(fkColCount);
            Short treeSeq = (Short)r.getValue(fkTreeSeq);
            TableDef t = (TableDef)tableDefs.get(schemaFk+"."+tbnameFk);
            // The referenced table is passed as creator and name strings; linkReferences receives
            // the complete map only after all passes, so a table read later is still available to
            // it.
            t.addForeignKey( t.getKey(treeSeq.shortValue()), fkNameval, colcount.shortValue(), 
                             refCreator, reftbnameFk, onDelete.charValue()
            );
            bc.advance();
        }
        w.close();
        
        // Leer SYS.VIEWS
        QueryParser p = new QueryParser();
        w = ((Table)tableHandles.get("SYS.VIEWS")).openWriter();
        td = w.getSchema();
        bc = w.newScanner();
        int nvLogin = td.columnIndexOf("LOGIN");
        int nvName = td.columnIndexOf("NAME");
        int nvCreator = td.columnIndexOf("CREATOR");
        int nvTbname = td.columnIndexOf("TBNAME");
        int nvColumns = td.columnIndexOf("COLUMNS");
        int nvCondition = td.columnIndexOf("CONDITION");
        bc.fetchCount();
        while (bc.hasCount()) {
            Record r = w.getRow(bc.getCount());
            String login = (String)r.getValue(nvLogin);
            String ixName = (String)r.getValue(nvName);
            String ixCreator = (String)r.getValue(nvCreator);
            String tbnameVw = (String)r.getValue(nvTbname);
            String columns = (String)r.getValue(nvColumns);
            String condition = (String)r.getValue(nvCondition);
            SelectItem xc = null;
            // A view with a null condition is stored with a null SelectItem.
            if (condition != null) {
                // Procesar expresión
                TableDef t = (TableDef)tableDefs.get(ixCreator+"."+tbnameVw);
                // One parser serves every view condition, and the parsed expression is bound to
                // the base table's definition.
                XArray expr = p.parseExpression(condition);
                xc = new SelectItem(t, expr);
            }
            IndexDef xd = new IndexDef(login, ixName, ixCreator, tbnameVw, columns,
                                       xc);
            // Keyed by alias name, so a later row with the same alias replaces the earlier view.
            indexDefs.put(xd.getAliasName(), xd);
            bc.advance();
        }
        w.close();

        // Runs after all seven passes so complete definitions are compared, and before the Tables
        // are built because it may swap tableDefs for the old map.
        compareSchema(oldTableDefs);

        // Crear los objetos Table de cada definición
        Iterator i = tableDefs.values().iterator();
        while (i.hasNext()) {

            TableDef td2 = (TableDef)i.next();

            // Completar la definición si no se reutilizó
            if (!this.schemaUnchanged) { 
                // Skipped when the old definitions were reused, so they are used exactly as the
                // caller's catalog held them.
                td2.finish();
                td2.linkReferences(tableDefs);
            }

            // A definition whose name equals a registered system table replaces that handle.
            Table t = new Table(this.pageFile, pageCache, td2, this.tableOrder,
                                this.log, false);
            tableHandles.put(td2.getName(), t);
        }
    }



    /* Si las definiciones anteriores coinciden con las leídas, se reutilizan
     * las anteriores.
     */
    private void compareSchema(TreeMap oldTableDefs) {
        // Size decides first: an old map with 3 definitions against 4 just read marks the schema
        // changed without comparing any entry.
        if (oldTableDefs == null || oldTableDefs.size() != tableDefs.size())
            this.schemaUnchanged = false;
        else {
            Iterator i = tableDefs.values().iterator();
            while (i.hasNext()) {
                TableDef td1 = (TableDef)i.next();
                TableDef td2 = (TableDef)oldTableDefs.get(td1.getName());
                // A single mismatch marks the schema changed and keeps the freshly read map.
                if (!td1.isSameSchema(td2)) {
                    this.schemaUnchanged = false;
                    return;
                }
            }
            this.schemaUnchanged = true;
            // takeTableDefs then returns the same object Server.connect passed in, so
            // Server.connect leaves its catalog entry as it was.
            this.tableDefs = oldTableDefs; //reemplaza con las definiciones anteriores
        }
    }



    /**
     * Synchronized; after handing out the map it marks the schema unchanged. Server.connect
     * compares the result by identity with the catalog it supplied and stores it only when it
     * differs.
     */
    public synchronized TreeMap takeTableDefs() {  
        this.schemaUnchanged = true;
        return this.tableDefs;
    }



    /**
     * When DbPaths.hasMarker reports a marker for the directory, no log is used; otherwise a log
     * is created and recover is called with the opening session only when none exists yet.
     */
    private void openLog(DatabaseSession cnn)throws IOException {
        if (DbPaths.hasMarker(this.dirPath)) {
            // No usar log.
            this.walWriter = null;
        } else {
            if (this.walWriter == null) {
                this.walWriter = new WriteAheadLog(dirPath); 
                this.walWriter.recover(cnn);
            }
        }
    }



    // Asegura que la conexión pueda aperturar esta base de datos.

    final void open(DatabaseSession cnn, TreeMap oldTableDefs)throws IOException { 
        boolean recover;

        // Checked before the access count, so an exclusive database refuses every new open.
        if (this.exclusive)
            throw new DbException(
                "No es posible conectar a la base de datos '" +this.name+ 
                "' porque hay un acceso exclusivo.");

        // Later accesses reuse the loaded state; this method does not change accessCount itself.
        if (accessCount > 0) // hay al menos un acceso
        {
            System.out.println("Nuevo acceso a '" +name+ "'");
            return;
        }

        ready = false;

        // A true result permits reuse of the in-memory tables, but only when tableHandles and
        // tableDefs both still exist; otherwise everything is rebuilt.
        recover = DbPaths.removeMarker(dirPath);    
        if (!recover || tableHandles == null || tableDefs == null) {
            // Carga completa
            oldTableHandles = null;
            // Inicializar variables
            tableHandles = new HashMap();
            tableDefs = new TreeMap();
            indexDefs = new HashMap();
            walWriter = null;

            // A true result clears recover, which from here on only decides whether a new
            // AccessControl is built.
            if (DatabaseVersion.openDatabase(dirPath))
                recover = false;

            openStorage();
            createSystemTables();
            loadCatalog(oldTableDefs);
        } else {
            // Recovery path: existing handles and definitions are kept and only the page file is
            // checkpointed.
            pageFile.checkpoint();
        }

        // Inicia el log
        openLog(cnn);

        // For example, a recovery with an existing AccessControl keeps it, while a full load with
        // recover cleared, or a first open where transactions is null, builds a new one.
        if (!recover || transactions == null)
            // Crear nuevo
            transactions = new AccessControl(pageFile, pageCache, tableOrder);

        // The cache note appears whenever schemaUnchanged is true, including on the recovery path,
        // where it keeps its earlier value.
        System.out.println("Acceso a '" + dirPath + "'" + 
            (schemaUnchanged ? ", en caché" : ""));

        ready = true;
    }



    public String getName() {
        return this.name;
    }



    /**
     * Synchronized read used by Server.releaseDatabase, which drops the database only when this is
     * zero and no connect for its name is pending.
     */
    public synchronized int getAccessCount() {
        return this.accessCount;
    }



    /**
     * Server.connect calls takeTableDefs right after this to publish the definitions under the
     * name prefix.
     */
    public DatabaseSession newConnection(TreeMap oldTableDefs, String sid, 
                                         RowHandler rh, LockWaitCancelCheck ckc, 
                                         String password)
        throws IOException {
        
        return
            new DatabaseSession(this, oldTableDefs, sid, rh, ckc, password);
    }
}
