package com.zenlerio.jio.jiocore.managers;

import java.util.HashMap;

/**
 * Runs saveObjToFile off the caller's thread. The map is not copied here, so changes made before
 * run executes are written too.
 */
class SaveMapTask implements Runnable {
    final JioAudioManager manager;
    final String fileName;
    final HashMap map;

    SaveMapTask(JioAudioManager manager, String fileName, HashMap map) {
        this.manager = manager;
        this.fileName = fileName;
        this.map = map;
    }

    @Override
    public void run() {
        manager.saveObjToFile(fileName, map);
        JioAudioManager.logger.debug("JioAudioManager", "saveObjectMapToFile: DONE");
    }
}
