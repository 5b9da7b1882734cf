/*
 * Handle for one key lock from KeyedLockManager; releasing it lowers the manager's per-thread hold
 * count, cancels the group request and drops the key's group once nobody holds it.
 */
package app.ui;

final class KeyedLockHandle
        implements LockHandle {

    final KeyedLockManager manager;
    private Object key;
    private LockRequest request;
    /**
     * The manager sets this to whether the global gate had to wait, and hasWaited reports it.
     */
    private boolean reentrant;
    private Thread owner;

    KeyedLockHandle(KeyedLockManager manager, Object key,
            LockHandle request, boolean reentrant) {
        this.manager = manager;
        this.key = key;
        this.request = (LockRequest) request;
        this.reentrant = reentrant;
        this.owner = Thread.currentThread();
    }

    public boolean isAcquired() {
        return request == null ? false : request.isAcquired();
    }

    public boolean hasWaited() {
        return reentrant || (request != null && request.hasWaited());
    }

    public void release() {
        manager.globalGroup.lockGroup();
        try {
            releaseOnce();
        } finally {
            manager.globalGroup.unlockGroup();
        }
    }

    /**
     * Caller must hold the manager's shared lock; the fields are cleared in finally, so a second
     * release returns at once.
     */
    private void releaseOnce() {
        if (request == null) {
            return;
        }
        try {
            LockGroup group = (LockGroup) manager.groups.get(key);
            // Uses the stored owner, so a release from another thread still lowers the count of
            // the thread that locked.
            manager.exitThread(owner);
            request.cancel();
            if (group != null && !group.hasHolders()) {
                if (group != manager.groups.remove(key)) {
                    throw new AssertionError();
                }
            }
        } finally {
            this.key = null;
            this.request = null;
            this.owner = null;
        }
    }
}
