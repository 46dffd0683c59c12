/*
 * Replays every transfer object a DataManager holds in receivedObjects through that manager's
 * startTransfer, in list order, then empties the list. It reads receivedObjects without a null
 * check, and setListener checks for null before scheduling it.
 */
package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.objects.JioTransferObject;

class ReceivedObjectsProcessor implements Runnable {
    final DataManager manager;
    
    ReceivedObjectsProcessor(DataManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        DataManager.logger.info("JioDataManager", "setListener: there are " + manager.receivedObjects.size() + " objects received which now need to be processed");
        for (JioTransferObject transferObject : manager.receivedObjects) {
            DataManager.logger.info("JioDataManager", "setListener: handleObjectReceived");
            manager.startTransfer(transferObject);
            DataManager.logger.info("JioDataManager", "setListener: handleObjectReceived DONE");
        }
        manager.receivedObjects.clear();
    }
}
