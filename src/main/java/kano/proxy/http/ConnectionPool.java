/*
 * Keeps reusable connections per key, built from type, host, port, local address and TLS flag.
 * acquire moves a connection from the available list to the in-use list, or creates an unconnected
 * one if none is free; release moves it back. The constructor starts an IdleCleaner, which calls
 * cleanSockets once per idle interval, and sweep drops any connection that saw no traffic across a
 * whole interval. Dropped connections are closed on a separate task, so the pool lock is not held
 * during socket shutdown. Every public instance method is synchronized on the pool.
 */
package kano.proxy.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public final class ConnectionPool {
	private HashMap<String, List<PooledConnection>> available = new HashMap<>();
	private HashMap<String, List<PooledConnection>> inUse = new HashMap<>();
	private List<PooledConnection> discarded = new ArrayList<>();
	/**
	 * Interval between sweeps. Because two sweeps are needed to drop a connection, an unused one
	 * is closed after 60 to 120 seconds without reads or writes.
	 */
	static long idleTimeoutMillis = 60000L;
	private boolean closed = false;
	private static ConnectionPool instance = null;

	public static synchronized ConnectionPool getInstance() {
		if (instance == null) {
			instance = new ConnectionPool();
		}
		return instance;
	}

	private ConnectionPool() {
		IdleCleaner idleCleaner = new IdleCleaner(this);
		TaskExecutor.getInstance().execute(idleCleaner);
	}

	public final synchronized PooledConnection getConnection(String host, int port) {
		return acquire("NOR", host, port, false, null);
	}

	public final synchronized PooledConnection getConnection(String host, int port, boolean secure) {
		return acquire("NOR", host, port, secure, null);
	}

	private synchronized PooledConnection acquire(String type, String host, int port, boolean secure, String localAddress) {
		Logger.getLogger(getClass().getName()).info("Getting connection: " + host + ":" + port);

		PooledConnection connection = null;

		// The local-address slot is the string "null", which matches poolKey because new
		// connections are created with a null local address.
		String key = type + "_" + host + "_" + port + "_" + null + "_" + secure;

		List<PooledConnection> aconn = this.available.get(key);
		if ((aconn == null) || (aconn.size() == 0)) {
			Logger.getLogger(getClass().getName()).info("Getting connection, creating new: " + host + ":" + port);
			// The new connection is not connected yet; its socket opens on the first getSocket
			// call.
			connection = new PooledConnection(type, host, port, secure, null);
		} else {
			Logger.getLogger(getClass().getName()).info("Getting connection, obtained: " + host + ":" + port);
			// Takes the most recently released connection, the last one in the list.
			connection = aconn.remove(aconn.size() - 1);
		}
		List<PooledConnection> list = this.inUse.get(key);
		if (list == null) {
			list = new ArrayList<>();
			this.inUse.put(key, list);
		}
		list.add(connection);
		Logger.getLogger(getClass().getName()).info("Returning connection: " + host + ":" + port);
		return connection;
	}

	public final synchronized void release(PooledConnection connection) {
		String key = connection.poolKey();
		List<PooledConnection> list = this.inUse.get(key);
		// A connection not found in use is still added to the available list, so releasing one
		// twice makes it appear twice.
		if (list != null) {
			list.remove(connection);
		}
		list = this.available.get(key);
		if (list == null) {
			list = new ArrayList<>();
			this.available.put(key, list);
		}
		list.add(connection);
	}

	public final synchronized void cleanSockets() {
		Logger.getLogger(getClass().getName()).info("Cleaning sockets...");
		// discarded is only scratch space for this sweep; it is copied and cleared before the
		// handoff, so the closer owns its own list.
		this.discarded.clear();
		// In-use connections are swept as well, so one that is checked out but idle for a full
		// interval is closed while still held.
		sweep(this.inUse);
		sweep(this.available);

		ArrayList<PooledConnection> toClose = new ArrayList<>(this.discarded);
		this.discarded.clear();

		ConnectionCloser connectionCloser = new ConnectionCloser(toClose);
		TaskExecutor.getInstance().execute(connectionCloser);

		Logger.getLogger(getClass().getName()).info("Cleaning sockets finalized");
	}

	// Connections that stayed idle since the previous sweep are discarded; the rest are marked idle.
	private void sweep(HashMap<String, List<PooledConnection>> map) {
		// Keys are copied first because empty lists are removed from the map inside the loop.
		ArrayList<String> keys = new ArrayList<String>(map.keySet());
		for (String key : keys) {
			List<PooledConnection> connections = map.get(key);
			// Walking backwards means removing index i leaves the lower indices still to be
			// visited unchanged.
			for (int i = connections.size() - 1; i >= 0; i--) {
				PooledConnection connection = connections.get(i);
				// A count above zero means no read or write has reset it since the previous sweep
				// incremented it.
				if (connection.getIdleTicks() > 0L) {
					try {
						this.discarded.add(connection);
					} catch (Exception localException) {
					}
					connections.remove(i);
				} else {
					connection.incrementIdle();
				}
			}
			if (connections.size() == 0)
				map.remove(key);
		}
	}
}
