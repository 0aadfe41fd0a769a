/*
 * Runs one HTTP GET on owner's url in its own thread, collects the body into a byte array, and
 * hands a status code and the bytes to owner.onDownloaded. The owner cancels by pointing
 * activeDownload elsewhere. run checks this before connecting, before reading the body and on
 * every read, and skips the callback once it no longer matches. The stream and connection are
 * closed at the end whatever happened.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public final class DownloadThread extends Thread
{
    AppMain owner;
    String url;
    private volatile HttpConnection connection;
    private volatile InputStream inputStream;
    /**
     * volatile, so another thread reading length or progress sees the latest value. bytesRead
     * becomes -1 after any failure.
     */
    private volatile int contentLength;
    private volatile int bytesRead;
    
    DownloadThread() {
        this.contentLength = -1;
    }
    
    public final void run() {
        // n holds a stage code that is reported if something throws: -9 before the connection
        // opens, -11 while headers are read, -12 after a 200 response, or the status itself
        // otherwise. On failure array stays null. A non-200 status still has its body read and is
        // reported with it.
        int n = -9;
        byte[] array = null;
        try {
            if (this.owner.activeDownload != this) {
                throw new Exception();
            }
            // Mode 1 is Connector.READ, and true asks for timeout exceptions.
            this.connection = (HttpConnection)Connector.open(this.url, 1, true);
            this.connection.setRequestMethod("GET");
            n = -11;
            int responseCode;
            try {
                responseCode = this.connection.getResponseCode();
            }
            catch (Exception e) {
                e.printStackTrace();
                // A failure to read the status is treated as 200, so the body is still read.
                responseCode = 200;
            }
            if (responseCode == 200) {
                n = -12;
            }
            else {
                n = responseCode;
            }
            this.inputStream = this.connection.openInputStream();
            this.contentLength = -1;
            try {
                // Content-Length is tried as an int header, then as parsed text, then through
                // ContentConnection.getLength. Each step that throws is ignored, and the next one
                // runs while the value is still negative.
                this.contentLength = this.connection.getHeaderFieldInt("Content-Length", -1);
            }
            catch (Throwable t) {}
            if (this.contentLength < 0) {
                final String headerField = this.connection.getHeaderField("Content-Length");
                try {
                    if (headerField != null) {
                        this.contentLength = Integer.parseInt(headerField.trim());
                    }
                }
                catch (Throwable t2) {}
            }
            if (this.contentLength < 0) {
                try {
                    final long length = ((ContentConnection)this.connection).getLength();
                    this.contentLength = (int)length;
                }
                catch (Throwable t3) {}
            }
            if (this.owner.activeDownload != this) {
                throw new Exception();
            }
            // Known length: read up to that many bytes as they arrive; otherwise read until end of stream
            if (this.contentLength > 0) {
                ProgressTicker.tick(25);
                // availableChunk sizes each chunk, so reading stops at exactly contentLength. A
                // stream that ends early just yields fewer bytes, without an error.
                final ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(this.contentLength, 1024));
                final byte[] chunk = new byte[1024];
                while (this.owner.activeDownload == this && this.bytesRead < this.contentLength) {
                    final int read;
                    if ((read = this.inputStream.read(chunk, 0, Math.min(this.availableChunk(), chunk.length))) == -1) {
                        break;
                    }
                    received.write(chunk, 0, read);
                    this.bytesRead += read;
                    ProgressTicker.tick(25);
                }
                array = received.toByteArray();
            }
            else {
                // A length of 0 or an unknown length lands here. ReadAheadStream serves the
                // byte-by-byte reads from its buffer.
                this.inputStream = new ReadAheadStream(this.inputStream);
                final ByteArrayOutputStream received = new ByteArrayOutputStream(1024);
                int nextByte;
                while (this.owner.activeDownload == this && (nextByte = this.inputStream.read()) != -1) {
                    received.write(nextByte);
                    this.bytesRead = received.size();
                }
                array = received.toByteArray();
            }
            n = responseCode;
        }
        catch (Throwable t4) {
            this.bytesRead = -1;
        }
        try {
            if (this.owner.activeDownload == this) {
                this.owner.onDownloaded(n, array);
            }
        }
        catch (Throwable t5) {}
        this.closeQuietly();
    }
    
    /**
     * Takes what the stream reports as available, or 1024 when that is zero, negative or throws,
     * and never more than the bytes still owed. Inside the read loop the result is at least 1.
     * With contentLength 2500 and nothing reported, reads take 1024, 1024 and then 452.
     */
    private int availableChunk() {
        int available;
        try {
            available = this.inputStream.available();
        }
        catch (Exception ex) {
            available = 0;
        }
        if (available <= 0) {
            available = 1024;
        }
        return Math.min(available, this.contentLength - this.bytesRead);
    }
    
    /**
     * Closes the stream before the connection and nulls each, so a second call does nothing.
     */
    private synchronized void closeQuietly() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        }
        catch (Throwable t) {}
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        catch (Throwable t2) {}
    }
}
