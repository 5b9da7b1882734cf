/*
 * Handle that reports nothing acquired and never waited, and ignores release; it backs
 * LockHandle.NONE.
 */
package app.ui;

final class NoOpLockHandle
        implements LockHandle {

    public boolean isAcquired() {
        return false;
    }

    public boolean hasWaited() {
        return false;
    }

    public void release() {
    }
}
