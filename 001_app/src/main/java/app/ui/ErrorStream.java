/*
 * A PrintStream that collects everything written to it and, on flush, shows that text in an error
 * dialog. Bytes land in a byte buffer; after each write they are decoded as cp1252 and appended to
 * pendingText. A trailing newline is held back in pendingNewline and written only once more output
 * follows, so a message's final line break is not shown. flush sends showDialog to the event
 * dispatch thread, which snapshots the text, sizes the text area, shows an ErrorDialog and then
 * clears both the area and the pending text.
 */
package app.ui;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import javax.swing.JTextArea;

public class ErrorStream extends PrintStream {
    /**
     * This is the same object as the stream's out; drainBuffer empties it after every write.
     */
    private ByteArrayOutputStream byteBuffer;
    private boolean pendingNewline;
    /**
     * The owner frame is held weakly, so if it has been collected the dialog is built with a null
     * owner.
     */
    private WeakReference frameRef;
    private String title;
    JTextArea textArea = new JTextArea();
    private StringBuilder pendingText = new StringBuilder();
    /**
     * A snapshot taken by showDialog; ErrorDialog reads it to copy the trace part to the
     * clipboard.
     */
    String capturedText;

    public static ErrorStream create(Frame owner) {
        try {
            return new ErrorStream(owner);
        } catch (UnsupportedEncodingException error) {
            throw new RuntimeException(error);
        }
    }

    private ErrorStream(Frame owner, String title) throws UnsupportedEncodingException {
        super(new ByteArrayOutputStream(), false, "cp1252");
        byteBuffer = (ByteArrayOutputStream)out;
        pendingNewline = false;
        frameRef = new WeakReference(owner);
        this.title = title;
    }

    private ErrorStream(Frame owner) throws UnsupportedEncodingException {
        this(owner, "Error");
    }

    final void showDialog() {
        synchronized (this) {
            capturedText = pendingText.toString();
        }
        String s = capturedText;
        // If nothing was written since the last dialog, no dialog is shown.
        if (s.length() == 0) {
            return;
        }
        int traceIndex = s.indexOf("#StackTrace#");
        if (traceIndex >= 0) {
            s = s.substring(0, traceIndex); // no mostrar la traza
        }
        // Estimates the area's size. Columns are counted per line, a tab adds the area's current
        // tab size, and a line counts as wrapped after more than 70 columns. For "ab\ncde", the
        // newline closes a 2-column line and the end closes a 3-column one, giving 2 rows and 3 +
        // 5 = 8 columns.
        int line = 1;
        int col = 0;
        int maxLine = 0;
        textArea.setText(s);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            switch (s.charAt(i)) {
            case '\t':
                col += textArea.getTabSize();
                break;
            case ' ':
                col++;
                
                break;
            case '\n':
                break;
            default:
                col++;
                break;
            }
            if (col > 70 || s.charAt(i) == '\n') {
                if (maxLine < col) {
                    maxLine = col;
                }
                line++;
                col = 0;
            }
        }
        if (maxLine < col) {
            maxLine = col;
        }
        // These caps keep the area at no more than 20 rows and 80 columns (75 plus the 5 added
        // below).
        if (maxLine > 75) {
            maxLine = 75;
        }
        if (line > 20) {
            line = 20;
        }
        textArea.setRows(line);
        textArea.setColumns(maxLine + 5);
        // The caret is put at the start so the scroll pane shows the top of the message.
        textArea.setCaretPosition(0);
        new ErrorDialog(this, (Frame)frameRef.get(), title).dispose();
        // A newline held back from the shown message is dropped so that it does not begin the next
        // one.
        pendingNewline = false;
        textArea.setText("");
        // The clear happens under the same lock that drainBuffer takes, so appends from other
        // threads do not interleave with the reset.
        synchronized (this) {
            pendingText.setLength(0);
        }
    }

    public void write(int value) {
        // Writes the newline held from the previous write before any new output.
        if (pendingNewline) {
            super.write('\n');
            pendingNewline = false;
        }
        if (value == '\n') {
            pendingNewline = true;
        } else {
            super.write(value);
        }
        drainBuffer();
    }

    public void write(byte buf[], int off, int len) {
        if (pendingNewline) {
            super.write('\n');
            pendingNewline = false;
        }
        // Only the chunk's last byte is checked. A newline there is held back and the rest of the
        // chunk is written.
        if (buf[off + len - 1] == '\n') {
            pendingNewline = true;
            len -= 1;
        }
        if (len > 0) {
            super.write(buf, off, len);
        }
        drainBuffer();
    }

    /**
     * Muestra el texto acumulado en el diálogo de error desde el hilo de eventos.
     */
    public void flush() {
        drainBuffer();
        // On the event thread the dialog is shown directly. From any other thread, invokeAndWait
        // blocks the caller until the dialog has been handled, and any failure, interruption
        // included, is rethrown unchecked.
        if (EventQueue.isDispatchThread()) {
            showDialog();
        } else {
            try {
                EventQueue.invokeAndWait(new FlushTask(this));
            } catch (Throwable error) {
                throw new RuntimeException(error);
            }
        }
    }

    /**
     * Decodes the buffered bytes with the charset the stream encodes with, appends them and
     * empties the buffer. It is synchronized with the snapshot and reset in showDialog.
     */
    private synchronized void drainBuffer() {
        try {
            pendingText.append(byteBuffer.toString("cp1252"));
            byteBuffer.reset();
        } catch (UnsupportedEncodingException error) {
            throw new RuntimeException(error);
        }
    }
}
