/*
 * Posts queued transfer logs to a URL on the calling thread, then tidies up the owning
 * TransferLogService. It reads and changes the service's shared logQueue, its isPosting flag and
 * isOnBoxNetwork, and posts through service.postLog. At the end it passes the last response to the
 * service's listener, saves or deletes the queue file, and stops the service. isPosting stays true
 * for the whole posting loop.
 */
package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.switchapp.model.TransferLog;

import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

class LogPostTask implements Runnable {
    final TransferLogService transferLogService;
    final boolean stripAppData;
    final URL url;
    final SSLContext sslCntx;

    LogPostTask(TransferLogService transferLogService, boolean stripAppData, URL url, SSLContext sslContext) {
        this.transferLogService = transferLogService;
        this.stripAppData = stripAppData;
        this.url = url;
        sslCntx = sslContext;
    }

    @Override
    public void run() {
        // Holds the last postLog reply; it stays null if no log was posted, and it is what the
        // listener receives.
        NetworkResponse response = null;
        transferLogService.isPosting = true;
        // Looping over a copy lets logs be removed from logQueue during the pass without shifting
        // the index.
        ArrayList<TransferLog> postingQueue = (ArrayList<TransferLog>) transferLogService.logQueue.clone();
        // Post attempts.
        int tries = 0;
        // At most three passes, and each pass retries only the logs still in logQueue.
        while (tries < 3 && !transferLogService.logQueue.isEmpty()) {
            ++tries;
            TransferLogService.LOG.debug("TransferLogService", "postLogs: #" + tries);

            // Check posting queue before sending log.
            for (int i = 0; i < postingQueue.size(); i++) {
                TransferLog log = postingQueue.get(i);
                TransferLogService.LOG.debug("TransferLogService", "postLogs: processing " + log);

                TransferLogService.LOG.debug("TransferLogService", "postLogs: processing log ["
                    + i + "]" + ", mLogQueue now has "
                    + ((transferLogService.logQueue == null) ? "no" : transferLogService.logQueue.size())
                    + " entries");
                TransferLogService.LOG.debug("TransferLogService", "postLogs: processing log ["
                    + i + "]" + ", mPostingQueue has "
                    + ((postingQueue == null) ? "no" : postingQueue.size())
                    + " entries");

                if (log != null) {
                    boolean stripped = false;
                    // Stripping runs on every pass, before validity is checked.
                    if (stripAppData) {
                        stripped = log.stripAppData();
                        TransferLogService.LOG.warn("TransferLogService", "postLogs: we "
                            + (stripped ? "STRIPPED" : "DID NOT STRIP ANY")
                            + " app data from log");
                    }
                    if (log.isValid(transferLogService.isOnBoxNetwork)) {
                        response = transferLogService.postLog(log, url, sslCntx);
                        // On the third pass a finished log is dropped even if its post failed.
                        // E.g. at tries 2 a failed log is kept; at tries 3 it is dropped only if
                        // isFinished().
                        boolean endPost = ((tries == 3)
                                && log.isFinished()); // don't change this parenthetical!
                        TransferLogService.LOG.debug("TransferLogService", "postLogs: we will " + (endPost ? "not " : "") + "retry this log if bad response");
                        if (transferLogService.isSuccessCode(response.getStatusCode()) || endPost) {
                            transferLogService.logQueue.remove(log);
                        } else {
                            TransferLogService.LOG.warn("TransferLogService", "postLogs: will need to retry");
                        }
                    } else {
                        TransferLogService.LOG.warn("TransferLogService",
                                "postLogs: log data is NOT valid " + log.toString());
                        // An invalid log is dropped only if stripping changed it; otherwise it
                        // stays queued and is checked again on the next pass.
                        if (stripped) {
                            transferLogService.logQueue.remove(log);
                        }
                    }
                }

            }
            TransferLogService.LOG.debug("TransferLogService", "postLogs: #" + tries + ", mLogQueue has "
                + ((transferLogService.logQueue == null) ? "no" : transferLogService.logQueue.size())
                + " entries");
            TransferLogService.LOG.debug("TransferLogService", "postLogs: #" + tries + ", mPostingQueue has "
                + ((postingQueue == null) ? "no" : postingQueue.size())
                + " entries");
            if (!transferLogService.logQueue.isEmpty()) {
                // The next pass works on a fresh copy of what remains.
                postingQueue = (ArrayList<TransferLog>) transferLogService.logQueue.clone();
            }
        }
        TransferLogService.LOG.debug("TransferLogService", "postLogs: after #" + tries
            + " tries, there are now " + transferLogService.logQueue.size()
            + " logs left to post");
        transferLogService.isPosting = false;

        if (transferLogService.listener != null) {
            TransferLogService.LOG.debug("TransferLogService", "postLogs: registered listener: " + transferLogService.listener);
            transferLogService.listener.onResponse(response);
        }

        // Save unsent archive file if the last posting attempt was unsuccessful. Here the
        // unsuccessful posting attempt might be either no connectivity or the destination not being
        // reachable.
        if (!transferLogService.logQueue.isEmpty()) {
            // When every log was sent, deleteQueueFile removes the saved copy instead.
            transferLogService.saveQueueToFile();
        } else {
            transferLogService.deleteQueueFile();
        }

        // The service stops itself after each run, whatever the outcome.
        transferLogService.stopSelf();
    }
}
