package com.zenlerio.jio.jiocore.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * This is a singleton class. It provides a managed environment in which to execute Runnable objects
 * under a given task name, using two thread pools: a blocking pool whose tasks are queued, and a
 * non-blocking pool without a queue.
 */
public class ThreadManager
{
    /**
     * The pools are static; getInstance rebuilds a terminated pool in place on the one instance.
     */
    private static ThreadManager instance;
    final static Logger logger = Logger.getInstance();

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * These queues are created once and passed to every pool built later, including pools rebuilt
     * after termination.
     */
    static final BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
    static final BlockingQueue<Runnable> nonBlockingQueue = new SynchronousQueue<Runnable>();

    static NamedThreadPoolExecutor nonBlockingPool;
    static NamedThreadPoolExecutor blockingPool;

    /**
     * Tasks collected by addThread until startThreads runs them, in the order they were added.
     */
    private final Map<Runnable, String> pendingTasks = new LinkedHashMap<Runnable, String>();

    private ThreadManager()
    {
        createBlockingPool();
        createNonBlockingPool();
    }

    private void createBlockingPool()
    {
        // At least one thread, e.g. 3 threads with 4 CPUs. Extra tasks wait in the unbounded
        // queue, so rejection happens only after shutdown.
        blockingPool = new NamedThreadPoolExecutor(this, Math.max(1, cpuCount - 1),
                Math.max(1, cpuCount - 1), 5, timeUnit, blockingQueue);
        blockingPool.setRejectedExecutionHandler(new BlockingRejectionHandler(this));
    }

    private void createNonBlockingPool()
    {
        // SynchronousQueue holds no tasks, so each task needs a free thread or a new one up to
        // cpuCount * 10. With 4 CPUs, a 41st concurrent task is rejected and only logged.
        nonBlockingPool = new NamedThreadPoolExecutor(this, cpuCount, cpuCount * 10, 5, timeUnit, nonBlockingQueue);
        nonBlockingPool.setRejectedExecutionHandler(new NonBlockingRejectionHandler(this));
    }

    /**
     * The null check must come first: before the first instance exists, both pools are null. A
     * terminated pool is rebuilt on its own.
     */
    public static synchronized ThreadManager getInstance()
    {
        // create if there is no instance, else rebuild only a pool that has been terminated
        if (instance == null)
        {
            instance = new ThreadManager();
        }
        else
        {
            if (blockingPool.isTerminated())
            {
                instance.createBlockingPool();
            }
            if (nonBlockingPool.isTerminated())
            {
                instance.createNonBlockingPool();
            }
        }

        return instance;
    }

    /**
     * Executes the given task in a non-blocking thread. This method starts the task using
     * queue-less thread pool: SynchronousQueue
     *
     * @param pieceOfWork the task to run
     * @param taskName name to assign to this task
     */
    public void executeNonBlocking(Runnable pieceOfWork, String taskName)
    {
        // A null task is ignored without notice.
        if (pieceOfWork != null)
        {
            nonBlockingPool.executeNamed(pieceOfWork, taskName);
        }
    }

    /**
     * Executes the given task using the blocking thread pool, whose tasks will be queued. Care
     * should be taken to schedule tasks of short duration.
     *
     * @param pieceOfWork the task to run
     * @param taskName name to assign to this task
     */
    public void executeBlocking(Runnable pieceOfWork, String taskName)
    {
        if (pieceOfWork != null)
        {
            blockingPool.executeNamed(pieceOfWork, taskName);
        }
    }

    /**
     * Collects a task to be started with the others by startThreads, for tasks that must run at
     * the same time, e.g. the stages of a pipeline coupled by queues.
     *
     * @param pieceOfWork the task to run
     * @param taskName name to assign to this task
     */
    public void addThread(Runnable pieceOfWork, String taskName)
    {
        synchronized (pendingTasks)
        {
            pendingTasks.put(pieceOfWork, taskName);
        }
    }

    /**
     * Starts every task collected by addThread in the non-blocking pool, so they run side by side.
     */
    public void startThreads()
    {
        synchronized (pendingTasks)
        {
            for (Map.Entry<Runnable, String> task : pendingTasks.entrySet())
            {
                executeNonBlocking(task.getKey(), task.getValue());
            }
            pendingTasks.clear();
        }
    }

    /**
     * Called by a task started through startThreads when it is done.
     */
    public void taskFinished()
    {
        logger.debug("ThreadManager", "taskFinished: " + Thread.currentThread().getName());
    }

    /**
     * Starts the clean-up of the thread pools on a separate thread.
     */
    public void cleanUp()
    {
        logger.error("ThreadManager", "cleanUp:");
        // Clean-up runs on its own thread, so this returns before it finishes.
        new Thread(new ThreadManagerCleanup(ThreadManager.this)).start();
        logger.error("ThreadManager", "cleanUp: started");
    }

    public void logActiveThreads()
    {
        // activeCount is an estimate. enumerate drops threads that do not fit and leaves empty
        // slots null, hence the null check below.
        Thread[] activeThreads = new Thread[Thread.activeCount() + 1];
        Thread.enumerate(activeThreads);

        int index = 0;
        for (Thread thread: activeThreads)
        {
            if (thread != null)
            {
                // Debug level, so thread details appear only at LEVEL_DEBUG.
                logger.debug("ThreadManager", "rejectedExecution: thread "
                        + (index++) + " : name " + thread.getName()
                        + " : id " + thread.getId() + " : priority " + thread.getPriority()
                        + " : state " + thread.getState());
            }
        }
    }

    public void logPoolStatus()
    {
        // Error level, so pool status appears at any enabled log level.
        logger.error("ThreadManager", "blocking thread pool status: "
                + blockingPool.getCompletedTaskCount() + " / "
                + blockingPool.getTaskCount() + ", thread status: "
                + blockingPool.getActiveCount() + " / "
                + blockingPool.getMaximumPoolSize());
        logger.error("ThreadManager", "non-blocking thread pool status: "
                + nonBlockingPool.getCompletedTaskCount() + " / "
                + nonBlockingPool.getTaskCount() + ", thread status: "
                + nonBlockingPool.getActiveCount() + " / "
                + nonBlockingPool.getMaximumPoolSize());
    }
}
