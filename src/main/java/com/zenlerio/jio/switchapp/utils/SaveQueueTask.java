/*
 * Writes the string form of TransferLogService's logQueue, UTF-8 encoded, to the app-private file
 * transfer.json, replacing any earlier contents.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.Context;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.FileOutputStream;
import java.io.IOException;

class SaveQueueTask implements Runnable {
    final TransferLogService transferLogService;

    SaveQueueTask(TransferLogService transferLogService) {
        this.transferLogService = transferLogService;
    }

    @Override
    public void run() {
        FileOutputStream ofs = null;
        try {
            // The queue's toString output is the saved format, so whatever reads transfer.json
            // depends on it.
            String serialized = transferLogService.logQueue.toString();
            TransferLogService.LOG.debug("TransferLogService", "saveQueueToFile: " + serialized);
            ofs = JioSwitchApplication.getAppContext().openFileOutput("transfer.json", Context.MODE_PRIVATE);
            ofs.write(serialized.getBytes("UTF-8"));
            ofs.flush();
            TransferLogService.LOG.debug("TransferLogService", "saveQueueToFile: done");
        } catch (RuntimeException e) {
            TransferLogService.LOG.warn("TransferLogService", "saveQueueToFile: need permission? " + e.toString());
        } catch (Exception e) {
            TransferLogService.LOG.warn("TransferLogService", "saveQueueToFile: problem " + e.toString());
            e.printStackTrace();
        } finally {
            // The stream is closed even after a failed write; errors from close are ignored.
            if (ofs != null) {
                try {
                    ofs.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
    }
}
