/*
 * Captures text printed to it in an in-memory cp1252 buffer and runs tasks on a ThreadConfinement
 * worker, adding a WaitOverlay and then a WaitDialog the longer a task stays busy. WaitDialog
 * drains buffer into textArea on its timer. When the user confirms cancelling, it sets cancelled
 * and runs cancelTask. The buffer and text area are cleared before and after each run, so output
 * from one task is not carried into the next.
 */
package app.ui;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import javax.swing.JTextArea;

import lib.util.TaskRunner;
import lib.util.ThreadConfinement;

public class ConsoleStream extends PrintStream implements TaskRunner {
    
    ByteArrayOutputStream buffer;
    private byte[] singleByte = new byte[1];
    ThreadConfinement monitor = new ThreadConfinement();
    WeakReference ownerRef;
    JTextArea textArea;
    private volatile boolean flushPending = false;
    Runnable cancelTask;
    volatile boolean cancelled = false;

    public static ConsoleStream create(Frame owner, PrintStream stderr) {
        try {
            return new ConsoleStream(owner, stderr);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private ConsoleStream(Frame owner, PrintStream stderr) throws UnsupportedEncodingException {
        // Autoflush is off, and the stream writes straight into the ByteArrayOutputStream that the
        // buffer field exposes to WaitDialog.
        super(new ByteArrayOutputStream(), false, "cp1252");
        buffer = (ByteArrayOutputStream) out;
        ownerRef = new WeakReference(owner);
        textArea = new JTextArea(4, 45);
        monitor.setStdout(this);
        monitor.setStderr(stderr);
    }

    public void setCancelTask(Runnable task) {
        cancelTask = task;
    }

    @Override
    public void write(int b) {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        // A trailing newline is held back and written before the next output
        if (flushPending) {
            super.write('\n');
            flushPending = false;
        }
        if (length > 0) {
            // Example: writing "ab\n" stores "ab" and sets the flag; a later write of "c" first
            // emits the newline, leaving "ab\nc". A zero-length write still emits a pending
            // newline.
            if (buffer[offset + length - 1] == '\n') {
                flushPending = true;
                length--;
            }
            super.write(buffer, offset, length);
        }
    }

    @Override
    public boolean isClosed() {
        return cancelled;
    }

    @Override
    public boolean isActive() {
        return monitor.isBusy();
    }

    @Override
    public void execute(final Runnable task) {
        // A call made on the worker thread itself runs the task directly instead of going through
        // the monitor again.
        if (monitor.isOnWorkerThread()) {
            task.run();
            return;
        }
        cancelled = false;
        WaitDialog waiter = null;
        WaitOverlay lock = new WaitOverlay((Component) ownerRef.get());
        try {
            buffer.reset();
            textArea.setText("");
            flushPending = false;
            monitor.runOnWorker(task);
            monitor.runOnWorkerWithTimeout(task, 500L);
            // The overlay appears only if the worker is still busy after the 500 ms call. The wait
            // dialog appears only if it is still busy after a further 1000 ms call; WaitDialog's
            // constructor shows it.
            if (monitor.isBusy()) {
                lock.reveal();
                monitor.runOnWorkerWithTimeout(task, 1000L);
                if (monitor.isBusy()) {
                    waiter = new WaitDialog(this);
                }
            }
        } catch (InterruptedException e) {
            // The finally block still runs here, so the overlay is released and the state reset.
            return;
        } finally {
            if (waiter != null) {
                waiter.dispose();
            }
            cancelled = false;
            buffer.reset();
            textArea.setText("");
            lock.release();
        }
    }

    @Override
    public void close() {
        super.close();
        monitor.shutdown();
    }
}
