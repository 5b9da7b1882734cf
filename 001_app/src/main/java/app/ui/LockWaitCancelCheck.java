package app.ui;

/**
 * LockRequest polls this about every three seconds while a request waits.
 */
public interface LockWaitCancelCheck {

    /**
     * Returns <code>true</code> when that must be aborted.
     *
     * @return Returns <code>true</code> when that must be aborted.
     */
    boolean isCancelled();

}
