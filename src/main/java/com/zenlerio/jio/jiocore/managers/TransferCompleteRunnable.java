/*
 * Posts a data manager's progress to its listener from a separate thread. Item progress is always
 * sent; class completion with the current status is sent only when processed equals the total. The
 * listener must be set.
 */
package com.zenlerio.jio.jiocore.managers;

class TransferCompleteRunnable implements Runnable
{
    final DataManager manager;
    final int dataClass;
    TransferCompleteRunnable(DataManager manager, int dataClass)
    {
        this.manager = manager;
        this.dataClass = dataClass;
    }
    @Override
    public void run()
    {
    	manager.listener.transferClassItemProgress(dataClass, manager.itemsTransferred);
        if(manager.itemsProcessed == manager.classItemsTotal)
        {
        	DataManager.logger.info("JioDataManager","updateUI: transferCompleteForDataClass " + dataClass);
        	manager.listener.transferCompleteForDataClass(dataClass, manager.transferStatus);
        }
    }
}
