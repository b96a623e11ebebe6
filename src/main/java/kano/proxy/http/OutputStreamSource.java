package kano.proxy.http;

import java.io.OutputStream;

public abstract interface OutputStreamSource {

	public abstract OutputStream getOutputStream();
}
