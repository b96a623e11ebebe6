/*
 * Process-wide cached thread pool. execute submits the task and drops the Future, so any exception
 * the task throws stays inside that Future.
 */
package kano.proxy.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
	private static TaskExecutor instance = new TaskExecutor();
	private ExecutorService executor = null;

	public static TaskExecutor getInstance() {
		return instance;
	}

	private TaskExecutor() {
		this.executor = Executors.newCachedThreadPool();
	}

	public final void execute(Runnable runnable) {
		this.executor.submit(runnable);
	}
}
