/*
 * Console stream that sends each completed line to the monitor connection as a tag 21 string under
 * statsLock, and drops output while no monitor holds server.protocolWriter. Bytes collect in an
 * internal buffer; a chunk ending in '\n' sends the buffer without that newline, and the held-back
 * newline goes at the front of the next output, so writing 'ab\n' then 'cd\n' sends 'ab' and then
 * '\ncd'.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

class MonitorPrintStream extends PrintStream {

    private ByteArrayOutputStream buffer;
    private final byte[] singleByte = new byte[1];
    private boolean atLineStart;

    final Server server;

    MonitorPrintStream(Server server) {
        super(new ByteArrayOutputStream());
        this.server = server;
        buffer = (ByteArrayOutputStream) out;
    }

    @Override
    public void write(int i) {
        synchronized (server.statsLock) {
            singleByte[0] = (byte) i;
            write(singleByte, 0, 1);
        }
    }

    @Override
    public void write(byte[] bytes, int start, int end) {
        synchronized (server.statsLock) {
            if (server.protocolWriter == null) {
                return;
            }
            if (atLineStart) {
                super.write('\n');
                atLineStart = false;
            }
            // Only the chunk's last byte is checked, so any earlier newline stays inside the line.
            if (bytes[start+end-1] == '\n') {
                atLineStart = true;
                end--;
            }
            if (end > 0) {
                super.write(bytes, start, end);
            }
            if (atLineStart) {
                try {
                    String line = buffer.toString();
                    buffer.reset();
                    server.protocolWriter.writeByte(21);
                    server.protocolWriter.writeString(line);
                    server.protocolWriter.flush();
                }
                catch (Exception e) {
                }
            }
        }
    }
}
