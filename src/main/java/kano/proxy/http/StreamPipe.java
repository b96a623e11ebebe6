/*
 * Copies bytes from input to output in reads of up to 8000 bytes, flushing each one, until end of
 * stream, an error or stop. End of stream is raised as an exception, so each exit path reaches the
 * finally block, which logs and calls the listener.
 */
package kano.proxy.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public final class StreamPipe implements Runnable {
	private OutputStream out = null;
	private InputStream in = null;
	private volatile boolean running = true;
	private CloseListener listener = null;
	private String label = null;

	public StreamPipe(String label, InputStream in, OutputStream out, CloseListener listener) {
		this.in = in;
		this.out = out;

		this.listener = listener;
		this.label = label;
	}

	@Override
	public final void run() {
		try {
			byte[] buffer = new byte[8000];
			while (true) {
				if (!this.running) {
					break;
				}
				int count;
				if ((count = this.in.read(buffer)) == -1)
					throw new Exception("Connection closed " + this.label);
				this.out.write(buffer, 0, count);
				this.out.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Logger.getLogger(getClass().getName()).info("Proxy: " + this.listener);
			if (this.listener != null)
				this.listener.onClose();
		}
	}

	/**
	 * Takes effect only at the next loop check, so a thread blocked in read stays there until data
	 * arrives or the stream closes.
	 */
	public final void stop() {
		this.running = false;
	}
}
