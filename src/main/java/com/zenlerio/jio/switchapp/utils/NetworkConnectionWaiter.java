/*
 * Waits for the device to join a given Wi-Fi network by polling controller.testConnection in
 * rounds sized by loopCounts, with 500 ms pauses between tries. When a round ends without a
 * connection, it asks the controller's WifiManager to enable the network again and starts the next
 * round. Connection exceptions can cut a round short. At the end it reports to the listener, if
 * there is one, judged by a counted total of loops rather than elapsed time; startTime is used
 * only for logging.
 */
package com.zenlerio.jio.switchapp.utils;

class NetworkConnectionWaiter implements Runnable {
  final ConnectionListener listener;
  final String ssid;
  final int networkId;
  final long startTime;
  /**
   * Number of attempts in each round, in order; the array's length is the number of rounds.
   */
  final int[] loopCounts;
  final HotspotNetworkController controller;

  NetworkConnectionWaiter(HotspotNetworkController controller, int[] loopCounts, String ssid, long startTime,
                                 int networkId, ConnectionListener listener) {
    this.controller = controller;
    this.loopCounts = loopCounts;
    this.ssid = ssid;
    this.startTime = startTime;
    this.networkId = networkId;
    this.listener = listener;
  }

  @Override
  public void run() {
    HotspotNetworkController.log.debug("HotspotNetworkController", "waitForNetworkConnection.run:");
    int loopNumber = 0;
    boolean connected = false;
    int exceptionCount = 0;
    for (int loopIndex = 0; loopIndex < loopCounts.length; ++loopIndex) {
      int maxLoop = loopCounts[loopIndex];
      HotspotNetworkController.log.debug("HotspotNetworkController", "waitForNetworkConnection.run: loop=0, maxLoop=" + maxLoop);
      int loop = 0;
      for (; loop < maxLoop; ++loop) {
        try {
          connected = controller.testConnection(ssid);
          if (connected) {
            break;
          }
        } catch (ConnectionException ce) {
          exceptionCount++;
          HotspotNetworkController.log.warn("HotspotNetworkController", "waitForNetworkConnection: failed " + exceptionCount + " times: " + ce.getMessage());

          // exceptionCount is never reset, so after the second exception every later one also ends
          // its round at once.
          if (exceptionCount >= 2) {
            break;
          }
        }

        try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {
          // do nothing
        }
      }

      // each round adds one more than the attempts made before it stopped
      loopNumber += loop + 1;
      HotspotNetworkController.log.warn("HotspotNetworkController", "waitForNetworkConnection: connected? " + connected + ", loopsIndex=" + loopIndex + ", loopsCompleted=" + loopNumber + ", elapsed time=" + (System.currentTimeMillis() - startTime));
      if (connected) {
        break;
      }

      HotspotNetworkController.log.debug("HotspotNetworkController", "waitForNetworkConnection: call enable again for " + networkId);
      // Runs after every unconnected round, including the last.
      controller.wifiManager.enableNetwork(networkId, true);
    }

    HotspotNetworkController.log.debug("HotspotNetworkController", "waitForNetworkConnection: " + ssid + (connected ? "" : " NOT") + " connected after " + (float) (System.currentTimeMillis() - startTime) / 1000 + "sec and " + exceptionCount + " exceptions. listener=" + listener);
    // Worked case: with loopCounts {10, 20} and no connection, the rounds add 11 and 21 for a
    // total of 32. That is below 120, so the listener gets onConnected(false) rather than
    // onFailure. A connection on the third try of the first round adds 3.
    if (listener != null) {
      // reaching 120 counted loops is treated as a timeout
      if (loopNumber < 120) {
        HotspotNetworkController.log.debug("HotspotNetworkController", "waitForNetworkConnection: CONNECTION SUCCESSFUL");
        listener.onConnected(connected);
      } else {
        HotspotNetworkController.log.debug("HotspotNetworkController", "waitForNetworkConnection: CONNECTION TIMED OUT");
        listener.onFailure("Connection Timeout");
      }
    }
  }
}
