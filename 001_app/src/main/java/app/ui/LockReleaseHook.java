/*
 * Shutdown hook that closes the lock stream, releasing its file lock, then deletes the lock and
 * key files.
 */
package app.ui;

import java.io.IOException;

final class LockReleaseHook extends Thread {

    @Override
    public void run() {
        try {
            if (InstanceLock.lockStream != null) {
                InstanceLock.lockStream.close();
            }
        } catch (IOException ignored) {
        }
        InstanceLock.lockFile.delete();
        InstanceLock.keyFile.delete();
    }
    
}
