/*
 * Ties one received transfer object to a media scan callback. When the scan reports the path and
 * content URI, it logs both and has the owning VideoManager write that object's metadata into the
 * record.
 */
package com.zenlerio.jio.jiocore.managers;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.objects.JioVideoObject;

class VideoScanListener implements MediaScannerConnection.OnScanCompletedListener {
	final VideoManager videoManager;
	final JioTransferObject transferObject;

	VideoScanListener(VideoManager videoManager, JioTransferObject transferObject) {
		this.videoManager = videoManager;
		this.transferObject = transferObject;
	}

	@Override
	public void onScanCompleted(String path, Uri contentUri) {
		VideoManager.log.warn("JioVideoManager", "onScanCompleted: path=" +
				path +
				", new uri=" +
				(contentUri == null ? "NULL" : contentUri.toString()) +
				" for transferObject=" +
				transferObject);
		// The cast throws ClassCastException for a non-video object. A null URI is passed on
		// unchanged.
		videoManager.updateMediaRecord(contentUri, (JioVideoObject) transferObject);
	}
}
