/*
 * Common lock handle interface; NONE is a shared handle that never holds anything.
 */
package app.ui;

public interface LockHandle {

    LockHandle NONE = new NoOpLockHandle();

    boolean isAcquired();

    boolean hasWaited();

    void release();

}
