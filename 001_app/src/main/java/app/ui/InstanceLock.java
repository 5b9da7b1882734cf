/*
 * Takes an exclusive OS lock on BD4.lock in the base directory so a second process cannot take it,
 * then writes a random session key to BD4.key. The stream and the lock sit in static fields so the
 * lock lasts for the whole process. A successful acquisition registers LockReleaseHook to undo
 * both at shutdown.
 */
package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.sql.SQLException;

public class InstanceLock {

    static final File lockFile;
    static final File keyFile;
    static FileOutputStream lockStream;
    private static FileLock fileLock;
    private static Boolean lockHeld;

    static {
        lockFile = new File(DbPaths.getBaseDirectory() + "BD4.lock");
        keyFile = new File(DbPaths.getBaseDirectory() + "BD4.key");
    }

    /**
     * True when tryLock succeeded or when the lock file is absent afterwards. tryLock yields null
     * while another process holds the lock, and errors are swallowed. The assertion expects one
     * call per process.
     */
    public static boolean tryAcquireLock() {
        synchronized (lockFile) {
            assert lockHeld == null;
            
            try {
                
                if (lockStream == null) {
                    lockStream = new FileOutputStream(lockFile);
                }
                
                if (fileLock == null) {
                    FileChannel channel = lockStream.getChannel();
                    fileLock = channel.tryLock();
                }
            } catch (Exception ignored) {
            }
            
            lockHeld = !lockFile.exists() || fileLock != null;
            if (lockHeld) {
                Runtime.getRuntime().addShutdownHook(new LockReleaseHook());
            }
            
            return lockHeld;
        }
    }

    /**
     * Throws an undeclared SQLException through rethrow when another process holds the lock.
     * Returns 0 without a key when the lock stream could not be opened. Otherwise it writes the
     * key as the first four bytes of BD4.key, big-endian as writeInt writes it.
     */
    public static int writeSessionKey() {
        try {
            if (!tryAcquireLock()) {
                throwSqlException("No se puede ejecutar este programa más de una vez al mismo tiempo porque se dañaría la base de datos.");
            }
            
            if (lockStream == null) {
                return 0;
            }
            
            try {
                int key = new SecureRandom().nextInt();
                RandomAccessFile file = new RandomAccessFile(keyFile, "rw");
                try {
                    file.writeInt(key);
                } finally {
                    file.close();
                }
                return key;
            } catch (IOException e) {
                throw InstanceLock.toSqlException(e);
            }
            
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Keeps the original stack trace; the message is ex.toString() and no cause is set.
     */
    private static SQLException toSqlException(Throwable ex) {
        if (ex instanceof SQLException) {
            return (SQLException) ex;
        }
        SQLException sqlEx = new SQLException(ex.toString());
        sqlEx.setStackTrace(ex.getStackTrace());
        return sqlEx;
    }


    private static void throwSqlException(String message) throws SQLException {
        throw new SQLException(message);
    }


    /**
     * The cast is unchecked under erasure, so t leaves as it is, checked or not; the return type
     * only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
