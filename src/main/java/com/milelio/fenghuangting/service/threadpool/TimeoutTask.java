/*
 * Timer callback run when a task's timeout elapses, acting on the task's state at that moment.
 * Only a waiting or running task is terminated through its queue and then told why through
 * onTaskResponse, with a distinct code for each case. Initialized, finished and cancelled tasks
 * are only logged.
 */
package com.milelio.fenghuangting.service.threadpool;

import android.util.Log;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
	private TaskQueue taskQueue = null;
	private TaskHandleImpl taskHandle = null;

	protected TimeoutTask(TaskQueue queue, TaskHandleImpl taskHandle) {
		this.taskQueue = queue;
		this.taskHandle = taskHandle;
	}

	@Override
	public void run() {
		// Both references come from the protected constructor, and if either is null the timeout
		// is ignored.
		if (taskHandle != null && taskQueue != null) {
			switch (taskHandle.getState()) {
			case TaskHandle.TASK_STATE_INITIALIZE:
				Log.e("timeout state : ", "TASK_STATE_INITIALIZE");
				break;
			case TaskHandle.TASK_STATE_WAITING:
				Log.e("timeout state : ", "TASK_STATE_WAITING");
				// The queue terminates the task's thread before the task object is notified.
				taskQueue.terminateTaskRunning(taskHandle.getTaskThread(),
						taskHandle);
				taskHandle.getTaskObject().onTaskResponse(
						TaskObject.RESPONSE_TIMEOUT_ONRUN);
				break;
			case TaskHandle.TASK_STATE_RUNNING:
				Log.e("timeout state : ", "TASK_STATE_RUNNING");
				taskQueue.terminateTaskRunning(taskHandle.getTaskThread(),
						taskHandle);
				taskHandle.getTaskObject().onTaskResponse(
						TaskObject.RESPONSE_TIMEOUT_RUNNING);
				break;
			case TaskHandle.TASK_STATE_FINISHED:
				Log.e("timeout state : ", "TASK_STATE_FINISHED");
				break;
			case TaskHandle.TASK_STATE_CANCEL:
				Log.e("timeout state : ", "TASK_STATE_CANCEL");
				break;
			case TaskHandle.TASK_STATE_CANCELRUNNING:
				Log.e("timeout state : ", "TASK_STATE_CANCELRUNNING");
				break;
			default:
				break;
			}
		}
	}
}
