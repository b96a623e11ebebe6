/*
 * Lazily builds one shared SSL socket factory from an SSLContext initialised with TrustAllManager,
 * which accepts every server certificate. If the context setup throws, the error is swallowed and
 * getSocketFactory returns null.
 */
package kano.proxy.http;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class SslContextHolder {
	private SSLSocketFactory factory = null;
	private static SslContextHolder instance = null;

	public static synchronized SslContextHolder getInstance() {
		if (instance == null) {
			instance = new SslContextHolder();
			TrustManager[] trustManager = { new TrustAllManager() };
			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustManager, new SecureRandom());
				instance.factory = sc.getSocketFactory();
			} catch (Exception localException) {
			}
		}
		return instance;
	}

	public final SSLSocketFactory getSocketFactory() {
		return this.factory;
	}
}
