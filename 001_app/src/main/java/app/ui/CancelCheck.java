/*
 * Cancellation check for lock waits: under the connection's lock it may start the ping listener,
 * then reports cancellation or a stopped server.
 */
package app.ui;

class CancelCheck implements LockWaitCancelCheck {

    final ClientConnection owner;

    CancelCheck(ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCancelled() {
        synchronized (owner) {
            owner.startPingThread();
            return !owner.server.running || owner.cancelled;
        }
    }
}
