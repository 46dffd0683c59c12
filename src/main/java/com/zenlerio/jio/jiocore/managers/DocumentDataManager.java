/*
 * Handles data type 7 using MediaDataManager but does almost nothing with it. It counts zero
 * items, skips the storage permission check, registers no media scan callback, and reports the
 * class complete as soon as the outgoing transfer starts. A received document only bumps the
 * processed and transferred counters before processReceivedObjects runs.
 */
package com.zenlerio.jio.jiocore.managers;

import android.media.MediaScannerConnection;

import com.zenlerio.jio.jiocore.objects.JioDocumentObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.util.ArrayList;

/************************************************************
Data manager for documents; received documents are not processed
 ************************************************************/
public class DocumentDataManager  extends MediaDataManager {

    private static final transient Logger logger = Logger.getInstance();
    private static final int[] dataTypes = new int[] { 7 };
    
	@Override
	public void setAppDescriptions(ArrayList<JioAppManager.AppDescription> appDescriptions) {
	}

	@Override
	public ArrayList getAppList() {
		return null;
	}

	/**
	 * Overrides the parent's storage permission check, so startTransfer(obj) never stops for
	 * permission.
	 */
	@Override
	public boolean isPermissionGranted() {
		return true;
	}

	@Override
	public int[] getChunkIndexes() {
		return dataTypes;
	}

	@Override
	public int getDataType() {
		return 7;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getName2() {
		return "Documents";
	}

	@Override
	protected MediaScannerConnection.OnScanCompletedListener createScanCompletedListener(JioTransferObject transferObject) {
		return null;
	}

	@Override
	public String getStatusString() {
		return "[Documents: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred
				+ "/" + classItemsTotal + "]";
	}
	
	/**
	 * Reports zero items and zero bytes for type 7 whatever is on the device.
	 */
	@Override
	public void countItems(TransferProgressListener listener) 
	{
		classItemsTotal=0;
		listener.initItemCount(7, classItemsTotal, 0);
	}

	/**
	 * Unlike the parent, this only sets status 3 and does not withdraw the currently announced
	 * group.
	 */
	@Override
	public void cancelTransfer2() {
		transferStatus = 3;
	}

	/**
	 * classItemsTotal is kept, so the last count still applies after the reset.
	 */
	@Override
	public void resetTransfer() 
	{
		logger.info("JioDocumentManager", "RESET TRANSFER was mClassItemsTransferred="
				+ itemsTransferred
				+ ", mBytesTransferred=" + bytesTransferred);
		itemsTransferred = 0;
		bytesTransferred = 0;
		itemsProcessed = 0;
		
	}

	/**
	 * Signals completion at once with the current status, because countItems reported nothing to
	 * send.
	 */
	@Override
	public void startTransfer() {
		listener.transferCompleteForDataClass(7, transferStatus);
	}

	@Override
	public synchronized void startTransfer(JioTransferObject transferObject) 
	{
		if (!isPermissionGranted()) {
			logger.warn("JioDocumentManager", "Permission is required");
			return;
		}
		// The cast throws ClassCastException for any other transfer object type.
		JioDocumentObject documentObject = (JioDocumentObject) transferObject;
		processDocument(documentObject);
		itemsTransferred++;
		itemsProcessed++;
		logger.info("JioDocumentManager", "handleObjectReceived: mDataManagerInterface="+listener);
		processReceivedObjects();
		logger.info("JioDocumentManager", "handleObjectReceived: processed "
				+ itemsProcessed + ", transferred " + itemsTransferred + " of "
				+ classItemsTotal);
	}

	private void processDocument(JioDocumentObject documentObject) {
		// received documents are not processed
	}

}
