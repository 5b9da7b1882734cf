/*
 * Builds the fixed definitions of the eleven SYS catalog tables once, when the class initializes,
 * along with a map of the pages where each table's header and trees start. Each table goes through
 * define, which turns rows of column data and comma-separated key lists into a finished TableDef.
 * positions then walks the parallel ORDER and PAGES arrays to fill a KeyStateMap. The other
 * constants are aliases that refer to the same objects as the eleven tables, so they compare equal
 * by identity.
 */
package app.ui;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Definiciones fijas de las tablas del catálogo del sistema (SYS.*) y las páginas donde empiezan
 * sus estructuras, que {@link DatabaseCreator} crea siempre en el mismo orden.
 * Algunas constantes son otros nombres de las mismas once tablas.
 */
public final class SystemTable {

    private SystemTable() {
    }

    /**
     * There is only one key list here, so the table gets just the primary-key tree, which matches
     * its two-entry row in PAGES.
     */
    public static final TableDef TABLES = define("TABLES",
        new Object[][] {{"CREATOR", Types.CHAR, 128, false}, {"NAME", Types.CHAR, 128, false},
                        {"REMARKS", Types.LONGVARCHAR, 0, true}, {"POSITION", Types.INTEGER, 0, false}},
        "CREATOR,NAME");

    /**
     * The second key string becomes a non-unique index named "CREATOR,TBNAME,COLSEQ". If it adds a
     * tree, that tree takes the next tree number, 1, after the primary key's tree 0.
     */
    public static final TableDef COLUMNS = define("COLUMNS",
        new Object[][] {{"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false},
                        {"NAME", Types.CHAR, 128, false}, {"COLSEQ", Types.SMALLINT, 0, false},
                        {"REMARKS", Types.LONGVARCHAR, 0, true}, {"COLTYPE", Types.SMALLINT, 0, false},
                        {"LENGTH", Types.INTEGER, 0, false}, {"NULLS", Types.BIT, 0, false},
                        {"DEFVALUE", Types.LONGVARCHAR, 0, true}},
        "CREATOR,TBNAME,NAME", "CREATOR,TBNAME,COLSEQ");

    public static final TableDef INDEXES = define("INDEXES",
        new Object[][] {{"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false},
                        {"NAME", Types.CHAR, 128, false}, {"ISUNIQUE", Types.BIT, 0, false},
                        {"COLCOUNT", Types.SMALLINT, 0, false}, {"TREESEQ", Types.SMALLINT, 0, false}},
        "CREATOR,TBNAME,NAME");

    public static final TableDef VIEWS = define("VIEWS",
        new Object[][] {{"LOGIN", Types.CHAR, 128, false}, {"NAME", Types.CHAR, 128, false},
                        {"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false},
                        {"COLUMNS", Types.LONGVARCHAR, 0, true}, {"CONDITION", Types.LONGVARCHAR, 0, true}},
        "LOGIN,NAME", "CREATOR,TBNAME");

    public static final TableDef TABGRANTS = define("TABGRANTS",
        new Object[][] {{"LOGIN", Types.CHAR, 128, false}, {"TYPE", Types.CHAR, 1, false},
                        {"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false}},
        "LOGIN,TYPE,CREATOR,TBNAME", "CREATOR,TBNAME");

    public static final TableDef FOREIGNKEYS = define("FOREIGNKEYS",
        new Object[][] {{"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false},
                        {"NAME", Types.CHAR, 128, false}, {"REFCREATOR", Types.CHAR, 128, false},
                        {"REFTBNAME", Types.CHAR, 128, false}, {"ONDELETE", Types.CHAR, 1, false},
                        {"COLCOUNT", Types.SMALLINT, 0, false}, {"TREESEQ", Types.SMALLINT, 0, false}},
        "CREATOR,TBNAME,NAME");

    /**
     * The second index orders users by USERGROUP and then LOGIN. It becomes tree 1 when define
     * adds a new tree for it.
     */
    public static final TableDef USERS = define("USERS",
        new Object[][] {{"LOGIN", Types.CHAR, 128, false}, {"NAME", Types.CHAR, 128, true},
                        {"PASSWORD", Types.LONGVARBINARY, 0, true}, {"USERGROUP", Types.CHAR, 128, true}},
        "LOGIN", "USERGROUP,LOGIN");

    public static final TableDef PROCEDURES = define("PROCEDURES",
        new Object[][] {{"NAME", Types.CHAR, 128, false}, {"CLASSFILE", Types.LONGVARBINARY, 0, true}},
        "NAME");

    public static final TableDef COLSTREES = define("COLSTREES",
        new Object[][] {{"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false},
                        {"TREESEQ", Types.SMALLINT, 0, false}, {"COLNAME", Types.CHAR, 128, false},
                        {"COLSEQ", Types.SMALLINT, 0, false}, {"COLASC", Types.BIT, 0, false}},
        "CREATOR,TBNAME,TREESEQ,COLSEQ");

    public static final TableDef TREES = define("TREES",
        new Object[][] {{"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false},
                        {"TREESEQ", Types.SMALLINT, 0, false}, {"ISUNIQUE", Types.BIT, 0, false},
                        {"COLCOUNT", Types.SMALLINT, 0, false}, {"POSITION", Types.INTEGER, 0, false}},
        "CREATOR,TBNAME,TREESEQ");

    public static final TableDef COLGRANTS = define("COLGRANTS",
        new Object[][] {{"LOGIN", Types.CHAR, 128, false}, {"TYPE", Types.CHAR, 1, false},
                        {"CREATOR", Types.CHAR, 128, false}, {"TBNAME", Types.CHAR, 128, false},
                        {"COLNAME", Types.CHAR, 128, true}},
        "LOGIN,TYPE,CREATOR,TBNAME,COLNAME", "CREATOR,TBNAME");

    // Otros nombres de las mismas tablas, según el código que las usa.
    public static final TableDef PRIVILEGES = TABGRANTS;
    public static final TableDef PERMISSIONS = TABGRANTS;
    public static final TableDef TABLE_GRANTS = TABGRANTS;
    public static final TableDef TREESXTAB = COLGRANTS;
    public static final TableDef LOGS = COLGRANTS;
    public static final TableDef COLUMN_PERMISSIONS = COLGRANTS;
    public static final TableDef COLUMN_GRANTS = COLGRANTS;
    public static final TableDef USER = USERS;
    public static final TableDef USER_GROUPS = USERS;
    public static final TableDef DBALOG = PROCEDURES;
    public static final TableDef ROUTINES = FOREIGNKEYS;
    public static final TableDef PARAMETERS = COLSTREES;
    public static final TableDef KEYS = TREES;

    /** Tabla de usuarios, cuya columna PASSWORD se oculta al leer. */
    public static final TableDef schema = USERS;

    /**
     * Página de cabecera de cada tabla (posición 0) y raíz de cada árbol, en el orden de creación
     * de {@link DatabaseCreator}.
     */
    private static final TableDef[] ORDER = {
        TABLES, COLUMNS, INDEXES, VIEWS, TABGRANTS, FOREIGNKEYS, USERS, PROCEDURES, COLSTREES,
        TREES, COLGRANTS};
    /**
     * Each row lines up with the ORDER entry at the same index: the first page is the table's
     * header, and the rest are tree roots in tree-number order. Both arrays must be declared
     * before COUNTS, because static fields initialize in textual order and positions reads them.
     */
    private static final int[][] PAGES = {
        {1, 3}, {5, 7, 9}, {11, 13}, {15, 17, 19}, {21, 23, 25}, {27, 29}, {31, 33, 35},
        {37, 39}, {41, 43}, {45, 47}, {49, 51, 53}};

    /** Posiciones de las estructuras del catálogo. */
    public static final KeyStateMap COUNTS = positions();
    /** Posiciones iniciales del mapa de una base de datos. */
    public static final KeyStateMap ROOT = COUNTS;
    /** Posiciones para leer directamente el catálogo de una base de datos. */
    public static final KeyStateMap ALL_TABLES = COUNTS;

    /**
     * Each column row is a name, a java.sql.Types code, a length and a nullable flag, unboxed by
     * the casts, so a wrong element type fails class initialization with ClassCastException. The
     * first key list becomes the unique PRIMARY KEY, and at least one list is required. Each
     * further list becomes a non-unique index named by its column list. Names are split on commas
     * without trimming, so a space after a comma names a column that does not exist.
     */
    private static TableDef define(String name, Object[][] cols, String... keys) {
        TableDef td = new TableDef("SYS", name, null);
        for (Object[] c : cols)
            td.addColumn((String)c[0], (Integer)c[1], (Integer)c[2], (Boolean)c[3]);
        td.setPrimaryKey(new ArrayList(Arrays.asList(keys[0].split(","))));
        for (int i = 1; i < keys.length; i++)
            td.addIndexKey(new ArrayList(Arrays.asList(keys[i].split(","))));
        // finish marks the primary key's tree and rejects any gap left in the columns or trees.
        td.finish();
        return td;
    }

    /**
     * For each table, the first page goes to setCount and page k goes to setAt as tree k-1. For
     * example, COLUMNS {5, 7, 9} gives setCount 5, tree 0 at 7 and tree 1 at 9, so a row holds one
     * page more than the trees it places.
     */
    private static KeyStateMap positions() {
        KeyStateMap map = new KeyStateMap();
        // t indexes ORDER and PAGES together, so reordering one without the other places pages
        // under the wrong table.
        for (int t = 0; t < ORDER.length; t++) {
            map.setCount(ORDER[t], PAGES[t][0]);
            for (int k = 1; k < PAGES[t].length; k++)
                map.setAt(ORDER[t], k - 1, PAGES[t][k]);
        }
        return map;
    }
}
