/*
 * Closes a list of pooled connections on a worker task, logging each host and port. A failure on
 * one connection is logged, and the loop moves on to the next.
 */
package kano.proxy.http;

import java.util.List;
import java.util.logging.Logger;

final class ConnectionCloser implements Runnable {
	private final List<PooledConnection> connections;

	ConnectionCloser(List<PooledConnection> connections) {
		this.connections = connections;
	}

	@Override
	public final void run() {
		for (PooledConnection c : connections)
			try {
				Logger.getLogger(getClass().getName()).info("Closing connection... " + c.getHost() + ":" + c.getPort());
				c.close();
				Logger.getLogger(getClass().getName()).info("Connection closed");
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).info("Connection not closed");
			}
	}
}
