/*
 * Sleeps for one idle interval, then asks the pool to sweep, and repeats until interrupted. Any
 * other exception is printed, and the loop keeps going.
 */
package kano.proxy.http;

final class IdleCleaner implements Runnable {
	private ConnectionPool pool;

	IdleCleaner(ConnectionPool pool) {
		this.pool = pool;
	}

	@Override
	public final void run() {
		boolean stop = false;
		while (!stop)
			try {
				Thread.sleep(ConnectionPool.idleTimeoutMillis);
				this.pool.cleanSockets();
			} catch (InterruptedException e) {
				stop = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
