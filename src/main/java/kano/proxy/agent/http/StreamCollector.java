/*
 * Thread that reads an input stream to its end and keeps what it read as text, for gathering a
 * child process's output.
 */
package kano.proxy.agent.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

final class StreamCollector
extends Thread {
    private InputStream in;
    private StringWriter writer;

    StreamCollector(InputStream in) {
        this.in = in;
        this.writer = new StringWriter();
    }

    public final void run() {
        try {
            int b;
            // Each byte is stored as one char of the same value with no charset decoding; a read
            // error just ends collection and keeps the text read so far.
            while ((b = this.in.read()) != -1) {
                this.writer.write(b);
            }
        }
        catch (IOException iOException) {
        }
    }

    /**
     * Call after join so the text is complete.
     */
    final String getText() {
        return this.writer.toString();
    }
}
