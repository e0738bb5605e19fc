/*
 * Declares the handle held for a queued task. It has six integer state codes, covering
 * initialization, waiting, running, finished and two cancel states, plus methods to cancel, read
 * the state and reach the wrapped TaskObject.
 */
package com.milelio.fenghuangting.service.threadpool;

public interface TaskHandle {

    /**
     * 任务初始化
     * */
    static int TASK_STATE_INITIALIZE = 0;
    
    /**
     * 任务在等待队列排队等等，等待执行任务的状态
     * */
    static int TASK_STATE_WAITING = 1;
    
    /**
     * 任务已经正在执行
     * */
    static int TASK_STATE_RUNNING = 2;
    
    /**
     * 任务已经完成，并且返回了数据
     * */
    static int TASK_STATE_FINISHED = 3;
    
    /**
     * 任务已经取消
     * */
    static int TASK_STATE_CANCEL = 4;
    
    /**
     * 任务正在被取消
     * */
    static int TASK_STATE_CANCELRUNNING = 5;
    
    /**
     * 任务取消
     * */
    boolean cancel();
    
    /**
     * 返回任务状态
     * */
    int getState();
    
    /**
     * 返回任务对象
     * */
    TaskObject getTaskObject();
}
