/*
 * Holds one task's state, which moves from WAITING to RUNNING to FINISHED, or to CANCEL, passing
 * through CANCELRUNNING when the task was running.
 */
package com.milelio.fenghuangting.service.threadpool;

/**
 * A task in a TaskQueue: its state and the worker thread running it. State changes are made
 * under the queue's lock.
 */
public class TaskHandleImpl implements TaskHandle {
	private TaskQueue taskQueue;
	private TaskObject taskObject;
	private Thread taskThread;
	/**
	 * Volatile so that getState can read it without holding the queue's monitor.
	 */
	private volatile int state = TASK_STATE_INITIALIZE;

	protected TaskHandleImpl(TaskQueue queue, TaskObject taskObject) {
		this.taskQueue = queue;
		this.taskObject = taskObject;
	}

	/**
	 * A waiting task will not run; a running one is interrupted. Finished or cancelled tasks
	 * return false.
	 */
	public boolean cancel() {
		// Locks the same monitor as TaskQueue.runNext, so a worker cannot start the task while
		// this is changing its state.
		synchronized (taskQueue) {
			if (state == TASK_STATE_WAITING) {
				state = TASK_STATE_CANCEL;
			} else if (state == TASK_STATE_RUNNING) {
				state = TASK_STATE_CANCELRUNNING;
				// runNext sets the thread before marking RUNNING, so the thread is not null here.
				taskThread.interrupt();
			} else {
				return false;
			}
		}
		// Runs only when this call changed the state, so a second cancel returns false without
		// repeating these calls.
		taskObject.stopTimeoutTimer();
		taskObject.onCancelTask();
		return true;
	}

	public int getState() {
		return state;
	}

	public TaskObject getTaskObject() {
		return taskObject;
	}

	public Thread getTaskThread() {
		return taskThread;
	}

	void setState(int state) {
		this.state = state;
	}

	void setTaskThread(Thread thread) {
		this.taskThread = thread;
	}
}
