/*
 * Carries one received transfer object to the media scanner's callback, which then writes that
 * object's photo metadata through the owning JioPhotoManager. A null object is ignored, and any
 * non-photo object fails the cast.
 */
package com.zenlerio.jio.jiocore.managers;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zenlerio.jio.jiocore.objects.JioPhotoObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

class PhotoScanListener implements MediaScannerConnection.OnScanCompletedListener {
	final JioPhotoManager owner;
	final JioTransferObject transferObject;

	PhotoScanListener(JioPhotoManager owner,JioTransferObject transferObject) {
		this.owner = owner;
		this.transferObject = transferObject;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		JioPhotoManager.logger3.warn("JioPhotoManager", 
			"onScanCompleted: path="+path+
			", new uri="+(uri!=null?uri.toString():"NULL")+
			" for transferObject="+transferObject);

		if( transferObject!=null )
			owner.savePhoto(uri, (JioPhotoObject)transferObject);
	}
}
