/*
 * Shuts down ThreadManager's two pools in a fixed order and then logs their final state. It first
 * interrupts the tracked threads in both pools. It then shuts down each pool and waits up to 3
 * seconds for it, blocking pool first, so the whole run can block for about 6 seconds. Last it
 * logs task and thread counts and the contents of both queues.
 */
package com.zenlerio.jio.jiocore.utils;

import java.util.concurrent.TimeUnit;

class ThreadManagerCleanup implements Runnable
{
	final ThreadManager manager;

	ThreadManagerCleanup(ThreadManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		ThreadManager.logger.info("ThreadManager", "cleanUp: interruptAll");
		// Interrupting comes before shutdown because shutdown alone lets running and queued tasks
		// finish.
		ThreadManager.blockingPool.interruptAll();
		ThreadManager.nonBlockingPool.interruptAll();

		ThreadManager.logger.info("ThreadManager", "cleanUp: shutdown blocking pool");
		ThreadManager.blockingPool.shutdown();
		try
		{
			// Waits at most 3 seconds and ignores the result, so a pool that is still busy is left
			// running; only isTerminated is logged.
			ThreadManager.blockingPool.awaitTermination(3, TimeUnit.SECONDS);
			ThreadManager.logger.info("ThreadManager", "cleanUp: is blocking pool terminated? "
					+ ThreadManager.blockingPool.isTerminated());
		}
		catch (InterruptedException e)
		{
			// An interrupt during the wait is printed, and the cleanup goes on with the next pool.
			e.printStackTrace();
		}

		ThreadManager.logger.info("ThreadManager", "cleanUp: shutdown non-blocking pool");
		ThreadManager.nonBlockingPool.shutdown();
		try
		{
			ThreadManager.nonBlockingPool.awaitTermination(3, TimeUnit.SECONDS);
			ThreadManager.logger.info("ThreadManager", "cleanUp: is non-blocking pool terminated? "
					+ ThreadManager.nonBlockingPool.isTerminated());
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (ThreadManager.blockingPool != null)
		{
			ThreadManager.logger.info("ThreadManager",
					"cleanUp: blocking pool task status: " + ThreadManager.blockingPool.getCompletedTaskCount() + " / "
							+ ThreadManager.blockingPool.getTaskCount() + ", thread status: "
							+ ThreadManager.blockingPool.getActiveCount() + " / "
							+ ThreadManager.blockingPool.getMaximumPoolSize());
		}
		if (ThreadManager.nonBlockingPool != null)
		{
			ThreadManager.logger.info("ThreadManager",
					"cleanUp: non-blocking pool task status: " + ThreadManager.nonBlockingPool.getCompletedTaskCount()
							+ " / " + ThreadManager.nonBlockingPool.getTaskCount() + ", thread status: "
							+ ThreadManager.nonBlockingPool.getActiveCount() + " / "
							+ ThreadManager.nonBlockingPool.getMaximumPoolSize());
		}
		if (ThreadManager.blockingQueue != null)
		{
			ThreadManager.logger.info("ThreadManager", "cleanUp: sBlockingQueue: " + ThreadManager.blockingQueue);
		}
		if (ThreadManager.nonBlockingQueue != null)
		{
			ThreadManager.logger.info("ThreadManager", "cleanUp: sNonBlockingQueue: " + ThreadManager.nonBlockingQueue);
		}
		ThreadManager.logger.info("ThreadManager", "cleanUp: done?");
	}
}
