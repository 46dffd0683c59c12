package com.zenlerio.jio.jiocore.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that can name the worker thread of a task, so interruptAll can reach that thread later.
 */
class NamedThreadPoolExecutor extends ThreadPoolExecutor
{
	/**
	 * Runnable to name, set on submit. A second map holds name to worker thread while the task
	 * runs.
	 */
	private HashMap<Runnable, String> threadNames = new HashMap<Runnable, String>();
	private HashMap<String, Thread> threadsByName = new HashMap<String, Thread>();

	final ThreadManager owner;

	public NamedThreadPoolExecutor(ThreadManager owner, int corePoolSize, int maximumPoolSize, int keepAliveTime,
			TimeUnit unit, BlockingQueue workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.owner = owner;
	}

	synchronized void interruptAll()
	{
		// walk through the named threads and interrupt the live ones

		Set<Entry<String, Thread>> entries = threadsByName.entrySet();
		Iterator<Entry<String, Thread>> iterator = entries.iterator();
		while (iterator.hasNext())
		{
			Entry<String, Thread> entry = iterator.next();
			Thread thread = entry.getValue();
			if (thread.isAlive())
			{
				thread.interrupt();
			}
		}
		// Interrupted tasks are forgotten here. Their afterExecute then finds no entry and does
		// nothing.
		threadsByName.clear();
		threadNames.clear();
		return;
	}

	// called to execute a runnable thread
	public synchronized void executeNamed(Runnable runnable, String name)
	{
		// method that accepts a runnable and name

		if (name != null)
		{
			// A null name skips tracking: the task still runs, but interruptAll cannot reach it. A
			// repeated name replaces the earlier thread in threadsByName.
			threadNames.put(runnable, name);
		}
		super.execute(runnable);
	}

	// called before execution of a runnable thread
	@Override
	protected synchronized void beforeExecute(Thread thread, Runnable runnable)
	{
		// check for name
		if (threadNames.containsKey(runnable))
		{
			// then set name
			String name = threadNames.get(runnable);
			// Workers are reused, so this name stays on the thread after the task ends.
			thread.setName(name);
			// save name to interrupt later
			threadsByName.put(name, thread);
		}
		super.beforeExecute(thread, runnable);
	}

	// called after execution of a runnable thread
	@Override
	protected synchronized void afterExecute(Runnable runnable, Throwable throwable)
	{
		super.afterExecute(runnable, throwable);

		// done, so save some memory and forget tracked named runnables
		if (threadNames.containsKey(runnable))
		{
			// remove returns the name, so the thread entry can be dropped under the same key.
			String name = threadNames.remove(runnable);
			threadsByName.remove(name);
		}
	}
}
