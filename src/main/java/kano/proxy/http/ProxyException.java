/*
 * Checked exception that wraps a lower-level cause, such as a failed connect or TLS handshake.
 */
package kano.proxy.http;

public final class ProxyException extends Exception {
	public ProxyException() {
	}

	public ProxyException(Throwable e) {
		super(e);
	}
}
