/*
 * Runs announceFiles3 for one manager on its own thread, so the next group of files is announced
 * away from the caller; the path only appears in log lines.
 */
package com.zenlerio.jio.jiocore.managers;

class AnnounceRunnable implements Runnable
{
    final MediaDataManager manager;
    final String path; 
    
    AnnounceRunnable(MediaDataManager manager, String path)
    {
        this.manager = manager;
        this.path = path;
    }
    @Override
    public void run()
    {
    	MediaDataManager.logger.debug("JioMediaManager", "handleFilesConfirmed: announce as "+path);
    	manager.announceFiles3(path);
    	MediaDataManager.logger.debug("JioMediaManager", "handleFilesConfirmed: announced "+path);
     }
}
