/*
 * Copies exactly length bytes from input to output in reads of up to 1024 bytes, flushing after
 * each one, and fails if the input ends early. A zero length only flushes.
 */
package kano.proxy.http;

import java.io.InputStream;
import java.io.OutputStream;

public final class FixedLengthRelay implements Runnable {
	private OutputStream out = null;
	private InputStream in = null;
	private boolean running = true;
	private CloseListener listener = null;
	private long length = 0L;

	public FixedLengthRelay(InputStream in, OutputStream out, long length, CloseListener listener) {
		this.in = in;
		this.out = out;

		this.listener = listener;
		this.length = length;
	}

	@Override
	public final void run() {
		try {
			if (this.length == 0L) {
				this.out.flush();
				return;
			}
			byte[] buffer = new byte[1024];
			long count = 0L;
			while (true) {
				if (!this.running) {
					break;
				}
				// Each read asks for at most what is left, so bytes past the body are not
				// consumed; for example, 2500 bytes can arrive as 1024, 1024 and 452.
				int read = this.in.read(buffer, 0, (int) Math.min(buffer.length, this.length - count));
				if (read == -1)
					throw new Exception("Connection closed");
				count += read;
				this.out.write(buffer, 0, read);
				if (count >= this.length)
					this.running = false;
				this.out.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (this.listener == null)
				throw new RuntimeException(ex);
		} finally {
			if (this.listener != null)
				this.listener.onClose();
		}
	}
}
