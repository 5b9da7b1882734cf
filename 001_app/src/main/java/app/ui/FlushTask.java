/*
 * Runs ErrorStream.showDialog on the event dispatch thread on behalf of flush.
 */
package app.ui;

class FlushTask implements Runnable {
    final ErrorStream stream;

    FlushTask(ErrorStream stream) {
        this.stream = stream;
    }

    public void run() {
        stream.showDialog();
    }
}
