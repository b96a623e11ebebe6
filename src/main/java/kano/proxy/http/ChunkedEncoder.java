/*
 * Reads the input in blocks of up to 8000 bytes and writes each one as an HTTP chunk: the hex
 * length, CRLF, the data, then CRLF. At end of stream it writes the zero-size chunk and a blank
 * line. A set listener is told on close; without one, a failure is rethrown as a RuntimeException.
 */
package kano.proxy.http;

import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkedEncoder implements Runnable {
	private OutputStream out = null;
	private InputStream in = null;
	private boolean running = true;
	private CloseListener listener = null;

	public ChunkedEncoder(InputStream in, OutputStream out, CloseListener listener) {
		this.in = in;
		this.out = out;

		this.listener = listener;
	}

	@Override
	public final void run() {
		try {
			int count = 0;
			byte[] buffer = new byte[8000];
			while ((count >= 0) && (this.running)) {
				count = this.in.read(buffer);
				if (count >= 0) {
					this.out.write(Integer.toHexString(count).getBytes());
					this.out.write(HttpUtils.CRLF);
					this.out.write(buffer, 0, count);
					this.out.write(HttpUtils.CRLF);
				} else {
					this.out.write("0\r\n".getBytes());
					this.out.write(HttpUtils.CRLF);
				}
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
