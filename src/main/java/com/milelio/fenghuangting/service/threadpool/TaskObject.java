package com.milelio.fenghuangting.service.threadpool;

import java.util.TimerTask;

/**
 * A interface for a single task , will use it for run or terminate.
 */
public interface TaskObject {

	/**
	 * receive this message, it means the task has been responsed(exception or
	 * normal)
	 */
	public static final int RESPONSE_SUCCESS = 0;

	/**
	 * receive this message, it means the task has been terminated before
	 * running
	 */
	public static final int RESPONSE_TIMEOUT_ONRUN = 1;

	/**
	 * receive this message, it means the task has been terminated when running
	 * (need checking in run() of subclass)
	 */
	public static final int RESPONSE_TIMEOUT_RUNNING = 2;

	/**
	 * Should implement this method; it performs the actual work of the task.
	 */
	void runTask() throws InterruptedException;

	/**
	 * Called with one of the RESPONSE_* codes.
	 */
	void onTaskResponse(int event);

	void onCancelTask();

	void startTimeoutTimer();

	void stopTimeoutTimer();

	/**
	 * The timeout timer runs this TimerTask. TimeoutTask then calls onTaskResponse with
	 * RESPONSE_TIMEOUT_ONRUN for a waiting task, or RESPONSE_TIMEOUT_RUNNING for a running one.
	 */
	void setTimeoutTask(TimerTask timeoutTask);

}
