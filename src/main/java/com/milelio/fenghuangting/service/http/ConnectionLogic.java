/*
 * Keeps one lazily created, process-wide TaskQueue of five workers. addRequest hands a task over,
 * which arms the task's timeout and returns at once.
 */
package com.milelio.fenghuangting.service.http;

import com.milelio.fenghuangting.service.threadpool.TaskQueue;

/**
 * Runs the requests on a pool of worker threads.
 */
public class ConnectionLogic {
	private static ConnectionLogic instance;
	private TaskQueue requestQueue = new TaskQueue(5);

	private ConnectionLogic() {
	}

	public static synchronized ConnectionLogic getInstance() {
		if (instance == null) {
			instance = new ConnectionLogic();
		}
		return instance;
	}

	public void addRequest(ConnectionTask task) {
		requestQueue.addTask(task);
	}
}
