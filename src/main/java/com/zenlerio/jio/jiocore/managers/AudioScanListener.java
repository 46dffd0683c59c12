/*
 * Receives the media scanner's completion callback for one received audio file and hands the
 * scanned file's new content Uri, with the transfer object captured at construction, to the
 * manager's saveAudioObject. After that it saves every playlist the manager holds, but only when
 * the manager's audio object list exists and is empty.
 */
package com.zenlerio.jio.jiocore.managers;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zenlerio.jio.jiocore.objects.JioAudioObject;
import com.zenlerio.jio.jiocore.objects.JioAudioPlaylistObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

class AudioScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final JioAudioManager manager;
    final JioTransferObject transferObject;

    AudioScanListener(JioAudioManager manager, JioTransferObject transferObject) {
        this.manager = manager;
        this.transferObject = transferObject;
    }

    @Override
    public void onScanCompleted(String path, Uri newUri) {
        // The cast throws ClassCastException if this listener was built with any other kind of
        // transfer object.
        JioAudioObject jioAudioObject = (JioAudioObject) transferObject;
        manager.saveAudioObject(newUri, jioAudioObject);

        if (manager.playlistObjects != null && manager.audioObjects != null && manager.audioObjects.isEmpty()) {
            for (JioAudioPlaylistObject p : manager.playlistObjects) {
                manager.savePlaylist(p);
            }
        }
    }
}
