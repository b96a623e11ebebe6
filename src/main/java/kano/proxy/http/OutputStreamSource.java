/*
 * Single-method interface for an object that can supply an OutputStream.
 */
package kano.proxy.http;

import java.io.OutputStream;

public interface OutputStreamSource {

	OutputStream getOutputStream();
}
