/*
 * Requests each announced file in turn on a background thread, and after each request blocks until
 * the service clears its waitingForFile flag or sets stopping. Both flags are shared with other
 * threads, and the service's transferThread object is the monitor they notify on. The wait also
 * wakes every five seconds, so a missed notify only delays progress. When the loop ends without a
 * stop, the service is told the transfer is complete.
 */
package com.zenlerio.jio.jiocore.discovery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnnounceFilesTask implements Runnable {
    final JioDiscoveryService service;
    final int fileCount;
    final JSONArray announcements;
    final long startTimeNanos;

    AnnounceFilesTask(JioDiscoveryService service, int fileCount, JSONArray announcements, long now) {
        this.service = service;
        this.fileCount = fileCount;
        this.announcements = announcements;
        this.startTimeNanos = now;
    }

    @Override
    public void run() {
        // receive the files one by one
        for (int i = 0; i < fileCount; i++) {
            // Checked before each file so that a stop ends the sequence without further requests,
            // and sendTransferComplete below is then skipped.
            if (service.stopping) {
                break;
            }
            // Wall-clock milliseconds, passed to requestFile as the request time and used only to
            // tag the log lines for this file.
            long now = System.currentTimeMillis();
            try {
                JSONObject fileJsonObject;
                fileJsonObject = announcements.getJSONObject(i);
                // Set before the request, so a file that arrives at once is not waited for again.
                service.waitingForFile = true;
                // A false return from requestFile clears the flag at once, so the wait loop below
                // is skipped and the next file is requested straight away.
                if (!service.requestFile(fileJsonObject, now)) service.waitingForFile = false;
                JioDiscoveryService.log.warn("JioDiscoveryService", "didReceiveAnnounceFiles: @"+now+" mIsRequestingFile? "+service.waitingForFile+", mStopped? "+service.stopping);
                synchronized (service.transferThread) {
                    // Loops instead of waiting once, because wait can return on timeout, interrupt
                    // or a spurious wakeup; only a cleared flag or a stop ends it.
                    while (service.waitingForFile && !service.stopping) {
                        JioDiscoveryService.log.debug("JioDiscoveryService", "didReceiveAnnounceFiles: @"+now+" wait for file");
                        try {
                            // wake up every five seconds to re-check the flags
                            service.transferThread.wait(5000);
                            JioDiscoveryService.log.debug("JioDiscoveryService", "didReceiveAnnounceFiles: @"+now+" finished waiting for file? mIsRequestingFile="+service.waitingForFile+", mStopped? "+service.stopping);
                        } catch (InterruptedException e) {
                            JioDiscoveryService.log.debug("JioDiscoveryService", "didReceiveAnnounceFiles: @"+now+" interrupted, "+(service.waitingForFile ? "still" : "no longer")+" waiting for file to be received");
                            // ignore, will loop back if we're still waiting
                        }
                    }
                }
                JioDiscoveryService.log.debug("JioDiscoveryService", "didReceiveAnnounceFiles: @"+now+" requesting file? "+service.waitingForFile+", stopped? "+service.stopping);
            } catch (JSONException e) {
                // A malformed entry at index i throws before the flag is set, so it is logged and
                // skipped and the remaining files are still requested.
                JioDiscoveryService.log.warn("JioDiscoveryService", "didReceiveAnnounceFiles: @"+now+" problem requesting file #"+i+" .. "+e.toString());
            }
        }
        // Elapsed time is System.nanoTime minus startTimeNanos, so the constructor's now argument
        // must be a nanoTime reading for this figure to hold.
        JioDiscoveryService.log.debug("JioDiscoveryService", "didReceiveAnnounceFiles: "+fileCount+" files requested in "+(System.nanoTime()-startTimeNanos)+" nanosecs");
        // we're done fetching all announced files
        if (!service.stopping) {
            service.sendTransferComplete();
        }
    }
}
