/*
 * Timer task of a monitor connection: it stores free and total JVM memory in KiB on the server,
 * raises errorCount to the highest total seen, then publishes the status.
 */
package app.ui;

import java.util.TimerTask;

class MemoryMonitorTask extends TimerTask {

    final ClientConnection owner;

    MemoryMonitorTask(ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Runtime r = Runtime.getRuntime();
        owner.server.busyCount = (int)(r.freeMemory()/1024);
        owner.server.sentCount = (int)(r.totalMemory()/1024);
        if (owner.server.errorCount < owner.server.sentCount) {
            owner.server.errorCount = owner.server.sentCount;
        }
        owner.server.publishStatus();
    }
}
