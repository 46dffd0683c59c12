package com.zenlerio.jio.jiocore.utils.network;

import com.zenlerio.jio.jiocore.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs NetworkRequest tasks on a fixed pool; extra requests wait in an unbounded queue.
 */
public class NetworkManager {
	private static final Logger log = Logger.getInstance();

	// SETTINGS
	// Gets the number of available cores
	// (not always the same as the maximum number of cores)
	private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();

	// Sets the Time Unit to seconds
	private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

	// A queue of Runnables
	private final BlockingQueue<Runnable> requestQueue;

	// A managed pool of background network threads
	private ThreadPoolExecutor executor;

	public static NetworkManager getInstance() {
		return NetworkManagerHolder.instance;
	}

	/**
	 * Core and max are both PROCESSORS and the queue has no bound, so the pool never grows past
	 * that. For example, 4 cores run 4 requests and queue the rest. The 1 s keep-alive only
	 * affects threads above core, so it has no effect here.
	 */
	public NetworkManager() {
		// instantiate the queue of requests
		requestQueue = new LinkedBlockingQueue<Runnable>();

		// create a thread pool executor
		executor = new ThreadPoolExecutor(PROCESSORS /* core */, PROCESSORS /* max */,
				1L /* keep alive */, KEEP_ALIVE_UNIT, requestQueue/* request */);
	}

	public void doPost(NetworkRequest request) {
		log.debug("NetworkManager", "doPost:");

		request.setMethod("POST");
		executor.execute(request);
	}

	public void doGet(NetworkRequest request) {
		log.debug("NetworkManager", "doGet:");

		request.setMethod("GET");
		executor.execute(request);
	}

	/**
	 * Inspects a snapshot of the queued requests; running ones are only counted. A request's
	 * thread is set only while its run() executes, and null threads are skipped.
	 */
	public void interruptRequests(boolean openNetworkRequests, boolean boxNetworkRequests) {
		// walk thru the queued requests and interrupt the matching ones

		int activeCount = executor.getActiveCount();
		log.info("NetworkManager", "interrupt: there are " + activeCount + " requests active");
		log.info("NetworkManager", "interrupt: there are " + requestQueue.size() + " downloads");

		if (!requestQueue.isEmpty()) {
			// Creates an array of the tasks in the queue
			NetworkRequest[] requestArray = requestQueue.toArray(new NetworkRequest[0]);

			// stores the array length in order to iterate over the array
			int len = requestArray.length;

			// Runs over the array of tasks

			synchronized (NetworkManagerHolder.instance) {
				for (int index = 0; index < len; index++) {
					NetworkRequest request = requestArray[index];

					boolean shouldInterrupt = shouldInterrupt(request, openNetworkRequests, boxNetworkRequests);

					if (shouldInterrupt) {
						// then interrupt
						log.info("NetworkManager", "we will try interrupt request: " + request.getTag() + " to "
								+ request.getUrl() + "[APP LIST]");

						Thread thread = request.getThread();
						if (thread != null) {
							log.info("NetworkManager", "interrupting [APP LIST]");
							thread.interrupt();
						}
					} else {
						log.info("NetworkManager", "we will NOT interrupt request: " + request.getTag() + " to "
								+ request.getUrl() + "[APP LIST]");
					}
				}
			}
		}
		return;
	}

	/**
	 * Worked cases (open, box): (true, false) interrupts open only; (false, true) box only; (true,
	 * true) and (false, false) both. Requests of neither type are never interrupted.
	 */
	private boolean shouldInterrupt(NetworkRequest request, boolean openNetworkRequests, boolean boxNetworkRequests) {

		boolean isOpenRequest = request.isOpenNetwork();
		boolean isBoxRequest = request.isBoxNetwork();

		if ((isOpenRequest && (openNetworkRequests || !boxNetworkRequests))
				|| (isBoxRequest && (!openNetworkRequests || boxNetworkRequests))) {

			return true;
		}

		return false;
	}
}
