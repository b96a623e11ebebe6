/*
 * Buffers a pooled connection's socket input and resets the connection's idle counter on every
 * read, so an active connection survives the pool's idle sweep. When the system property debug is
 * set, received bytes are echoed to standard output: array reads between tag-prefixed INI and END
 * markers, single bytes as characters.
 */
package kano.proxy.http;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class ConnectionInputStream extends BufferedInputStream {
	private String tag = null;
	private PooledConnection connection = null;

	public ConnectionInputStream(String tag, PooledConnection connection) throws IOException, ProxyException {
		super(connection.getSocket().getInputStream());
		this.connection = connection;

		if (tag != null)
			this.tag = tag;
		else
			this.tag = "";
	}

	@Override
	public final synchronized int read(byte[] buffer, int off, int len) throws IOException {
		int count = super.read(buffer, off, len);
		this.connection.resetIdle();
		if ((System.getProperty("debug") != null) && (count != -1))
			System.out.println(this.tag + "INI" + new String(buffer, off, count) + this.tag + "END");
		return count;
	}

	@Override
	public final synchronized int read() throws IOException {
		int r = super.read();
		this.connection.resetIdle();
		if ((System.getProperty("debug") != null) && (r != -1))
			System.out.print((char) r);
		return r;
	}
}
