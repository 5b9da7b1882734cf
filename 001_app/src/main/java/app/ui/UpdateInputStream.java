/*
 * Turns the chunked pack data that sendPack writes for versions above 10 into an InputStream. Each
 * chunk header is found through awaitMarker and acknowledged with tag 27, and the chunk's bytes
 * are handed out across as many reads as needed.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

class UpdateInputStream extends InputStream {

    private DataReader source;
    private DataWriter progressSink;
    /**
     * Bytes left in the current chunk. 0 means a header comes next, and -1 means the end marker
     * was seen, after which every read returns -1.
     */
    private int remaining;
    private byte[] singleByte = new byte[1];

    UpdateInputStream(DataReader source, DataWriter progressSink) {
        this.source = source;
        this.progressSink = progressSink;
    }

    @Override
    public int read() throws IOException {
        // Masking with 255 returns bytes as 0 to 255, keeping -1 for end of stream.
        return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 255;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (refillOrEnd()) {
            return -1;
        }
        
        // A 12288-byte chunk read with a 1024-byte buffer takes twelve reads.
        if (length > remaining) {
            length = remaining;
        }
        
        source.readBytes(buffer, offset, length);
        remaining -= length;
        return length;
    }

    private boolean refillOrEnd() throws IOException {
        if (remaining > 0) {
            return false;
        }
        
        if (remaining == -1) {
            return true;
        }
        
        PackUpdater.awaitMarker(source);
        remaining = source.readLength();
        
        if (remaining == -1) {
            return true;
        }
        
        assert remaining > 0;
        progressSink.writeByte(27);
        progressSink.flush();
        return false;
    }

}
