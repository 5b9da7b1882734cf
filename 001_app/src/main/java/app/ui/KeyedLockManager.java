/*
 * Hands out per-key read or write locks plus a global lock over all keys, built from LockGroup
 * objects that share one lock with globalGroup. The public methods take that shared lock, and the
 * private try methods do the work. A key lock first passes through globalGroup as a gate, while a
 * global lock holds globalGroup and briefly takes every key group in turn. Per-thread hold counts
 * in threadDepth let a thread that already holds key locks skip the gate, and
 * KeyedLockHandle.release lowers them through exitThread.
 */
package app.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class KeyedLockManager {

    final LockGroup globalGroup;
    /**
     * Maps each key to its LockGroup; entries are made on demand and removed once a group has no
     * holders.
     */
    final Map groups = new HashMap();
    private final Map threadDepth = new HashMap();

    public KeyedLockManager(LockGroup parent) {
        this.globalGroup = new LockGroup(parent);
    }

    public void lockAll() {
        globalGroup.lockGroup();
    }

    public void unlockAll() {
        globalGroup.unlockGroup();
    }

    /**
     * Locks a particular key.
     *
     * @param exclusive Whether exclusive (write)
     * @param key Key
     * @return LockHandle
     */
    public LockHandle lockKey(boolean exclusive, Object key, LockWaitCancelCheck cancelCheck)
            throws InterruptedException {
        globalGroup.lockGroup();
        try {
            return tryLockKey(exclusive, key, cancelCheck);
        } finally {
            globalGroup.unlockGroup();
        }
    }

    /**
     * Locks all groups.
     *
     * @param exclusive Whether exclusive (write)
     * @param cancelCheck Abort check, or null
     * @return LockHandle
     */
    public LockHandle lockGlobal(boolean exclusive, LockWaitCancelCheck cancelCheck)
            throws InterruptedException {
        globalGroup.lockGroup();
        try {
            return tryLockGlobal(exclusive, cancelCheck);
        } finally {
            globalGroup.unlockGroup();
        }
    }

    private LockHandle tryLockKey(boolean exclusive, Object key, LockWaitCancelCheck cancelCheck) {
        boolean waited = false;
        // While any thread holds the global group, a new request on it waits for that holder; it
        // is cancelled at once, so it acts only as a gate. A thread whose existing holds cover
        // this mode skips the gate: one holding an exclusive key lock, or one asking for a shared
        // lock while holding any.
        if (globalGroup.hasHolders() && !isThreadHolding(exclusive)) {
            LockHandle lock1 = globalGroup.tryGrant(exclusive, cancelCheck);
            if (!lock1.isAcquired()) {
                return LockHandle.NONE;
            }
            waited = lock1.hasWaited();
            ((LockRequest) lock1).cancel();
        }
        LockGroup group = groupFor(key);
        LockHandle lock = group.tryGrant(exclusive, cancelCheck);
        if (lock.isAcquired()) {
            enterThread(exclusive);
            return new KeyedLockHandle(this, key, lock, waited);
        }
        // A failed request can leave a freshly created, empty group, so it is taken out of the map
        // again.
        if (!group.hasHolders()) {
            if (group != groups.remove(key)) {
                throw new AssertionError();
            }
        }
        return LockHandle.NONE;
    }

    private LockHandle tryLockGlobal(boolean exclusive, LockWaitCancelCheck cancelCheck) {
        LockHandle globalHandle = globalGroup.tryGrant(exclusive, cancelCheck);
        if (!globalHandle.isAcquired()) {
            return LockHandle.NONE;
        }
        boolean success = false;
        try {
            // Each key group is granted and at once cancelled, so the scan waits out current key
            // holders. Waiting releases the shared lock, and groups can change meanwhile, so after
            // any wait the scan starts over.
            for (boolean retry = true; retry;) {
                retry = false;
                for (Iterator it = groups.values().iterator(); it.hasNext();) {
                    LockGroup group = (LockGroup) it.next();
                    LockHandle h = group.tryGrant(exclusive, cancelCheck);
                    if (h.isAcquired()) {
                        LockRequest g = ((LockRequest) h);
                        g.cancel();
                        if (g.hasWaited()) {
                            retry = true;
                            break;
                        }
                    }
                }
            }
            success = true;
            return globalHandle;
        } finally {
            // If a wait throws, the global request is cancelled so the global group is not left
            // held.
            if (!success) {
                ((LockRequest) globalHandle).cancel();
            }
        }
    }

    /**
     * New groups take globalGroup as parent, so they share its lock and thread registry.
     */
    private LockGroup groupFor(Object key) {
        LockGroup group = (LockGroup) groups.get(key);
        if (group == null) {
            group = new LockGroup(globalGroup);
            groups.put(key, group);
        }
        return group;
    }

    private boolean isThreadHolding(boolean exclusive) {
        ThreadHold hold = (ThreadHold) threadDepth.get(Thread.currentThread());
        assert hold == null || hold.holdCount > 0;
        return hold != null && (hold.exclusive || !exclusive);
    }

    /**
     * A thread's first hold creates a ThreadHold with count 1; later holds add one, and exclusive
     * stays set once true.
     */
    private void enterThread(boolean exclusive) {
        Thread thread = Thread.currentThread();
        ThreadHold hold = (ThreadHold) threadDepth.get(thread);
        if (hold == null) {
            threadDepth.put(thread, new ThreadHold(exclusive));
        } else {
            hold.exclusive |= exclusive;
            ++hold.holdCount;
        }
    }

    /**
     * A null thread is ignored; at zero the entry is removed, so isThreadHolding reports false
     * again.
     */
    void exitThread(Thread thread) {
        if (thread != null) {
            ThreadHold hold = (ThreadHold) threadDepth.get(thread);
            if (hold != null) {
                --hold.holdCount;
                if (hold.holdCount == 0) {
                    threadDepth.remove(thread);
                } else {
                    assert hold.holdCount > 0;
                }
            }
        }
    }

}
