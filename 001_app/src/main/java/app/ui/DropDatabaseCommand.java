package app.ui;

import java.io.File;
import java.util.Iterator;

public class DropDatabaseCommand {

    /**
     * Only DBA may drop a database. The name is DbPaths.databaseNameFrom of the current database
     * followed by the code 59 token.
     */
    public static void dropDatabase(DatabaseSession connection, Iterator iter) {
        if (!connection.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        SqlToken token = (SqlToken) iter.next();
        if (token.getCode() != 59)
            throw new StatementException();

        String currentDbName = connection.getDatabaseName();
        String dbName = DbPaths.databaseNameFrom(currentDbName) + token.toString();
        deleteDatabaseFiles(dbName);
    }

    /**
     * Borra todos los ficheros de una base de datos tras forzar su aviso de
     * cierre.
     * @param dbName
     *            Nombre de la base de datos.
     * @throws DbException
     *             si no se pudieron bloquear todos los ficheros de la base de
     *             datos.
     */
    public static void deleteDatabaseFiles(String dbName) {
        // Avisar al cierre de todas las referencias pendientes a ficheros que
        // queremos borrar...
        System.gc();
        // Requests collection and yields so that unreferenced open files may be closed before the
        // renames.
        Thread.yield();
        File dir = new File(DbPaths.getBaseDirectory() + dbName);
        if (!dir.exists()) {
            throw new DbException("La base de datos '" + dbName + "' no existe o está referenciada mediante un enlace.");
        }
        // Cambiar nombre del directorio y todos sus ficheros y eliminarlos
        File newDir = new File(DbPaths.getBaseDirectory() + dbName + ".drop");
        // Renaming the directory first detects a database in use. On failure nothing has changed
        // yet.
        if (!dir.renameTo(newDir)) {
            throwDeleteInUse(dbName);
        }
        File[] oldFiles = newDir.listFiles();
        File[] newFiles = new File[oldFiles.length];
        // Cambiar el nombre de todos los archivos del directorio
        boolean fail = false;
        int lastIndex = 0;
        // Each file is renamed to "<name>.drop" after a stale target is deleted. On the first
        // failure, the files renamed so far and the directory are renamed back, then the in-use
        // error is thrown. A failed restore gives the incomplete error instead.
        for (int i = 0; i < oldFiles.length; i++) {
            newFiles[i] = new File(oldFiles[i].getPath() + ".drop");
            newFiles[i].delete();
            if (!oldFiles[i].renameTo(newFiles[i])) {
                fail = true;
                lastIndex = i;
                break;
            }
        }
        if (fail) {
            // Restaurar archivos ya renombrados
            for (int i = 0; i < lastIndex; i++) {
                if (!newFiles[i].renameTo(oldFiles[i])) {
                    throwDeleteIncomplete(dbName);
                }
            }
            // Restaurar el nombre de la carpeta y avisar al usuario
            if (!newDir.renameTo(dir))
                throwDeleteIncomplete(dbName);
            throwDeleteInUse(dbName);
        }
        // Eliminar todo el directorio (incluyendo subdirectorios)
        File subDir = new File(newDir, "wal.drop");
        if (subDir.exists()) {
            File[] files = subDir.listFiles();
            for (File file : files) {
                if (!file.delete()) {
                    throwDeleteIncomplete(dbName);
                }
            }
        }
        for (File file : newFiles) {
            if (!file.delete())
                throwDeleteIncomplete(dbName);
        }
        if (!newDir.delete())
            throwDeleteIncomplete(dbName);
    }

    private static void throwDeleteIncomplete(String dbName) {
        throw new DbException("No se ha podido eliminar completamente la base de datos '" + dbName + "'.");
    }

    private static void throwDeleteInUse(String dbName) {
        throw new DbException("No se ha podido eliminar la base de datos '" + dbName
                + "'. Es posible que algún usuario esté conectado.");
    }
}
