/*
 * Implements a read/write lock with a FIFO wait queue and deadlock detection. A group and every
 * group built from it share one ReentrantLock and one map from thread to the groups it holds.
 * tryGrant calls requestGrant to register the caller's LockRequest and decide whether it is
 * granted at once. A waiting request is checked for deadlock and then blocks in awaitGrant until
 * LockRequest.cancel on another request grants it. Callers must hold the shared lock around
 * tryGrant, as acquire does.
 */
package app.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class LockGroup {

    final ReentrantLock lock;
    final Condition available;
    /**
     * exclusiveCount counts granted requests, and sharedCount counts exclusive requests, granted
     * or queued. So a shared request is granted when sharedCount is 0, and an exclusive one only
     * when both counts are 0.
     */
    int exclusiveCount = 0;
    int sharedCount = 0;
    LinkedList queue;
    /**
     * Maps each thread to its single LockRequest in this group.
     */
    final Map holders = new HashMap();

    private final Map threadGroups;

    public LockGroup() {
        this(null);
    }

    public LockGroup(LockGroup parent) {
        if (parent == null) {
            lock = new ReentrantLock();
            threadGroups = new HashMap();
        } else {
            lock = parent.lock;
            threadGroups = parent.threadGroups;
        }
        available = lock.newCondition();
    }

    public void lockGroup() {
        lock.lock();
    }

    public void unlockGroup() {
        lock.unlock();
    }

    public boolean hasHolders() {
        lock.lock();
        try {
            return !holders.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    public LockHandle acquire(boolean exclusive,
            LockWaitCancelCheck cancelCheck) throws InterruptedException {
        lock.lock();
        try {
            return tryGrant(exclusive, cancelCheck);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns NONE when the thread already holds this group in an equal or stronger mode.
     */
    protected LockHandle tryGrant(boolean exclusive,
            LockWaitCancelCheck cancelCheck) {
        LockHandle req = requestGrant(exclusive);
        if (req.isAcquired()) {
            LockRequest g = (LockRequest) req;
            if (g.state == LockRequest.WAITING) {
                checkDeadlock(g);
                g.awaitGrant(cancelCheck);
            }
            registerThread(g.owner);
        }
        return req;
    }

    /**
     * A thread holding a shared request that asks for exclusive is upgraded: its request becomes
     * exclusive and waiting and stops counting as granted. Example: two threads hold shared
     * (exclusiveCount 2, sharedCount 0); one upgrades, giving exclusiveCount 1 and sharedCount 1,
     * so it queues.
     */
    private LockHandle requestGrant(boolean exclusive) {
        Thread thread = Thread.currentThread();
        LockRequest req = (LockRequest) holders.get(thread);
        if (req == null) {
            req = new LockRequest(this, exclusive, thread);
            holders.put(thread, req);
        } else if (req.exclusive || !exclusive) {
            return LockHandle.NONE;
        } else {
            req.exclusive = req.upgrading = true;
            req.state = LockRequest.WAITING;
            --exclusiveCount;
        }

        if (exclusive) {
            if (exclusiveCount == 0 && sharedCount == 0) {
                req.state = LockRequest.GRANTED;
            }
            ++sharedCount;
        } else if (sharedCount == 0) {
            req.state = LockRequest.GRANTED;
        }
        if (req.state == LockRequest.WAITING) {
            enqueue(req);
        } else if (req.state == LockRequest.GRANTED) {
            ++exclusiveCount;
        } else {
            throw new AssertionError();
        }
        return req;
    }

    private void enqueue(LockRequest req) {
        if (queue == null) {
            queue = new LinkedList();
        }
        queue.add(req);
    }

    private void registerThread(Thread thread) {
        HashSet set = (HashSet) threadGroups.get(thread);
        if (set == null) {
            set = new HashSet();
            threadGroups.put(thread, set);
        }
        set.add(this);
    }

    void unregisterThread(Thread thread) {
        HashSet set = (HashSet) threadGroups.get(thread);
        if (set != null) {
            set.remove(this);
            if (set.isEmpty()) {
                threadGroups.remove(thread);
            }
        }
    }

    private void checkDeadlock(LockRequest req) {
        // An upgrade while another exclusive request exists (sharedCount above 1) is treated as a
        // deadlock; otherwise the wait graph is searched.
        boolean deadLock = (req.upgrading && sharedCount > 1);
        LockRequest newRequest = req.upgrading ? req : null;
        HashSet trace = new HashSet();

        if (deadLock || reachesCycle(trace, this, newRequest)) {
            // A failed upgrade falls back to the shared hold it had. Any other request is
            // cancelled and leaves the queue before the exception is thrown.
            if (req.upgrading) {
                req.exclusive = req.upgrading = false;
                req.state = LockRequest.GRANTED;
                ++exclusiveCount;
                --sharedCount;
                queue.remove(req);
            } else {
                req.state = LockRequest.CANCELED;
                req.cancel();
            }
            throw new DbException("Se ha producido un interbloqueo.");
        }
    }

    /**
     * Depth-first search in which trace holds the groups on the current path, and revisiting one
     * means a cycle. Edges go from a group to every group held by a thread queued on it. The edge
     * from the upgrading request back to this group is skipped, since its owner already holds this
     * group.
     */
    private boolean reachesCycle(HashSet trace, LockGroup group,
            LockRequest newRequest) {
        if (!trace.add(group)) {
            return true;
        }
        if (group.queue != null) {
            for (Iterator it = group.queue.iterator(); it.hasNext();) {
                LockRequest req = (LockRequest) it.next();
                HashSet groups = (HashSet) threadGroups.get(req.owner);
                if (groups == null) {
                    continue;
                }
                for (Iterator it2 = groups.iterator(); it2.hasNext();) {
                    LockGroup nextGroup = (LockGroup) it2.next();
                    if (nextGroup == this && req == newRequest) {
                    } else {
                        if (reachesCycle(trace, nextGroup, newRequest)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Removing on the way back keeps trace to the current path, so a group reached by two
        // routes is not taken for a cycle.
        trace.remove(group);
        return false;
    }

    /**
     * A null list is ignored; otherwise every handle is released and the list is emptied.
     */
    public static void releaseAll(List locks) {
        if (locks != null) {
            for (Iterator it = locks.iterator(); it.hasNext();) {
                LockHandle lock = (LockHandle) it.next();
                lock.release();
            }
            locks.clear();
        }
    }
}
