/*
 * Drains a contact manager's shared transferQueue on its own thread. Each queued object is taken
 * from the front and sent through JioReplicationClient, and its contact count comes from the
 * manager's countContacts on the object's JSON. When the send succeeds, that count is added to the
 * manager's itemsTransferred and reported as progress. When the queue is empty the thread sleeps
 * 500 ms and polls again. The loop ends once the counted contacts reach totalCount or the
 * manager's cancelRequested is set.
 */
package com.zenlerio.jio.jiocore.managers;

import android.util.Log;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

class ContactTransferThread implements Runnable {
    final ContactTransferManager manager;
    /**
     * Counted in contacts, not queue entries, since one object may hold several contacts.
     */
    final int totalCount;

    ContactTransferThread(ContactTransferManager manager, int totalCount) {
        this.manager = manager;
        this.totalCount = totalCount;
    }

    @Override
    public void run() {
        JioTransferObject jioContactObject;
        JioReplicationClient sender = JioReplicationClient.getInstance();
        int processedCount = 0;

        do {
            ContactTransferManager.logger4.debug("JioContactManager", "startTransferThread.run: contactsTransferred=" + manager.itemsTransferred + ", totalContacts=" + totalCount);

            if (manager.transferQueue.size() > 0) {
                jioContactObject = manager.transferQueue.remove(0);
                boolean replicationSuccess = sender.sendObject(jioContactObject);
                ContactTransferManager.logger4.debug("JioContactManager", "startTransferThread.run: replicated jioContactObject? " + replicationSuccess);
                int contactsIncreased = manager.countContacts(jioContactObject.toJsonString());

                if (replicationSuccess) {
                    manager.itemsTransferred += contactsIncreased;
                    if (manager.listener != null) {
                        ContactTransferManager.logger4.debug("JioContactManager", "startTransferThread.run: totalContacts=" + totalCount + ", contacts transferred: " + manager.itemsTransferred);
                        // data type 3 is phone contacts
                        manager.listener.transferClassItemProgress(3, manager.itemsTransferred);
                    }
                }

                // processedCount grows even when a send fails, so the loop can still end. With
                // totalCount 10 and objects holding 4, 4 and 2 contacts, it stops after the third
                // object whatever the outcome.
                processedCount += contactsIncreased;
                ContactTransferManager.logger4.debug("JioContactManager", "replicate contacts transferred=" + manager.itemsTransferred + ", " + processedCount + " processed of total contacts " + totalCount + " available");
            } else {
                ContactTransferManager.logger4.debug("JioContactManager", "Starting to wait");

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Log.d("JioContactManager", "New objected added got interrupted");
                }

                ContactTransferManager.logger4.debug("JioContactManager", "Finished waiting");
            }
        } while (processedCount < totalCount && !manager.cancelRequested);

        ContactTransferManager.logger4.debug("JioContactManager", "Thread done !! going back !");
    }
}
