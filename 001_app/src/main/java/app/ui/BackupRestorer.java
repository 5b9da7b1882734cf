/*
 * Restores a database from a gzip-compressed backup by building it in a scratch database (the same
 * name with an underscore appended) and renaming that over the original only after every section
 * has been read. The run sequence first validates the header, then captures any existing users,
 * grants and views from the current page file as a replayable script. It then creates the scratch
 * database and replays the backup's schema, users and procedures over a connection. Finally it
 * reloads table definitions, writes rows directly into the scratch page file, checks for end of
 * stream and swaps directories. The backupVersion field, set while opening the backup, steers row
 * decoding. The running flag, cleared by cancel, is tested between steps and inside loops; main
 * and restoreAll are command-line entry points, and verify compares a live database's script with
 * a backup's.
 */
package app.ui;

import db.jdbc.LDriver;
import db.jdbc.RemoteConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class BackupRestorer {
    private String url;
    /**
     * The same URL with "_" appended; every restore step writes here, and the result replaces
     * dbPath only in replaceDatabase.
     */
    private String tempUrl;
    private String password;
    private String dbName;
    /**
     * dbName is normalized from url and this adds the same underscore, so the scratch directory
     * sits beside the original under the base directory.
     */
    private String tempDbName;
    private String dbPath;
    private String tempDbPath;
    private File backupFile;
    /**
     * Set by openBackup to a value from 1 to 4; version 1 reads rows through a converted
     * definition, and versions below 4 read records with string checking on.
     */
    private int backupVersion;
    /**
     * Volatile so that a cancel() made from another thread is seen by the loops that test it.
     */
    private volatile boolean running = true;
    /**
     * Starts at zero, so the first shouldReportProgress call is always true.
     */
    private long lastProgressTime;

    /**
     * Expects exactly two arguments: a database name and a backup file, or "all" and a directory
     * of backups; anything else prints usage and exits with status 0.
     */
    public static void main(String[] args) {
        if(args.length != 2){
            System.out.println("bd4.Restore");
            System.out.println("PARAMETROS:  baseDeDatos ficheroBD4");
            System.out.println("  ''  Todo:  all directorioCopias");
            System.exit(0);
        }
        int firstArg = 0;
        String server = "";
        String password = null;
        try{
            // With two arguments a local LDriver is instantiated and server stays empty, so the
            // URL has no host part.
            if(args.length == 2)
                new LDriver();
            else {
                String port = args.length == 4 ? args[firstArg++]:"4000";
                password = args[firstArg++];
                server = "127.0.0.1:" + port + "/";
            }
            // The database name is upper-cased; "ALL" in any case selects the directory restore.
            String url = args[firstArg++].toUpperCase();
            File backupFile = new File(args[firstArg++]);
            if("ALL".equalsIgnoreCase(url))
                restoreAll(server, password, backupFile);
            else
                restoreDatabase(server, password, url, backupFile);
        }
        catch(Throwable t){
            // Failures, including checked exceptions rethrown unchecked by run, are handed to
            // reportError and the process still exits with status 0.
            lib.util.PlatformUtil.reportError(t);
        }
        System.exit(0);
    }

    /**
     * Restores every file ending in ".bd4" (any case) into a database named after the file,
     * creating its directory first; an exception from one restore ends the loop, so later files
     * are not restored.
     */
    private static void restoreAll(String server, String password, File backupDir) throws IOException {
        if(!backupDir.isDirectory())
            throw new IOException("'" + backupDir + "' no es un directorio.");
        for(File file : backupDir.listFiles()){
            String fileName = file.getName();
            if(!fileName.toLowerCase().endsWith(".bd4"))
                continue;
            // Strips the four-character extension, e.g. "Sales.bd4" becomes "Sales".
            String dbName = fileName.substring(0, fileName.length() - 4);
            File dbDir = new File(DbPaths.getBaseDirectory() + dbName);
            if(!dbDir.exists() && !dbDir.mkdir())
                throw new IOException("No se ha podido crear el directorio: " + dbDir);
            restoreDatabase(server, password, dbName, file);
        }
    }

    /**
     * Restores into a local database, using the fixed string "SQL" as the DBA password for every
     * connection.
     */
    public static void restoreSql(String database, File backupFile) throws SQLException {
        String url = "jdbc:bd4://" + database;
        new BackupRestorer(url, "SQL", backupFile).run();
    }

    private static void restoreDatabase(String server, String password, String database, File backupFile) {
        String url = "jdbc:bd4://" + server + database;
        new BackupRestorer(url, password, backupFile).run();
    }

    public BackupRestorer(String url, String password, File backupFile){
        this.url = url;
        this.tempUrl = url + "_";
        this.dbName = DbPaths.normalizeUrl(url);
        this.tempDbName = dbName + "_";
        this.password = password;
        this.backupFile = backupFile;
        // A failure while building the paths is rethrown as an undeclared SQLException that keeps
        // the original stack trace.
        try{
            dbPath = DbPaths.getBaseDirectory() + dbName;
            tempDbPath = DbPaths.getBaseDirectory() + tempDbName;
        }
        catch(Exception e){
            SQLException exc = new SQLException(e.getMessage());
            exc.setStackTrace(e.getStackTrace());
            throw sneakyThrow(exc);
        }
    }

    public void run() {
        try{
            Connection conn = null;
            StreamValueReader in = openBackup();
            try{
                // One key-state map is shared by the reads of the original page file and by the
                // tables later opened on the scratch database.
                KeyStateMap keyState = new KeyStateMap(SystemTable.ALL_TABLES);
                // A script is built only when the target database already exists; its users then
                // replace the backup's, whose section is still read but not executed.
                StreamValueReader userScript = new File(dbPath).exists()
                    ? buildUserScript(keyState) : null;
                // The user script is captured from the original before the scratch database is
                // created.
                conn = openConnection();
                createDatabase(conn, in);
                restoreScripts(conn, in, userScript == null);
                if(userScript != null)
                    restoreUsers(conn, userScript, true);
                // On cancel, run returns here with the original untouched and the scratch database
                // left behind; the finally block closes the stream and connection.
                if(!running)
                    return;
                Map<String,TableDef> tableDefs = loadTableDefs(conn, keyState);
                // The connection is closed before rows are written straight into the scratch page
                // file through Table objects.
                conn.close();
                conn = null;
                restoreTables(tableDefs, keyState, in);
                if(!running)
                    return;
                try{
                    // A normal return from expectEnd means data remains after the last table and
                    // counts as corruption; the EOFException is the expected outcome.
                    in.expectEnd();
                    failCorrupt();
                }
                catch(EOFException e){}
                // Setting in to null keeps the finally block from closing the stream a second
                // time.
                in.close();
                in = null;
                // The original is replaced only after every table and the end-of-stream check have
                // passed.
                replaceDatabase();
                System.out.println("Restauraci\u00f3n completada.");
                if(userScript == null)
                    System.out.println("Se han restaurado los usuarios y los " +
                            "permisos de la copia de seguridad.");
                else
                    System.out.println("Se han conservado los usuarios y los " +
                            "permisos de la base de datos original.");
            }
            finally{
                // Errors while closing are swallowed so they do not hide the exception that is
                // propagating.
                try{
                    if(in != null)
                        in.close();
                    if(conn != null)
                        conn.close();
                }
                catch(Throwable t){}
            }
        }
        catch(Throwable t){
            // Every throwable is rethrown unchecked, so run declares nothing while IOException and
            // SQLException still reach the caller.
            throw sneakyThrow(t);
        }
    }

    private Connection openConnection() throws IOException, SQLException {
        // A scratch database left from an earlier run is deleted before a fresh one is created.
        if(new File(tempDbPath).exists())
            DropDatabaseCommand.deleteDatabaseFiles(tempDbName);
        // The scratch database uses WAL only if the original has a "wal" directory; when there is
        // no original this is false.
        boolean useWal = new File(dbPath, "wal").isDirectory();
        DatabaseCreator.createDatabase(tempDbName, useWal);
        return connect(tempUrl);
    }

    /**
     * Produces the same layout restoreUsers reads: a statement count followed by the statements,
     * each CREATE USER with a "?" placeholder trailed by 16 password bytes. It returns null when
     * nothing was written or on IOException, and the caller then keeps the backup's users.
     */
    private StreamValueReader buildUserScript(KeyStateMap keyState){
        try{
            ByteArrayWriter data = new ByteArrayWriter();
            BinaryDataWriter out = new BinaryDataWriter(data);
            // Room for the statement count, filled in once it is known
            out.writeInt(0);
            int count = writeAccessScript(keyState, out);
            if(count == 0) return null;
            byte[] dataBuffer = data.getBuffer();
            // Patches the count in big-endian order over the placeholder, e.g. 300 becomes bytes
            // 0, 0, 1, 44.
            dataBuffer[0] = (byte)(count >>> 24);
            dataBuffer[1] = (byte)(count >>> 16);
            dataBuffer[2] = (byte)(count >>> 8);
            dataBuffer[3] = (byte)count;
            assert dataBuffer != null;
            // The buffer can be longer than the data written, so the reader is bounded by
            // data.size().
            return new StreamValueReader(new ByteArrayInputStream(data.getBuffer(), 0, data.size()));
        }
        catch(IOException e){ return null; }
    }

    private int writeAccessScript(KeyStateMap keyState, BinaryDataWriter out)
            throws IOException {
        int count = 0;
        File pageFile = new File(dbPath, "PAGES.dat");
        PageFile pages = new PageFile(pageFile, 0);
        NodeQueue nodeQueue = new NodeQueue(256);
        count += writeUsers(pages, nodeQueue, keyState, out);
        count += writeGrants(pages, nodeQueue, keyState, out);
        count += writeColumnGrants(pages, nodeQueue, keyState, out);
        count += writeViews(pages, nodeQueue, keyState, out);
        return count;
    }

    private int writeUsers(PageFile pages, NodeQueue nodeQueue, KeyStateMap keyState,
            BinaryDataWriter out) throws IOException {
        // DBA is skipped because the restore connects as DBA. A password is carried only when it
        // is exactly 16 bytes, e.g. "CREATE USER U1,? SET NAME='A',USERGROUP='G'" followed by the
        // bytes. restoreUsers relies on the exact ",? " after the first comma to know bytes
        // follow.
        int count = 0;
        StringBuilder sql = new StringBuilder();
        TableWriter table = new Table(pages, nodeQueue, SystemTable.USER_GROUPS, keyState).openWriter();
        // SYS.USERS holds LOGIN, NAME (full name), PASSWORD and USERGROUP; the users are read in
        // group order through its USERGROUP,LOGIN index and their values by column name.
        TableDef users = SystemTable.USER_GROUPS;
        DirectedCursor cursor = table.newIndexCursor(users.findIndex("USERGROUP,LOGIN"));
        for(cursor.moveFirst(); cursor.hasCurrent(); cursor.moveNext()){
            Record record = table.getRowNoCheck(cursor.getCurrent().getRecNo());
            String name = (String)record.getValue(users.columnIndexOf("LOGIN"));
            if(name.equals("DBA"))
                continue;
            byte[] password = (byte[])record.getValue(users.columnIndexOf("PASSWORD"));
            boolean hasPassword = password != null && password.length == 16;
            String fullName = quoteValue(record, users.columnIndexOf("NAME"));
            String class_ = (String)record.getValue(users.columnIndexOf("USERGROUP"));
            sql.setLength(0);
            sql.append("CREATE USER " + name + ",");
            sql.append(hasPassword ? "?" : "NULL");
            sql.append(" SET NAME=" + fullName);
            if(class_ != null)
                sql.append(",USERGROUP='" + class_ + "'");
            out.writeString(sql.toString());
            if(hasPassword)
                out.writeBytes(password);
            count++;
        }
        table.close();
        return count;
    }

    /**
     * Null becomes unquoted NULL; otherwise each backslash and single quote is prefixed by a
     * backslash, so it's becomes 'it\'s'.
     */
    private String quoteValue(Record record, int col){
        String value = (String)record.getValue(col);
        if(value == null)
            return "NULL";
        int length = value.length();
        StringBuilder quoted = new StringBuilder();
        quoted.append('\'');
        for(int i = 0; i < length; i++){
            char c = value.charAt(i);
            if(c == '\\' || c == '\'')
                quoted.append('\\');
            quoted.append(c);
        }
        quoted.append('\'');
        return quoted.toString();
    }

    private int writeGrants(PageFile pages, NodeQueue nodeQueue, KeyStateMap keyState,
            BinaryDataWriter out) throws IOException {
        // Columns are read by position: login, one-letter privilege, schema, object name. Objects
        // in the DBA schema are left unqualified, e.g. U1, 'S', DBA, T gives "GRANT SELECT ON T TO
        // U1".
        int count = 0;
        StringBuilder sql = new StringBuilder();
        TableWriter table = new Table(pages, nodeQueue, SystemTable.TABLE_GRANTS, keyState).openWriter();
        DirectedCursor cursor = table.newIndexCursor(SystemTable.TABLE_GRANTS.findIndex("LOGIN,TYPE"));
        for(cursor.moveFirst(); cursor.hasCurrent(); cursor.moveNext()){
            Record record = table.getRowByKey(cursor.getCurrent());
            int i = 0;
            String login = (String)record.getValue(i++);
            char type = (Character)record.getValue(i++);
            String schema = (String)record.getValue(i++);
            String name = (String)record.getValue(i++);
            sql.setLength(0);
            sql.append("GRANT ");
            switch(type){
                case 'D': sql.append("DELETE"); break;
                case 'I': sql.append("INSERT"); break;
                case 'S': sql.append("SELECT"); break;
                case 'U': sql.append("UPDATE"); break;
                // An unknown type raises AssertionError, which buildUserScript's IOException
                // handler does not catch, so the whole run fails.
                default: throw new AssertionError();
            }
            sql.append(" ON ");
            if(!("DBA".equals(schema)))
                sql.append(schema + ".");
            sql.append(name);
            sql.append(" TO ");
            sql.append(login);
            out.writeString(sql.toString());
            count++;
        }
        table.close();
        return count;
    }

    private int writeColumnGrants(PageFile pages, NodeQueue nodeQueue, KeyStateMap keyState,
            BinaryDataWriter out) throws IOException {
        // Like writeGrants, but the privilege is stored as a String, only SELECT and UPDATE are
        // possible, and a column follows, e.g. "GRANT UPDATE(C) ON S.T TO U1".
        int count = 0;
        StringBuilder sql = new StringBuilder();
        TableWriter table = new Table(pages, nodeQueue, SystemTable.COLUMN_GRANTS, keyState).openWriter();
        DirectedCursor cursor = table.newIndexCursor(SystemTable.COLUMN_GRANTS.findIndex("LOGIN,TYPE"));
        for(cursor.moveFirst(); cursor.hasCurrent(); cursor.moveNext()){
            Record record = table.getRowByKey(cursor.getCurrent());
            int i = 0;
            String login = (String)record.getValue(i++);
            String type = (String)record.getValue(i++);
            String schema = (String)record.getValue(i++);
            String name = (String)record.getValue(i++);
            String column = (String)record.getValue(i++);
            sql.setLength(0);
            sql.append("GRANT ");
            if("S".equals(type))
                sql.append("SELECT");
            else if("U".equals(type))
                sql.append("UPDATE");
            else
                throw new AssertionError();
            sql.append("(" + column + ")");
            sql.append(" ON ");
            if(!("DBA".equals(schema)))
                sql.append(schema + ".");
            sql.append(name);
            sql.append(" TO ");
            sql.append(login);
            out.writeString(sql.toString());
            count++;
        }
        table.close();
        return count;
    }

    private int writeViews(PageFile pages, NodeQueue nodeQueue, KeyStateMap keyState,
            BinaryDataWriter out) throws IOException {
        // Rebuilds each view from its stored parts; a null column list becomes "*" and a null
        // search omits WHERE, e.g. "CREATE VIEW V AS SELECT * FROM T".
        int count = 0;
        StringBuilder sql = new StringBuilder();
        TableWriter table = new Table(pages, nodeQueue, SystemTable.VIEWS, keyState).openWriter();
        DirectedCursor cursor = table.newIndexCursor(SystemTable.VIEWS.findIndex("LOGIN,NAME"));
        for(cursor.moveFirst(); cursor.hasCurrent(); cursor.moveNext()){
            Record record = table.getRowByKey(cursor.getCurrent());
            int i = 0;
            String owner = (String)record.getValue(i++);
            String name = (String)record.getValue(i++);
            String tableOwner = (String)record.getValue(i++);
            String tableName = (String)record.getValue(i++);
            String columns = (String)record.getValue(i++);
            String search = (String)record.getValue(i++);
            sql.setLength(0);
            sql.append("CREATE VIEW ");
            if(!("DBA".equals(owner)))
                sql.append(owner + ".");
            sql.append(name);
            sql.append(" AS SELECT ");
            sql.append(columns == null ? "*" : columns);
            sql.append(" FROM ");
            if(!("DBA".equals(tableOwner)))
                sql.append(tableOwner + ".");
            sql.append(tableName);
            if(search != null)
                sql.append(" WHERE " + search);
            out.writeString(sql.toString());
            count++;
        }
        table.close();
        return count;
    }

    /**
     * The original's files are deleted before the scratch directory is renamed onto its path.
     */
    private void replaceDatabase() throws IOException {
        File dbDir = new File(dbPath);
        File tempDir = new File(tempDbPath);
        if(dbDir.exists())
            DropDatabaseCommand.deleteDatabaseFiles(dbName);
        if(!tempDir.renameTo(dbDir))
            throw new IOException("No se puede renombrar la base de datos '"
                + dbPath + "' en su restauraci\u00f3n.");
        DbPaths.removeMarker(dbPath);
    }

    /**
     * Compares the live "GET DATABASE SCRIPT" rows with the backup's script section, skipping
     * COMMENT lines on both sides; the stream must sit just after the header openBackup reads. It
     * returns false on any differing line, on extra live rows, on extra non-comment backup lines
     * or on any exception.
     */
    private boolean matchesScript(Connection c, StreamValueReader in) {
        try{
            Statement stmt = c.createStatement();
            ResultSet rs = stmt.executeQuery("GET DATABASE SCRIPT");
            int backupLines = in.readLength();
            while(running && rs.next()){
                String l1 = rs.getString(1);
                if(l1.startsWith("COMMENT"))
                    continue;
                String l2 = null;
                // Advances through the backup's counted lines to the next non-comment one; if they
                // run out, l2 stays null or a comment and the comparison fails.
                while(backupLines > 0){
                    --backupLines;
                    l2 = in.readString();
                    if(!l2.startsWith("COMMENT"))
                        break;
                }
                if(!l1.equals(l2)){
                    stmt.close();
                    return false;
                }
            }
            // A further row here means the live script has more statements than the backup.
            boolean eof = rs.next();
            stmt.close();
            if(eof)
                return false;
            while(backupLines > 0){
                --backupLines;
                String line = in.readString();
                if(!line.startsWith("COMMENT"))
                    return false;
            }
            return true;
        }
        catch(Exception e){ return false; }
    }

    /**
     * Connects to the real database rather than the scratch one, so nothing is modified; any
     * failure reports false.
     */
    public boolean verify() {
        try{
            Connection conn = connect(url);
            StreamValueReader backup = null;
            try{
                backup = openBackup();
                return matchesScript(conn, backup);
            }
            finally{
                conn.close();
                if(backup != null)
                    backup.close();
            }
        }
        catch(Exception e){ return false; }
    }

    private Map<String,TableDef> loadTableDefs(Connection conn, KeyStateMap keyState)
            throws SQLException {
        // The CHECKPOINT is issued before the definitions are read and before openTables opens the
        // scratch page file directly.
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("CHECKPOINT");
        stmt.close();
        HashMap<String,TableDef> defs = new HashMap<String,TableDef>();
        // Definitions are keyed by table name; a repeated name keeps the last one read.
        for(Object def : SchemaDumper.readColumns(conn, keyState))
            defs.put(((TableDef)def).getName(), (TableDef)def);
        SchemaDumper.readIndexes(conn, defs, keyState);
        return defs;
    }

    /**
     * All tables share one PageFile and NodeQueue on the scratch database's PAGES.dat.
     */
    private Map<String,Table> openTables(Map<String,TableDef> tableDefs, KeyStateMap keyState)
            throws IOException {
        File pageFile = new File(tempDbPath, "PAGES.dat");
        PageFile pages = new PageFile(pageFile, 0);
        NodeQueue nodeQueue = new NodeQueue(256);
        Map<String,Table> tables = new HashMap<String,Table>();
        for(Map.Entry<String,TableDef> entry : tableDefs.entrySet()){
            String name = entry.getKey();
            System.out.println("Open " + name + "...");
            tables.put(name, new Table(pages, nodeQueue, entry.getValue(), keyState));
        }
        return tables;
    }

    /**
     * Reads a statement count and executes that many statements, printing progress at most about
     * once a second; cancel stops it between statements.
     */
    private void createDatabase(Connection conn, StreamValueReader in)
            throws IOException, SQLException {
        String message = "Creando base de datos... ";
        System.out.println(message);
        Statement stmt = conn.createStatement();
        int count = in.readLength();
        for(int i = 0; i < count && running; i++){
            if(shouldReportProgress())
                reportProgress(message + i + " / " + count);
            stmt.executeUpdate(in.readString());
        }
        stmt.close();
    }

    /**
     * Optional sections appear in a fixed order, users and then procedures, and must be followed
     * by the "SYS.TABLES" marker or the file is treated as corrupt. Sections are consumed even
     * when execute is false, keeping the stream aligned for the tables.
     */
    private void restoreScripts(Connection conn, StreamValueReader in, boolean execute)
            throws IOException, SQLException {
        String script = in.readString();
        if(script.equals("BD4_USERS")){
            restoreUsers(conn, in, execute);
            script = in.readString();
        }
        if(script.equals("SYS.PROCEDURES")){
            restoreProcedures(conn, in, execute);
            script = in.readString();
        }
        if(!script.equals("SYS.TABLES"))
            failCorrupt();
    }

    /**
     * Reads the users layout: count, then statements, with 16 password bytes after each "CREATE
     * USER name,? ..." statement. The bytes are consumed even when execute is false. A failing
     * statement is printed and skipped, so one bad user does not stop the rest.
     */
    private void restoreUsers(Connection conn, StreamValueReader in, boolean execute)
            throws SQLException {
        if(execute)
            System.out.println("Creando usuarios y permisos...");
        Statement stmt = conn.createStatement();
        // One 16-byte buffer is reused for every password.
        byte[] password = new byte[16];
        int count = in.readLength();
        for(int i = 0; running && i < count; i++){
            String sql = in.readString();
            boolean hasPassword = sql.startsWith("CREATE USER ");
            int index = sql.indexOf(",");
            hasPassword = hasPassword && index > 0 &&
                sql.substring(index, index + 3).equals(",? ");
            if(hasPassword)
                in.readBytes(password);
            if(!execute)
                continue;
            PreparedStatement pstmt = null;
            try{
                if(hasPassword){
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setObject(1, password);
                    pstmt.executeUpdate();
                    pstmt.close();
                }
                else
                    stmt.executeUpdate(sql);
            }
            catch(SQLException e){
                System.out.println("\n" + sql);
                System.out.println(e);
            }
            finally{
                if(pstmt != null)
                    pstmt.close();
            }
        }
        stmt.close();
    }

    /**
     * Each entry is a procedure name, a length and that many bytes, passed as the parameter of
     * "CREATE PROCEDURE name,?". Entries are read even when not executed.
     */
    private void restoreProcedures(Connection conn, StreamValueReader in, boolean execute)
            throws IOException, SQLException {
        if(!running)
            return;
        String verb = execute ? "Restore" : "Leyendo";
        String message = verb + "  " + "SYS.PROCEDURES" + "... ";
        System.out.println(message);
        int count = in.readLength();
        for(int i = 0; running && i < count; i++){
            if(shouldReportProgress())
                reportProgress(message + i + " / " + count);
            String name = in.readString();
            byte[] data = readBlock(in, in.readLength());
            if(!execute)
                continue;
            PreparedStatement pstmt = conn.prepareStatement("CREATE PROCEDURE " + name + ",?");
            pstmt.setObject(1, data);
            pstmt.executeUpdate();
            pstmt.close();
        }
    }

    /**
     * A negative length counts as corruption; zero returns an empty array. Data is read in chunks
     * of at most 8192 bytes, and the last chunk is resized because readBytes fills the whole
     * array, e.g. 20000 reads 8192, 8192 and 3616.
     */
    private byte[] readBlock(StreamValueReader in, int length) throws IOException {
        if(length < 0)
            failCorrupt();
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while(remaining > 0){
            int n = Math.min(remaining, chunk.length);
            if(n != chunk.length)
                chunk = new byte[n];
            in.readBytes(chunk);
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }

    /**
     * The backup's table count must equal the number of tables the schema script created; entries
     * are matched by name, so their order in the file does not matter.
     */
    private void restoreTables(Map<String,TableDef> tableDefs, KeyStateMap keyState,
            StreamValueReader in) throws IOException {
        if(!running)
            return;
        Map<String,Table> tables = openTables(tableDefs, keyState);
        if(tables.size() != in.readLength())
            failCorrupt();
        for(int i = 0; running && i < tables.size(); i++)
            restoreTable(tables, in);
    }

    /**
     * Each entry is a table name, a row count and the rows. Version 1 rows are decoded with a
     * converted definition and copied column by column into a record of the real definition.
     * Indexes are rebuilt once after all inserts.
     */
    private void restoreTable(Map<String,Table> tables, StreamValueReader in)
            throws IOException {
        String tableName = in.readString();
        int rows = in.readLength();
        String message = "Restore " + tableName + "... ";
        System.out.println(message);
        Table table = tables.get(tableName);
        if(table == null)
            throw new IOException("No existe la tabla " + tableName);
        TableDef srcDef = table.getSchema();
        TableDef def = srcDef;
        if(backupVersion == 1)
            def = convertTableDef(srcDef);
        boolean checkStrings = backupVersion < 4;
        TableWriter writer = table.openWriter();
        // The null-column bit array is sized once and passed to every Record read.
        lib.util.BitArray nullColumns = new lib.util.BitArray(def.getColumnCount());
        for(int i = 0; running && i < rows; i++){
            if(shouldReportProgress())
                reportProgress(message + i + " / " + rows);
            Record record = new Record(def, in, nullColumns, checkStrings);
            if(backupVersion == 1){
                Record oldRecord = new Record(srcDef);
                for(int j = 0; j < srcDef.getColumnCount(); j++)
                    oldRecord.setValue(j, record.getValue(j), false);
                record = oldRecord;
            }
            writer.insertRow(record);
        }
        writer.rebuildIndexes();
        writer.close();
    }

    // Definition used to read the rows of a version 1 backup
    private TableDef convertTableDef(TableDef def){
        // DECIMAL and NUMERIC sizes become -1, and CHAR or VARCHAR sizes above 1 grow by one, e.g.
        // VARCHAR(10) is read as 11 while CHAR(1) stays 1.
        TableDef newDef = new TableDef(def.getCreator(), def.getAlias(), null);
        for(int i = 0; i < def.getColumnCount(); i++){
            Column col = def.getColumn(i);
            ColumnType type = col.getType();
            int sqlType = type.getSqlType();
            int size = type.getPrecision();
            if(sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)
                size = -1;
            else if(size > 1 && (sqlType == Types.CHAR || sqlType == Types.VARCHAR))
                size++;
            newDef.addColumn(col.getName(), sqlType, size, true);
        }
        return newDef;
    }

    private Connection connect(String url) throws SQLException {
        // Every connection logs in as DBA with the password given to the constructor.
        return new RemoteConnection(url, "DBA", password);
    }

    /**
     * The header is the string "BD4_BACKUP", a version from 1 to 4, then "BD4_SCRIPT"; on a bad
     * header the stream is closed before the exception leaves. It also sets backupVersion,
     * including when called from verify.
     */
    private StreamValueReader openBackup() throws IOException {
        StreamValueReader in = new StreamValueReader(new GZIPInputStream(new FileInputStream(backupFile)));
        try{
            if(!in.readString().equals("BD4_BACKUP"))
                throw new IOException(backupFile + " no es una copia de seguridad BD4.");
            backupVersion = in.readLength();
            if(backupVersion < 1 || backupVersion > 4)
                throw new IOException("Versión errónea de copia de seguridad: " + backupVersion);
            if(!in.readString().equals("BD4_SCRIPT"))
                failCorrupt();
        }
        catch(IOException e){
            in.close();
            throw e;
        }
        return in;
    }

    /**
     * Always throws; callers continue after it only to satisfy the compiler's flow checks.
     */
    private void failCorrupt() throws IOException {
        throw new IOException("El fichero " + backupFile + " está corrupto.");
    }

    /**
     * True once more than 1000 ms have passed since the last printed progress line.
     */
    private boolean shouldReportProgress(){
        return System.currentTimeMillis() - lastProgressTime > 1000;
    }

    private void reportProgress(String message) throws IOException {
        // A pending stdout task from PlatformUtil aborts the restore with an IOException; the
        // timestamp is updated only when a line is printed.
        if(lib.util.PlatformUtil.hasStdoutPendingTask())
            throw new IOException("Se ha cancelado el proceso.");
        lastProgressTime = System.currentTimeMillis();
        System.out.println(message);
    }

    /**
     * Loops stop at their next check and run returns without replacing the original.
     */
    public void cancel(){
        running = false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T)thrown;
    }
}
