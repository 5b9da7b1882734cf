/*
 * Turns a parsed table-definition token stream into a TableDef, then either attaches it as a
 * temporary table backed by a new temp file or hands it to the session to create. It also writes
 * the catalog rows that describe a table. createTable reads the name token and then a list of
 * element lists, where each element's first token code dispatches to the column, index, unique,
 * primary key or foreign key parser, all adding to the same TableDef before finish() is called.
 * registerTable fills SYS.TABLES and SYS.COLUMNS, then registerTableKeys fills the tree, index and
 * foreign key catalogs from that definition.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

public class TableCreator {

    public static void createTable(DatabaseSession session, Iterator tokens)
            throws IOException {

        // The assertion only documents the expected code and is skipped when assertions are
        // disabled.
        SqlToken token = (SqlToken)tokens.next();
        assert token.getCode() == 59;

        String fullName = token.toString();
        // Names starting with '#' denote temporary tables.
        boolean istemp = fullName.charAt(0) == '#';
        // Stays null until a temp file exists; the finally block deletes whatever this still
        // references.
        File tempFile = null;

        // Temporary tables are open to any user; every other table needs the session user to equal
        // DBA exactly, case included.
        if (!istemp && !session.getUserName().equals("DBA")) {
            throw new AccessDeniedException();
        }

        try {
            TableDef db;

            // Temporary tables are owned by TMP whoever runs the statement; other tables are owned
            // by the session user, which the check above has made DBA.
            if (istemp) {
                db = new TableDef("TMP", fullName, null);
            } else {
                db = new TableDef(session.getUserName(), fullName, null);
            }

            // Each element list describes one column or constraint, and its iterator is handed to
            // a parser that consumes the tokens after the leading one.
            for (ArrayList element : ((ArrayList<ArrayList>) tokens.next())) {
                Iterator ei = element.iterator();
                SqlToken et = (SqlToken)ei.next();

                switch (et.getCode()) {
                    case 59:
                        // Column definition.
                        parseColumn(db, et.toString(), ei, true);
                        break;

                    // The following item is the index column list, passed to the definition
                    // unchanged.
                    case 44:
                        db.addIndexKey((ArrayList)(ei.next()));
                        break;

                    case 95:
                        // ei.next() => Column list.
                        db.addUniqueKey((ArrayList)(ei.next()));
                        break;

                    case 68:
                        parsePrimaryKey(db, ei);
                        break;

                    case 35:
                        parseForeignKey(session, db, ei);
                        break;

                    default:
                        // Impossible case, maybe a bug.
                        throw new AssertionError();
                }
            }
            // finish() is called once, after all elements are added and before the definition is
            // attached or stored.
            db.finish();

            if (istemp) {
                // If attachTable throws, tempFile is still set and the finally block deletes the
                // file; on success it is nulled so the file is kept for the attached table.
                tempFile = File.createTempFile("TMP.", ".dat");
                session.attachTable(tempFile, db);
                tempFile = null; // keep!
            } else {
                session.createTable(db);
            }
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Parses a column with no explicit position; adding=false alters the named column instead of
     * adding one.
     */
    public static void parseColumn
            (TableDef db, String name, Iterator ei, boolean adding) {
        parseColumnDef(db, null, name, ei, adding);
    }

    /**
     * Reads a type token, an optional integer length, then zero or more constraint tokens,
     * starting from precision 0, nullable true and no default text. With adding set, it inserts
     * the column at position when that is non-null, otherwise it appends it. Without adding, it
     * alters the column, and position must be null.
     */
    public static void parseColumnDef(TableDef db, Integer position,
            String name, Iterator ei, boolean adding) {

        int type, precision = 0;
        boolean nullable = true;
        String defaultText = null;

        SqlToken token = (SqlToken)ei.next();

        // The type code fixes the SQL type and its default precision: 1 for the single-width
        // binary and character types, -1 for DECIMAL and 0 for the rest. An unlisted code throws
        // AssertionError.
        switch (token.getCode()) {
            case 9:
                type = Types.BIGINT;
                break;

            case 10:
                type = Types.BINARY;
                precision = 1;
                break;

            case 11:
                type = Types.BIT;
                break;

            case 17:
                type = Types.CHAR;
                precision = 1;
                break;

            case 25:
                type = Types.DATE;
                break;

            case 26:
                type = Types.DECIMAL;
                precision = -1;
                break;

            case 46:
                type = Types.INTEGER;
                break;

            case 53:
                // This type code needs a second token that chooses between the long binary and
                // long character types.
                switch (((SqlToken)ei.next()).getCode()) {
                    case 10:
                        type = Types.LONGVARBINARY;
                        break;

                    case 17:
                        type = Types.LONGVARCHAR;
                        break;

                    default:
                        throw new AssertionError();
                }
                break;

            case 58:
                type = Types.NCHAR;
                precision = 1;
                break;

            case 84:
                type = Types.SMALLINT;
                break;

            case 88:
                type = Types.TIME;
                break;

            case 89:
                type = Types.TIMESTAMP;
                break;

            case 90:
                type = Types.TINYINT;
                break;

            default:
                throw new AssertionError();
        }

        // Tokens after the type are optional; a type on its own keeps the defaults.
        if (ei.hasNext()) {
            token = (SqlToken)ei.next();

            // Explicit length.
            if (token.getCode() == SqlToken.INTEGER_VALUE) {
                assert type == Types.DECIMAL ||
                        type == Types.NCHAR || type == Types.CHAR ||
                        type == Types.LONGVARCHAR || type == Types.BINARY ||
                        type == Types.LONGVARBINARY;

                // An explicit length overrides the type default. For example, the CHAR code
                // followed by an integer token holding 20 gives precision 20 instead of 1.
                precision = ((Integer)(token.get())).intValue();

                // When the length is the last token, token becomes null so the constraint loop
                // below does not run.
                if (ei.hasNext()) {
                    token = (SqlToken)ei.next();
                } else {
                    token = null;
                }
            }

            // Each pass handles one constraint. The exhaustion check runs after the constraint's
            // own tokens are consumed, so the update step never calls next() on an empty iterator.
            for ( ; token != null; token = (SqlToken)ei.next()) {
                int c = token.getCode();
                if (c == 60) {
                    // Next token is NULL.
                    SqlToken nullToken = (SqlToken)ei.next();
                    assert nullToken.getCode() == SqlToken.NULL_TOKEN;
                    nullable = false;
                } else if (c == 27) {
                    SqlToken lit = (SqlToken)ei.next();
                    c = lit.getCode();
                    assert c == 12 || c == 14 || c == 63 || c == 62;
                    defaultText = lit.get().toString();
                } else {
                    throw new AssertionError();
                }

                if (!ei.hasNext()) {
                    break;
                }
            }
        }

        if (adding) {
            if (position == null) {
                db.addColumn(name, type, precision, nullable, defaultText);
            } else {
                db.addColumn
                        (position.intValue(),
                                name, type, precision, nullable, defaultText);
            }
        } else {
            assert position == null;
            db.alterColumn(name, type, precision, nullable, defaultText);
        }
    }

    /**
     * Expects one marker token and then the key column list, which becomes the primary key
     * unchanged.
     */
    public static void parsePrimaryKey(TableDef db, Iterator ei) {
        SqlToken token = (SqlToken)ei.next();
        assert token.getCode() == 50;

        db.setPrimaryKey((ArrayList)(ei.next()));
    }

    /**
     * Builds index columns for a foreign key, resolves the referenced table, and checks the key
     * against that table's primary key before adding it with a one-letter delete action.
     */
    public static void parseForeignKey
            (DatabaseSession session, TableDef db, Iterator ei) {

        if (db.isTemporary()) {
            throw new StatementException
                    ("Las tablas temporales no pueden " +
                            "tener claves ajenas.");
        }

        ArrayList columns = new ArrayList();

        SqlToken token = (SqlToken)ei.next();
        assert token.getCode() == 50;

        ArrayList ca = (ArrayList)(ei.next()); // Column list.
        // Each name becomes an index column of db, always created with the flag set to true.
        for (SqlToken name : (ArrayList<SqlToken>)ca) {
            assert name.getCode() == 59;
            columns.add(db.createIndexColumn(name.toString(), true));
        }

        token = (SqlToken)ei.next();
        assert token.getCode() == 73;

        token = (SqlToken)ei.next();
        assert token.getCode() == 59;

        String fullName = token.toString();
        int p = fullName.indexOf('.');
        // A referenced name without a dot gets owner DBA; with a dot it splits at the first dot,
        // so A.B gives owner A and table B.
        String ref_owner = (p == -1) ? "DBA" : fullName.substring(0, p);
        String ref_name  = (p == -1) ? fullName : fullName.substring(p + 1);


        // Without a trailing clause the action stays 'R'. The clause yields 'C' for the cascade
        // code or 'N' for set null, and any other code throws StatementException.
        int action = 'R'; // Restrict

        if (ei.hasNext()) {
            // ON DELETE CASCADE.
            token = (SqlToken)ei.next();
            assert token.getCode() == 64;

            token = (SqlToken)ei.next();
            assert token.getCode() == 28;

            token = (SqlToken)ei.next();
            switch (token.getCode()) {
                case 16:
                    action = 'C';
                    break;

                case 82:
                    // ON DELETE SET NULL.
                    token = (SqlToken)ei.next();
                    assert token.getCode() == SqlToken.NULL_TOKEN;
                    action = 'N';
                    break;

                default:
                    throw new StatementException();
            }

            assert !ei.hasNext();
        }

        TableDef ref;

        // A key whose owner and name match the table being defined refers to that table, so the
        // definition in progress is used directly instead of a session lookup.
        if (db.getCreator().equals(ref_owner) &&
                db.getAlias().equals(ref_name)) {
            ref = db;
        } else {
            ref = session.findDefinition(ref_owner + '.' + ref_name);
        }

        // Matching is positional: the i-th foreign key column must have the same column type as
        // the i-th primary key column. A count or type mismatch throws ForeignKeyException naming
        // both tables.
        KeyDefinition pk = ref.getPrimaryIndex().getColumns();

        int count = columns.size();

        if (count != pk.columnCount()) {
            throw new ForeignKeyException
                    (db.getName(), ref.getName());
        }

        for (int i = 0; i < count; ++i) {
            IndexColumn ic = (IndexColumn)columns.get(i);
            IndexColumn ref_ic = pk.getColumn(i);

            if (!ic.columnType().equals(ref_ic.columnType())) {
                throw new ForeignKeyException
                        (db.getName(), ref.getName());
            }
        }

        db.addForeignKey(columns, ref_owner, ref_name, (char)action);
    }

    /**
     * Writes one SYS.TABLES row, whose POSITION is treesCount.getCount(db), then one SYS.COLUMNS
     * row per column, then the key rows. Each catalog column index is looked up by name in that
     * catalog's schema.
     */
    public static void registerTable(DatabaseSession session, TableDef db,
            KeyStateMap treesCount) throws IOException {

        String owner = db.getCreator();
        String name = db.getAlias();

        // SYS.TABLES.

        TableWriter tw = session.openTable("SYS.TABLES");
        TableDef def1 = tw.getSchema();

        Record r = new Record(def1);
        r.assignValue(def1.columnIndexOf("CREATOR"),  owner);
        r.assignValue(def1.columnIndexOf("NAME"),     name);
        r.assignValue(def1.columnIndexOf("REMARKS"),   db.getRemarks());
        r.assignValue(def1.columnIndexOf("POSITION"), Integer.valueOf(treesCount.getCount(db)));

        tw.insert(r);

        // SYS.COLUMNS.

        tw = session.openTable("SYS.COLUMNS");
        def1 = tw.getSchema();

        // One Record is reused for every row of this catalog: owner and table name are set once
        // before the loop, and the remaining fields are overwritten for each insert.
        r = new Record(def1);
        int p_creator;
        int p_tbname;
        int p_name;
        int p_no;
        int p_remarks;
        int p_type;
        int p_precision;
        int p_nullable;
        int p_defvalue;

        p_creator   = def1.columnIndexOf("CREATOR");
        p_tbname    = def1.columnIndexOf("TBNAME");
        p_name      = def1.columnIndexOf("NAME");
        p_no        = def1.columnIndexOf("COLSEQ");
        p_remarks   = def1.columnIndexOf("REMARKS");
        p_type      = def1.columnIndexOf("COLTYPE");
        p_precision = def1.columnIndexOf("LENGTH");
        p_nullable  = def1.columnIndexOf("NULLS");
        p_defvalue  = def1.columnIndexOf("DEFVALUE");

        r.assignValue(p_creator, owner);
        r.assignValue(p_tbname, name);

        for (int i = 0; i < db.getColumnCount(); ++i) {
            Column c = db.getColumn(i);
            ColumnType type = c.getType();

            r.assignValue(p_name, c.getName());
            r.assignValue(p_no, Short.valueOf((short)(c.getPosition())));
            r.assignValue(p_remarks, c.getComment());
            r.assignValue(p_type, Short.valueOf((short)(type.getSqlType())));
            r.assignValue(p_precision, Integer.valueOf(type.getPrecision()));
            r.assignValue(p_nullable, Boolean.valueOf(c.isNullable()));
            r.assignValue(p_defvalue, c.getDefaultText());

            tw.insert(r);
        }

        registerTableKeys(session, db, treesCount);
    }

    /**
     * Keys are linked across SYS.TREES, SYS.COLSTREES, SYS.INDEXES and SYS.FOREIGNKEYS by each
     * key's id, which is written as TREESEQ.
     */
    private static void registerTableKeys(DatabaseSession session, TableDef db,
            KeyStateMap treesCount) throws IOException {

        String owner = db.getCreator();
        String name = db.getAlias();

        // SYS.TREES.

        TableWriter treesWriter = session.openTable("SYS.TREES");
        TableDef treesSchema = treesWriter.getSchema();

        Record treesRecord = new Record(treesSchema);
        int p_creator;
        int p_tbname;
        int p_treeseq;
        int p_isunique;
        int p_colcount;
        int p_position;
        int p_colname;
        int p_colasc;
        int p_colseq;

        p_creator   = treesSchema.columnIndexOf("CREATOR");
        p_tbname    = treesSchema.columnIndexOf("TBNAME");
        p_treeseq   = treesSchema.columnIndexOf("TREESEQ");
        p_isunique  = treesSchema.columnIndexOf("ISUNIQUE");
        p_colcount  = treesSchema.columnIndexOf("COLCOUNT");
        p_position  = treesSchema.columnIndexOf("POSITION");

        treesRecord.assignValue(p_creator, owner);
        treesRecord.assignValue(p_tbname, name);

        // Each key gets one SYS.TREES row. Its POSITION is treesCount.getAt(db, i), taken by the
        // key's index i in db and not by its id.
        for (int i = 0; i < db.getKeyCount(); ++i) {
            KeyDefinition key = db.getKey(i);

            treesRecord.assignValue(p_treeseq, Short.valueOf((short)(key.getKeyId())));
            treesRecord.assignValue(p_isunique, Boolean.valueOf(key.isUnique()));
            treesRecord.assignValue(p_colcount, Short.valueOf((short)(key.columnCount())));
            treesRecord.assignValue(p_position, Integer.valueOf(treesCount.getAt(db, i)));

            treesWriter.insert(treesRecord);
        }

        // SYS.COLSTREES.

        TableWriter colsTreesWriter = session.openTable("SYS.COLSTREES");
        TableDef colsTreesSchema = colsTreesWriter.getSchema();

        Record colsTreesRecord = new Record(colsTreesSchema);

        p_creator   = colsTreesSchema.columnIndexOf("CREATOR");
        p_tbname    = colsTreesSchema.columnIndexOf("TBNAME");
        p_treeseq   = colsTreesSchema.columnIndexOf("TREESEQ");
        p_colname   = colsTreesSchema.columnIndexOf("COLNAME");
        p_colasc    = colsTreesSchema.columnIndexOf("COLASC");
        p_colseq    = colsTreesSchema.columnIndexOf("COLSEQ");

        colsTreesRecord.assignValue(p_creator, owner);
        colsTreesRecord.assignValue(p_tbname, name);

        for (int i = 0; i < db.getKeyCount(); ++i) {
            KeyDefinition key = db.getKey(i);

            colsTreesRecord.assignValue(p_treeseq, Short.valueOf((short)(key.getKeyId())));

            // Writes one row per key column, with COLSEQ the zero-based place in the key. For
            // example, a two-column key with id 3 gives rows (3, first, 0) and (3, second, 1).
            for (int z = 0; z < key.columnCount(); ++z) {
                IndexColumn ic = key.getColumn(z);

                colsTreesRecord.assignValue(p_colname, ic.columnName());
                colsTreesRecord.assignValue(p_colasc, Boolean.valueOf(ic.isAscending()));
                colsTreesRecord.assignValue(p_colseq, Short.valueOf((short)z));

                colsTreesWriter.insert(colsTreesRecord);
            }
        }

        // SYS.INDEXES.

        TableWriter idxWriter = session.openTable("SYS.INDEXES");
        TableDef idxSchema = idxWriter.getSchema();

        Record idxRecord = new Record(idxSchema);
        int p_idxname;
        int p_idxcolcount;
        int p_idxseq;

        p_creator     = idxSchema.columnIndexOf("CREATOR");
        p_tbname      = idxSchema.columnIndexOf("TBNAME");
        p_idxname     = idxSchema.columnIndexOf("NAME");
        p_isunique    = idxSchema.columnIndexOf("ISUNIQUE");
        p_idxcolcount = idxSchema.columnIndexOf("COLCOUNT");
        p_idxseq      = idxSchema.columnIndexOf("TREESEQ");

        idxRecord.assignValue(p_creator, owner);
        idxRecord.assignValue(p_tbname, name);

        // TREESEQ comes from the key id of the index's columns, not from the loop counter.
        for (int i = 0; i < db.getIndexCount(); ++i) {
            Index idx = db.getConstraint(i);

            idxRecord.assignValue(p_idxname, idx.getName());
            idxRecord.assignValue(p_isunique, Boolean.valueOf(idx.isUnique()));
            idxRecord.assignValue(p_idxcolcount, Short.valueOf((short)(idx.getColumnCount())));
            idxRecord.assignValue(p_idxseq, Short.valueOf((short)(idx.getColumns().getKeyId())));

            idxWriter.insert(idxRecord);
        }

        // SYS.FOREIGNKEYS.

        TableWriter fkWriter = session.openTable("SYS.FOREIGNKEYS");
        TableDef fkSchema = fkWriter.getSchema();

        Record fkRecord = new Record(fkSchema);
        int p_fkname;
        int p_fkref_owner;
        int p_fkref_name;
        int p_fkon_delete;
        int p_fkcolcount;
        int p_fkseq;

        p_creator      = fkSchema.columnIndexOf("CREATOR");
        p_tbname       = fkSchema.columnIndexOf("TBNAME");
        p_fkname       = fkSchema.columnIndexOf("NAME");
        p_fkref_owner  = fkSchema.columnIndexOf("REFCREATOR");
        p_fkref_name   = fkSchema.columnIndexOf("REFTBNAME");
        p_fkon_delete  = fkSchema.columnIndexOf("ONDELETE");
        p_fkcolcount   = fkSchema.columnIndexOf("COLCOUNT");
        p_fkseq        = fkSchema.columnIndexOf("TREESEQ");

        fkRecord.assignValue(p_creator, owner);
        fkRecord.assignValue(p_tbname, name);

        for (int i = 0; i < db.foreignKeyCount(); ++i) {
            ForeignKeyDef fk = db.getForeignKey(i);

            fkRecord.assignValue(p_fkname, fk.getName());
            fkRecord.assignValue(p_fkref_owner, fk.getRefSchema());
            fkRecord.assignValue(p_fkref_name, fk.getRefTable());
            fkRecord.assignValue(p_fkon_delete, new Character(fk.getOnDelete()));
            fkRecord.assignValue(p_fkcolcount, Short.valueOf((short)(fk.getColumnCount())));
            fkRecord.assignValue(p_fkseq, Short.valueOf((short)(fk.getColumns().getKeyId())));

            fkWriter.insert(fkRecord);
        }
    }
}
