/*
 * Passes TaskHandleImpl objects from one unbounded blocking queue to worker threads started in the
 * constructor, each of which loops forever taking the next handle. A handle whose state has left
 * WAITING by the time it is taken is skipped. State checks and changes happen under this queue's
 * monitor, which TaskHandleImpl.cancel also takes, so a cancel and a worker cannot both claim the
 * same task.
 */
package com.milelio.fenghuangting.service.threadpool;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs tasks in the order added on a fixed number of worker threads. Each task's timeout timer is
 * armed when it is added, so it also covers the time spent waiting.
 */
public class TaskQueue {
	private LinkedBlockingQueue<TaskHandleImpl> waiting = new LinkedBlockingQueue<TaskHandleImpl>();

	public TaskQueue(int threads) {
		for (int i = 0; i < threads; i++) {
			Thread worker = new Thread(new Runnable() {
				public void run() {
					while (true) {
						// An interrupt is swallowed here so the worker thread keeps looping
						// instead of ending.
						try {
							runNext();
						} catch (InterruptedException e) {
						}
					}
				}
			}, "TaskQueue-" + i);
			// Daemon threads do not keep the process alive.
			worker.setDaemon(true);
			worker.start();
		}
	}

	public TaskHandle addTask(TaskObject task) {
		TaskHandleImpl handle = new TaskHandleImpl(this, task);
		handle.setState(TaskHandle.TASK_STATE_WAITING);
		// The timer is armed before the handle is queued, so time spent waiting for a free worker
		// counts toward the timeout.
		task.setTimeoutTask(new TimeoutTask(this, handle));
		task.startTimeoutTimer();
		waiting.add(handle);
		return handle;
	}

	/**
	 * Called on a timeout: a waiting task will not run, a running one is interrupted.
	 */
	public synchronized void terminateTaskRunning(Thread thread,
			TaskHandleImpl taskHandle) {
		int state = taskHandle.getState();
		if (state == TaskHandle.TASK_STATE_RUNNING && thread != null) {
			thread.interrupt();
		}
		if (state == TaskHandle.TASK_STATE_WAITING
				|| state == TaskHandle.TASK_STATE_RUNNING) {
			// A running task is moved straight to CANCEL, so runNext later neither marks it
			// finished nor sends RESPONSE_SUCCESS.
			taskHandle.setState(TaskHandle.TASK_STATE_CANCEL);
		}
	}

	private void runNext() throws InterruptedException {
		TaskHandleImpl handle = waiting.take();
		synchronized (this) {
			if (handle.getState() != TaskHandle.TASK_STATE_WAITING) {
				return;
			}
			handle.setTaskThread(Thread.currentThread());
			handle.setState(TaskHandle.TASK_STATE_RUNNING);
		}
		try {
			handle.getTaskObject().runTask();
		} catch (InterruptedException e) {
		}
		boolean finished = false;
		synchronized (this) {
			// Only a task still RUNNING counts as finished; one that was cancelled while running
			// goes from CANCELRUNNING to CANCEL.
			if (handle.getState() == TaskHandle.TASK_STATE_RUNNING) {
				handle.setState(TaskHandle.TASK_STATE_FINISHED);
				finished = true;
			} else if (handle.getState() == TaskHandle.TASK_STATE_CANCELRUNNING) {
				handle.setState(TaskHandle.TASK_STATE_CANCEL);
			}
		}
		// an interrupt meant for this task must not reach the next one
		Thread.interrupted();
		if (finished) {
			// Runs outside the lock; the success event stops the task's timeout timer.
			handle.getTaskObject().onTaskResponse(TaskObject.RESPONSE_SUCCESS);
		}
	}
}
