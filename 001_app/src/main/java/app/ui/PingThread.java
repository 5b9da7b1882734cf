/*
 * Background reader on the connection's main stream: it skips 0 tags and stores the first other
 * tag as pendingCommand, for processRequest to use instead of reading a new tag.
 */
package app.ui;

class PingThread extends Thread {

    final ClientConnection owner;

    PingThread(ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int código;
        do {
            código = 15;
            try {
                if (owner.server.running) {
                    código = owner.reader.readTag();
                }
            }
            catch (Exception e) {
            }
        } while (código == 0);
        // 15, a read failure or a stopped server mark the request as cancelled
        if (código == 15) {
            owner.cancelled = true;
        }
        owner.pendingCommand = código;
    }
}
