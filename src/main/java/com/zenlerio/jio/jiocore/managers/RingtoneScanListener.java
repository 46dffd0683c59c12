/*
 * Receives the media scanner's completion callback for a received contact ringtone file. It hands
 * the scanned file's new content Uri, with the transfer object captured at construction, to the
 * manager's saveContactRingtone. The transfer object must be a JioContactRingtoneObject, or the
 * cast throws.
 */
package com.zenlerio.jio.jiocore.managers;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zenlerio.jio.jiocore.objects.JioContactRingtoneObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

class RingtoneScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final JioAudioManager manager;
    final JioTransferObject transferObject;

    RingtoneScanListener(JioAudioManager manager, JioTransferObject transferObject) {
        this.manager = manager;
        this.transferObject = transferObject;
    }

    @Override
    public void onScanCompleted(String path, Uri newContentUri) {
        JioContactRingtoneObject jioContactRingtoneObject = (JioContactRingtoneObject) transferObject;
        manager.saveContactRingtone(newContentUri, jioContactRingtoneObject);
    }
}
