/*
 * Wraps one outbound socket to a host and port; getSocket opens it lazily, optionally wrapped in
 * TLS. Buffered streams are also created lazily and reset an idle tick count whenever they are
 * used. The pool raises that count in each sweep and closes the connection when a sweep finds it
 * already above zero. close discards the socket and streams together, so a later getSocket
 * reconnects from scratch. Methods that touch the socket, streams or counter are synchronized on
 * the connection.
 */
package kano.proxy.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PooledConnection {

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long idleTicks = 0L;
	private String type = null;
	private String host = null;
	private int port = 0;
	private String tag = null;
	private String localAddress = null;
	private boolean secure = false;

	public PooledConnection(String type, String host, int port, boolean secure, String localAddress) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.secure = secure;
		this.localAddress = localAddress;
	}

	public final synchronized void connect() throws ProxyException {
		try {
			InetSocketAddress baddr = new InetSocketAddress(this.host, this.port);
			this.socket = new Socket();
			// A read blocks for at most 60 seconds before a SocketTimeoutException; the connect
			// itself waits up to 15 seconds.
			this.socket.setSoTimeout(60000);
			// Binding to a specific local address is skipped for null and for the loopback
			// address, leaving the choice to the operating system.
			if ((this.localAddress != null) && (!this.localAddress.equals("127.0.0.1"))) {
				this.socket.bind(new InetSocketAddress(this.localAddress, 0));
			}
			this.socket.connect(baddr, 15000);
			if (this.secure) {
				SSLSocketFactory sf = SslContextHolder.getInstance().getSocketFactory();
				// The TLS socket layers over the connected plain socket with autoClose true, so
				// closing it also closes the underlying socket; host and port identify the peer to
				// the TLS layer.
				SSLSocket sslSocket = (SSLSocket) sf.createSocket(this.socket, this.host, this.port, true);
				sslSocket.startHandshake();
				this.socket = sslSocket;
			}
		} catch (Exception e) {
			// On any failure the partial socket is closed, and the cause is wrapped in a
			// ProxyException.
			close();
			throw new ProxyException(e);
		}
		// Streams are cleared so the next getInputStream or getOutputStream call wraps the new
		// socket, and the tick count restarts.
		this.inputStream = null;
		this.outputStream = null;
		this.idleTicks = 0;
	}

	public final synchronized void incrementIdle() {
		this.idleTicks += 1L;
	}

	public final synchronized void resetIdle() {
		this.idleTicks = 0L;
	}

	public final synchronized Socket getSocket() throws ProxyException {
		if (this.socket == null)
			connect();
		return this.socket;
	}

	public final synchronized void close() {
		// Each close is tried separately and its errors, including those from null fields, are
		// ignored, so close works on a connection that never connected.
		try {
			this.inputStream.close();
		} catch (Exception localException) {
		}
		try {
			this.outputStream.close();
		} catch (Exception localException1) {
		}
		try {
			this.socket.close();
		} catch (Exception localException2) {
		}
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
	}

	public final synchronized InputStream getInputStream() throws IOException, ProxyException {
		if (this.inputStream == null) {
			// Building the stream calls getSocket, so getting a stream also connects if needed.
			this.inputStream = new ConnectionInputStream(null, this);
		}
		return this.inputStream;
	}

	public final synchronized OutputStream getOutputStream() throws IOException, ProxyException {
		if (this.outputStream == null) {
			this.outputStream = new ConnectionOutputStream(null, this);
		}
		return this.outputStream;
	}

	public final String getHost() {
		return this.host;
	}

	public final int getPort() {
		return this.port;
	}

	public final synchronized long getIdleTicks() {
		return this.idleTicks;
	}

	public final synchronized boolean isOpen() {
		return this.socket != null;
	}

	/**
	 * Expects an open socket. It replaces the plain socket with a TLS one layered over it and
	 * rebuilds both streams, since the old streams wrap the plain socket.
	 */
	public final synchronized void upgradeToTls() throws IOException, ProxyException {
		SSLSocketFactory sf = SslContextHolder.getInstance().getSocketFactory();
		SSLSocket sslSocket = (SSLSocket) sf.createSocket(this.socket, this.host, this.port, true);
		sslSocket.startHandshake();
		this.socket = sslSocket;
		this.inputStream = new ConnectionInputStream(null, this);
		this.outputStream = new ConnectionOutputStream(null, this);
	}

	/**
	 * Must produce the same key that acquire used, so release returns the connection to the right
	 * list.
	 */
	public final String poolKey() {
		return this.type + "_" + this.host + "_" + this.port + "_" + this.localAddress + "_" + this.secure;
	}
}
