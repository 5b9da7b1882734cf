/*
 * Finds database directories under the program's base directory, checks database names and JDBC
 * URLs, and handles a BD4.ok marker inside a database directory. resolveDatabaseDir builds every
 * candidate path from getBaseDirectory. touchMarker stamps the marker with the time that
 * dataFilesTimestamp picks from the data files.
 */
package app.ui;

import java.io.File;
import java.io.IOException;

public class DbPaths {
    /**
     * Prefers an existing "home" subdirectory, returned with a trailing separator; the file system
     * is checked again on every call.
     */
    public static String getBaseDirectory() {
        String location = AppLocation.getDirectory();
        File homeDir = new File(location + "home");
        if (homeDir.isDirectory() && homeDir.exists()) {
            location = homeDir.getPath() + File.separator;
        }
        return location;
    }

    /**
     * Tries, in order, the directory itself, the target of a "name.lnk" shortcut, and a
     * "name.inst" directory renamed into place. If "name.bd4" or a creation script is present, the
     * path is returned with a trailing separator even when it still does not exist; otherwise
     * NoDatabaseException is thrown. "12/CONT" maps to the subdirectory CONT inside 12.
     */
    public static String resolveDatabaseDir(String name) throws IOException {
        name = name.replace('/', File.separatorChar);
        File location = new File(getBaseDirectory() + name);
        
        if (!location.exists()) {
            File linkFile = new File(getBaseDirectory() + name + ".lnk");
            if (linkFile.exists()) {
                String linkedPath = ShortcutResolver.resolveShortcut(linkFile);
                location = new File(linkedPath);
            }
        }
        
        if (!location.exists()) {
            File tempDir = new File(getBaseDirectory() + name + ".inst");
            if (tempDir.exists()) {
                tempDir.renameTo(location);
            }
        }
        
        File oldDir = new File(getBaseDirectory() + name + ".bd4");
        if (location.exists() || oldDir.exists() || hasScript(name)) {
            return location.getPath() + File.separator;
        }
        throw new NoDatabaseException(name);
    }

    /**
     * Guion de creación de una base de datos que el programa trae como recurso (p.e. CONT.sql);
     * DatabaseVersion la crea desde él en su primera apertura.
     */
    static String scriptResource(String name) {
        return "/apl/cont/prog/" + name + ".sql";
    }

    /**
     * True when the script is on the class path, so a database that has not been created yet still
     * counts as present.
     */
    static boolean hasScript(String name) {
        return DbPaths.class.getResource(scriptResource(name)) != null;
    }

    public static String normalizeUrl(String url) {
        if (!url.startsWith("jdbc:bd4://")) {
            throw new RuntimeException("URL incorrecta: " + url);
        }
        
        int pathStart = url.lastIndexOf('/');
        int prevSlash = url.lastIndexOf('/', pathStart - 1);
        String community = url.substring(prevSlash + 1, pathStart);
        if (community.length() > 0) {
            if (community.indexOf(":") != -1) {
                community = "";
            } else {
                for (int i = 0; i < community.length(); i++) {
                    char c = community.charAt(i);
                    if (!Character.isDigit(c)) {
                        throw new RuntimeException("URL incorrecta: " + url);
                    }
                }
                
                // The round trip rejects leading zeros such as "012"; a number too large for an
                // int makes parseInt throw NumberFormatException.
                if (!community.equals(Integer.toString(Integer.parseInt(community)))) {
                    throw new RuntimeException("URL incorrecta: " + url);
                }
                
                community = community + '/';
            }
        }
        return community + url.substring(pathStart + 1);
    }

    /**
     * Returns the community prefix with its slash, "12/" for "12/CONT", or "" when there is no
     * slash, since indexOf then gives -1.
     */
    public static String databaseNameFrom(String dbName) {
        validateDbName(dbName);
        return dbName.substring(0, dbName.indexOf('/') + 1);
    }

    /**
     * Allows at most one '/', with a canonical decimal number before it and only letters, digits
     * or '_' after it. Without a slash, commPos is -1 and the last loop checks the whole name.
     * "/CONT" has an empty prefix, which parseInt rejects.
     */
    public static void validateDbName(String dbName) {
        int commPos = dbName.indexOf('/');
        if (commPos != -1) {
            if (dbName.indexOf('/', commPos + 1) != -1) {
                throw invalidNameError(dbName);
            }
            
            for (int i = 0; i < commPos; i++) {
                char cx = dbName.charAt(i);
                if (!Character.isDigit(cx)) {
                    throw invalidNameError(dbName);
                }
            }
            String community = dbName.substring(0, commPos);
            if (!community.equals(Integer.toString(Integer.parseInt(community)))) {
                throw invalidNameError(dbName);
            }
        }

        for(int i = commPos + 1; i < dbName.length(); ++i) {
            char c = dbName.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                throw invalidNameError(dbName);
            }
        }

    }

    private static RuntimeException invalidNameError(String dbName) {
        return new RuntimeException("'" + dbName + "' no es un " + "nombre válido de base de datos.");
    }

    /**
     * Any exception from the lookup, such as NoDatabaseException or an unreadable shortcut, gives
     * false.
     */
    public static boolean isDatabase(String dbName) {
        try {
            resolveDatabaseDir(dbName);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static File markerFile(String directory) {
        return new File(directory, "BD4.ok");
    }

    public static void touchMarker(String directory) {
        try {
            File marker = markerFile(directory);
            long lastModified = dataFilesTimestamp(directory);
            marker.createNewFile();
            marker.setLastModified(lastModified);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns false only when no marker existed. A read-only marker stays and counts as present,
     * and a failed delete of an existing marker still returns true.
     */
    public static boolean removeMarker(String directory) {
        File marker = markerFile(directory);
        return marker.exists() && !marker.canWrite() || marker.delete() || marker.exists();
    }

    public static boolean hasMarker(String directory) {
        return markerFile(directory).exists();
    }

    /**
     * Uses the first file found in this order, not the newest one; returns 0 when none exists.
     */
    public static long dataFilesTimestamp(String directory) {
        File file;
        if ((file = new File(directory, "WAL.dat")).exists()) {
            return file.lastModified();
        }
        
        if ((file = new File(directory, "PAGES.map")).exists()) {
            return file.lastModified();
        }
        
        if ((file = new File(directory, "PAGES.dat")).exists()) {
            return file.lastModified();
        }
        
        if ((file = new File(directory, "BD4.version")).exists()) {
            return file.lastModified();
        }

        return 0L;
    }

}
