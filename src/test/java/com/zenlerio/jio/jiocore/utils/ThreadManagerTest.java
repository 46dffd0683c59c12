package com.zenlerio.jio.jiocore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pools the transport runs its handlers and pipelines on. */
@RunWith(RobolectricTestRunner.class)
public class ThreadManagerTest {

    /**
     * An app exit in an earlier test class stops the pools on a thread of its own, taking up to 6 s,
     * and stops whatever pools are current by then: waits for the pools to be stopped, after which
     * the app makes new ones.
     */
    @Before
    public void earlierCleanUpDone() throws InterruptedException {
        if (ThreadManager.blockingPool != null && ThreadManager.blockingPool.isShutdown()) {
            poolsStopped();
        }
    }

    private static void poolsStopped() throws InterruptedException {
        while (!ThreadManager.blockingPool.isTerminated() || !ThreadManager.nonBlockingPool.isTerminated()) {
            Thread.sleep(20);
        }
    }

    @Test
    public void collectedTasksRunSideBySide() throws Exception {
        // a two-stage pipeline coupled by a queue only finishes if both stages run at once
        SynchronousQueue<String> pipe = new SynchronousQueue<>();
        CountDownLatch done = new CountDownLatch(2);
        StringBuilder got = new StringBuilder();
        ThreadManager manager = ThreadManager.getInstance();
        manager.addThread(() -> {
            try {
                pipe.put("chunk");
                done.countDown();
            } catch (InterruptedException e) {
            }
        }, "READER");
        manager.addThread(() -> {
            try {
                got.append(pipe.take()).append(Thread.currentThread().getName());
                done.countDown();
            } catch (InterruptedException e) {
            }
        }, "SENDER");
        manager.startThreads();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("chunkSENDER", got.toString());
    }

    @Test
    public void cleanUpStopsRunningTasksAndPoolsComeBack() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        ThreadManager.getInstance().executeBlocking(() -> {
            try {
                running.countDown();
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        }, "LONG TASK");
        assertTrue(running.await(5, TimeUnit.SECONDS)); // a task still queued would only start after the clean-up
        ThreadManager.getInstance().cleanUp();
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        poolsStopped();
        CountDownLatch ran = new CountDownLatch(2);
        ThreadManager.getInstance().executeBlocking(ran::countDown, "AFTER");
        ThreadManager.getInstance().executeNonBlocking(ran::countDown, "AFTER 2");
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
