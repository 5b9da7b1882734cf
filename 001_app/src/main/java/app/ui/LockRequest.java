package app.ui;

import java.util.concurrent.TimeUnit;

public final class LockRequest
        implements LockHandle {

    final LockGroup group;
    Thread owner;
    boolean exclusive;
    boolean upgrading;
    private boolean waiting;
    /**
     * WAITING, GRANTED or CANCELED.
     */
    byte state;
    static final byte WAITING = 0;
    static final byte GRANTED = 1;
    static final byte CANCELED = 2;

    private final static boolean assertionsOff = !LockGroup.class.desiredAssertionStatus();

    LockRequest(LockGroup group, boolean exclusive, Thread owner) {
        this.group = group;
        this.state = WAITING;
        this.exclusive = exclusive;
        this.owner = owner;
    }

    final void awaitGrant(LockWaitCancelCheck cancelCheck) {
        try {
            try {
                if (!assertionsOff && (state != WAITING)) {
                    throw new AssertionError();
                }
                // Once set, waiting stays true. hasWaited reports any wait, even after the grant.
                waiting = true;

                for (;;) {
                    if (state != WAITING) {
                        break;
                    }
                    // owner becomes null when the request is canceled elsewhere, for example after
                    // a deadlock.
                    if (!isAcquired()) {
                        break;
                    }
                    // The timed wait lets cancelCheck be polled. await releases group.lock while
                    // waiting.
                    group.available.await( 3, TimeUnit.SECONDS );

                    // Allow external abort.
                    if (state == WAITING) {
                        // If the request can be aborted.
                        if (cancelCheck != null) {
                            // Check if must abort.
                            if (cancelCheck.isCancelled()) {
                                // Mark the request as cancelled so that the finally block can handle it.
                                state = CANCELED;
                                // Throw an exception that will exit this loop.
                                throw new TransactionCancelledException();
                            }
                        }
                    }
                }

                if (!assertionsOff && (state != GRANTED)) {
                    throw new AssertionError();
                }

            } finally {
                // Any exit without a grant, including an interrupt, gives the request back.
                if (state != GRANTED) {
                    state = CANCELED;
                    cancel();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Called from cancel with group.lock held. signal wakes one waiter on this group's condition.
     */
    private void grant() {
        if (state == WAITING) {
            state = GRANTED;
            group.available.signal();
        } else if (state == CANCELED) {
            cancel();
            throw new TransactionCancelledException();
        } else {
            cancel();
            throw new AssertionError("Estado: " + state);
        }
    }

    /**
     * Returns <code>true</code> while this request belongs to its thread, or
     * <code>false</code> once it has been released or canceled (for example,
     * due to a deadlock).
     *
     * @return <code>true</code> if held
     */
    public boolean isAcquired() {
        return owner != null;
    }

    /**
     * Returns <code>true</code> if this request waited at any stage before
     * being acquired.
     *
     * @return <code>true</code> if waited
     */
    public boolean hasWaited() {
        return waiting;
    }

    /**
     * Releases this lock.
     */
    public void release() {
        group.lock.lock();
        try {
            cancel();
        } finally {
            group.lock.unlock();
        }
    }

    /**
     * Does nothing once owner is null, so repeat calls are harmless. An upgrading request only
     * drops the upgrade and keeps its shared hold: it leaves the queue if it still waited, is
     * counted as a granted shared request again, and the waiters it held back are granted below.
     */
    protected void cancel() {
        if (!isAcquired()) {
            return;
        }
        if (upgrading) {
            upgrading = exclusive = false;
            --group.sharedCount;
            if (state != GRANTED) {
                group.queue.remove(this);
                ++group.exclusiveCount;
                state = GRANTED;
            }
        } else {
            group.unregisterThread(owner);
            group.holders.remove(owner);
            owner = null;
            if (exclusive) {
                --group.sharedCount;
            }
            if (state == GRANTED) {
                --group.exclusiveCount;
            }
        }

        if (group.queue == null) {
            return;
        }

        // A canceled waiter only leaves the queue and grants nobody.
        if (state == CANCELED) {
            group.queue.remove(this);
            return;
        }

        // Grant waiting requests while possible.
        while ((!group.queue.isEmpty()) && (group.sharedCount == 0 || group.exclusiveCount == 0)) {
            LockRequest g2 = (LockRequest) group.queue.removeFirst();
            if (g2.state == CANCELED) {
                continue;
            }
            g2.grant();
            ++group.exclusiveCount;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass through
        // undeclared. The caller's throw marks the path as ending.
        throw (T) thrown;
    }
}
