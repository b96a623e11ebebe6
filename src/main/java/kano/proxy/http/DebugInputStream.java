/*
 * Buffers an input stream and, when the debug system property is set, prints the bytes read to
 * standard output: array reads between tag-prefixed INI and END markers, single bytes as raw
 * characters. It touches no idle counter.
 */
package kano.proxy.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DebugInputStream extends BufferedInputStream {
	private String tag;

	public DebugInputStream(String tag, InputStream in) {
		super(in);
		this.tag = tag;
	}

	@Override
	public final synchronized int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if ((System.getProperty("debug") != null) && (count != -1))
			System.out.println(this.tag + "INI" + new String(b, off, count) + this.tag + "END");
		return count;
	}

	@Override
	public final synchronized int read() throws IOException {
		int r = super.read();
		if ((System.getProperty("debug") != null) && (r != -1))
			System.out.print((char) r);
		return r;
	}
}
