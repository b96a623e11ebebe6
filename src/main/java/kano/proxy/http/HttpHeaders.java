/*
 * Holds a request line and an ordered list of name/value header pairs, keeping duplicates and the
 * original name case, and renders them back as an HTTP header block. Lookups compare the
 * lowercased stored name with the key as given, so keys must be passed in lowercase. Each lookup
 * or removal acts only on the first match.
 */
package kano.proxy.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HttpHeaders {
	private List<String[]> headers = null;
	private String requestLine = null;

	public final String getHeaderLine(String key) {
		String line = null;
		if (this.headers != null) {
			for (Iterator<String[]> it = this.headers.iterator(); it.hasNext();) {
				String[] header = it.next();
				if (header[0].toLowerCase().equals(key)) {
					line = header[0] + ": " + header[1];
					break;
				}
			}
		}
		return line;
	}

	public final String getHeaderValue(String key) {
		String value = null;
		if (this.headers != null) {
			for (Iterator<String[]> it = this.headers.iterator(); it.hasNext();) {
				String[] header = it.next();
				if (header[0].toLowerCase().equals(key)) {
					value = header[1];
					break;
				}
			}
		}
		return value;
	}

	public final String removeHeader(String key) {
		String name = null;
		if (this.headers != null) {
			String[] toRemove = null;
			for (Iterator<String[]> it = this.headers.iterator(); it.hasNext();) {
				String[] header = it.next();
				if (header[0].toLowerCase().equals(key)) {
					name = header[0];
					toRemove = header;
					break;
				}
			}
			if (toRemove != null)
				this.headers.remove(toRemove);
		}
		return name;
	}

	/**
	 * Replaces only the first header with this name, and any later duplicates stay. The new pair
	 * goes to the end, stored with the key's case.
	 */
	public final void setHeader(String key, String value) {
		removeHeader(key);
		addHeader(key, value);
	}

	public final void addHeader(String key, String value) {
		if (this.headers == null)
			this.headers = new ArrayList<>();
		this.headers.add(new String[] { key, value });
	}

	public final void setRequestLine(String reqLine) {
		this.requestLine = reqLine;
	}

	public final String getRequestLine() {
		return this.requestLine;
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		// Absolute targets are reduced to their path before output, and the final CRLF after the
		// headers ends the block.
		sb.append(normalizeRequestLine(this.requestLine));
		sb.append("\r\n");
		for (String[] header : this.headers) {
			sb.append(header[0]);
			sb.append(": ");
			sb.append(header[1]);
			sb.append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString();
	}

	// Turns an absolute request target (http://host/path) into its path.
	private static String normalizeRequestLine(String reqLine) {
		String[] tokens = reqLine.split(" ");
		if (tokens[1].toLowerCase().startsWith("http")) {
			int idx = tokens[1].indexOf("/", 8);
			if (idx >= 0)
				tokens[1] = tokens[1].substring(idx);
		}
		String output = "";
		for (int i = 0; i < tokens.length; i++) {
			output = output + tokens[i] + " ";
		}
		output = output.trim();
		return output;
	}

	public final boolean isHttp11() {
		String[] tokens = this.requestLine.split(" ");
		return tokens[0].equalsIgnoreCase("HTTP/1.1");
	}
}
