/*
 * Buffers writes to a pooled connection's socket and resets its idle counter on each array write,
 * so the pool sees the connection as in use. With the debug property set, the written bytes are
 * printed between tag markers.
 */
package kano.proxy.http;

import java.io.BufferedOutputStream;
import java.io.IOException;

public final class ConnectionOutputStream extends BufferedOutputStream {
	private String tag = null;
	private PooledConnection connection = null;

	public ConnectionOutputStream(String tag, PooledConnection connection) throws IOException, ProxyException {
		super(connection.getSocket().getOutputStream());
		this.connection = connection;

		if (tag != null)
			this.tag = tag;
		else
			this.tag = "";
	}

	@Override
	public final synchronized void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
		this.connection.resetIdle();
		if (System.getProperty("debug") != null)
			System.out.println(this.tag + "INI" + new String(b, off, len) + this.tag + "END");
	}
}
