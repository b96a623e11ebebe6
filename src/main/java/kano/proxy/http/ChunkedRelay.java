/*
 * Copies a chunked HTTP body through with its framing kept: each size line, its data and the
 * closing CRLF are re-emitted, so the receiver still sees chunked encoding. The loop stops after
 * the zero-size chunk, and the listener and failure handling work as in the decoding relay.
 */
package kano.proxy.http;

import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkedRelay implements Runnable {
	private OutputStream out = null;
	private InputStream in = null;
	private boolean running = true;
	private CloseListener listener = null;

	public ChunkedRelay(InputStream in, OutputStream out, CloseListener listener) {
		this.in = in;
		this.out = out;

		this.listener = listener;
	}

	@Override
	public final void run() {
		try {
			byte[] buffer = null;
			while (true) {
				if (!this.running) {
					break;
				}
				String line = HttpUtils.readLine(this.in);
				if (line == null)
					throw new Exception("Connection closed");
				// The size line is forwarded exactly as read, extensions included, before its
				// data.
				this.out.write(line.getBytes());
				this.out.write(HttpUtils.CRLF);
				int size = 0;
				int pos = 0;
				size = Integer.parseInt(line.split(";")[0].trim(), 16);
				if (size > 0) {
					buffer = new byte[size];
					while (pos < size) {
						int read = this.in.read(buffer, pos, size - pos);
						if (read == -1)
							throw new Exception("Connection closed");
						pos += read;
					}
					this.out.write(buffer, 0, pos);
				} else {
					this.running = false;
				}
				// Consumes the data's closing CRLF and writes a fresh one; after the zero-size
				// chunk this produces "0\r\n\r\n" on the output.
				HttpUtils.readLine(this.in);
				this.out.write(HttpUtils.CRLF);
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
