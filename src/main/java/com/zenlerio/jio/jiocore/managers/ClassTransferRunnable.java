/*
 * Runs the manager's countItems on a separate thread; in the shown managers the given listener
 * then receives the totals through initItemCount.
 */
package com.zenlerio.jio.jiocore.managers;

class ClassTransferRunnable implements Runnable
{
    final DataManager manager;
    final TransferProgressListener listener;  
    
    ClassTransferRunnable(DataManager manager, TransferProgressListener listener)
    {
        this.manager = manager;
        this.listener = listener;
    }
    @Override
    public void run()
    {
        manager.countItems(listener);
    }
}
