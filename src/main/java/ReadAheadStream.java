/*
 * Wraps an InputStream with a 1024-byte buffer. Every read and skip is served from the buffer, and
 * the source is read again only when the buffer is empty. End of stream is remembered, so later
 * reads return -1 without touching the source. close drops the buffer and closes the source, and
 * reads after close throw IOException. Marking is not supported.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ReadAheadStream extends InputStream
{
    private InputStream source;
    private int position;
    private int available;
    private byte[] buffer;
    private boolean closed;
    private boolean endOfStream;
    
    public ReadAheadStream(final InputStream source) {
        this.source = source;
        this.buffer = new byte[1024];
    }
    
    // Refills the buffer from the source once it is used up
    private void fill() throws IOException {
        if (this.closed) {
            throw new IOException("InputStream closed");
        }
        if (this.endOfStream) {
            return;
        }
        // A source read that returns 0 bytes leaves available at 0, so the loop asks again until
        // data or end of stream arrives.
        while (this.available == 0) {
            this.position = 0;
            if ((this.available = this.source.read(this.buffer, 0, 1024)) == -1) {
                this.available = 0;
                this.endOfStream = true;
                break;
            }
        }
    }
    
    public final int read() throws IOException {
        this.fill();
        if (this.endOfStream) {
            return -1;
        }
        --this.available;
        return this.buffer[this.position++] & 0xFF;
    }
    
    public final int read(final byte[] dest) throws IOException {
        return this.read(dest, 0, dest.length);
    }
    
    public final int read(final byte[] dest, final int offset, final int length) throws IOException {
        this.fill();
        if (this.endOfStream) {
            return -1;
        }
        // Returns at most what is buffered, so a call can return fewer than length bytes while the
        // source has more. A length of 0 returns 0.
        final int min = Math.min(length, this.available);
        System.arraycopy(this.buffer, this.position, dest, offset, min);
        this.available -= min;
        this.position += min;
        return min;
    }
    
    public final long skip(final long n) throws IOException {
        long n2 = n;
        // Skipping 1000 with 300 buffered takes those 300, then refills and takes 700 more. At end
        // of stream the loop stops and returns only what was skipped. A count of 0 or less returns
        // 0.
        while (n2 > 0L) {
            this.fill();
            final int min = (int)Math.min(n2, this.available);
            this.available -= min;
            this.position += min;
            n2 -= min;
            if (this.endOfStream) {
                break;
            }
        }
        return n - n2;
    }
    
    public final int available() {
        return this.available;
    }
    
    public final void close() throws IOException {
        this.closed = true;
        if (this.source != null) {
            this.source.close();
            this.source = null;
        }
        this.buffer = null;
    }
    
    public final synchronized void mark(final int n) {
    }
    
    public final synchronized void reset() {
    }
    
    public final boolean markSupported() {
        return false;
    }
}
