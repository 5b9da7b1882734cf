/*
 * Socket input that retries reads which time out, so a client may stay silent for longer than the
 * socket timeout; once the server has stopped, a timeout is thrown at once.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

class TimeoutInputStream extends FilterInputStream {

    private int timeoutRetries;
    private final byte[] singleByte = new byte[1];

    final Server server;

    TimeoutInputStream(Server server, Socket conn) throws IOException {
        super(conn.getInputStream());
        this.server = server;
        int timeout = 90000;
        int socketTimeout = conn.getSoTimeout();
        if (socketTimeout > 0) {
            // With the 10,000 ms socket timeout this gives 9 attempts, about 90 s in all; with no
            // socket timeout it stays 0.
            timeoutRetries = timeout / socketTimeout;
        }
    }

    @Override
    public int read() throws IOException {
        int count = read(singleByte, 0, 1);
        return count < 0 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte bytes[], int start, int end) throws IOException {
        for (int retryCount = 1;;) {
            try {
                return super.read(bytes, start, end);
            }
            catch (SocketTimeoutException err) {
                // retryCount starts at 1, so with timeoutRetries at 9 the ninth timeout is thrown.
                if (!server.running || retryCount++ >= timeoutRetries) {
                    throw err;
                }
            }
        }
    }
}
