/*
 * Logs why the non-blocking pool turned a task away; ThreadManager installs it on that pool, whose
 * SynchronousQueue holds no tasks, so rejection comes when all cpuCount times 10 threads are busy
 * or the pool is shutting down. The handler neither runs the task nor throws, so the rejected task
 * never runs.
 */
package com.zenlerio.jio.jiocore.utils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handler for non-blocking thread executor requests that can't be fulfilled: logs the pool
 * status and the active threads.
 */
class NonBlockingRejectionHandler implements RejectedExecutionHandler
{
    final ThreadManager threadManager;

    NonBlockingRejectionHandler(ThreadManager threadManager)
    {
        this.threadManager = threadManager;
    }

    @Override
    public void rejectedExecution(Runnable pieceOfWork, ThreadPoolExecutor threadPool)
    {
        ThreadManager.logger.error("ThreadManager", "non-blocking .. rejectedExecution: runnable=" + pieceOfWork
                + ", task status: "
                + (threadPool.getCompletedTaskCount()) + " / "
                + threadPool.getTaskCount() + ", thread status: "
                + threadPool.getActiveCount() + " / "
                + threadPool.getMaximumPoolSize());
        ThreadManager.logger.error("ThreadManager", "non-blocking .. rejectedExecution: is pool terminating? " + threadPool.isTerminating());
        ThreadManager.logger.error("ThreadManager", "non-blocking .. rejectedExecution: is pool terminated? " + threadPool.isTerminated());

        // The thread dump is logged at debug level, so it appears only when the logger is at
        // LEVEL_DEBUG.
        threadManager.logActiveThreads();
    }

}
