/*
 * Buffers an output stream and, with the debug property set, logs each array write between tag
 * markers at FINEST level. Nothing appears unless the logger is configured for that level.
 */
package kano.proxy.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public final class DebugOutputStream extends BufferedOutputStream {
	private String tag;

	public DebugOutputStream(String tag, OutputStream out) {
		super(out);
		this.tag = tag;
	}

	@Override
	public final synchronized void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
		if (System.getProperty("debug") != null)
			Logger.getLogger(getClass().getName()).finest(this.tag + "INI" + new String(b, off, len) + this.tag + "END");
	}
}
