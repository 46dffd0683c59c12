/*
 * Logs why the blocking pool turned a task away; ThreadManager installs it on its queued pool. The
 * handler neither runs the task nor throws, so the rejected task never runs and no exception comes
 * from here. That pool's queue has no size limit, so rejection comes mainly once the pool is
 * shutting down, which the terminating and terminated lines report.
 */
package com.zenlerio.jio.jiocore.utils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handler for blocking thread executor requests that can't be fulfilled: logs the pool
 * status and the active threads.
 */
class BlockingRejectionHandler implements RejectedExecutionHandler
{
    final ThreadManager threadManager;

    BlockingRejectionHandler(ThreadManager threadManager)
    {
        this.threadManager = threadManager;
    }

    @Override
    public void rejectedExecution(Runnable pieceOfWork, ThreadPoolExecutor threadPool)
    {
        // Task counts read completed over submitted; thread counts read active over the pool
        // maximum.
        ThreadManager.logger.error("ThreadManager", "blocking .. rejectedExecution: runnable=" + pieceOfWork
                + ", task status: "
                + (threadPool.getCompletedTaskCount()) + " / "
                + threadPool.getTaskCount() + ", thread status: "
                + threadPool.getActiveCount() + " / "
                + threadPool.getMaximumPoolSize());
        ThreadManager.logger.error("ThreadManager", "blocking .. rejectedExecution: is pool terminating? " + threadPool.isTerminating());
        ThreadManager.logger.error("ThreadManager", "blocking .. rejectedExecution: is pool terminated? " + threadPool.isTerminated());

        threadManager.logActiveThreads();
    }

}
