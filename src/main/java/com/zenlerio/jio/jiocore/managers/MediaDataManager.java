/*
 * Shared base for managers that move media files between devices. When sending, replicateObject or
 * batchReplicate push metadata through JioReplicationClient and queue paths in filesToTransfer.
 * announceFiles3 then offers the paths in bounded groups, handleFileConfirmed2 drains the queue
 * one file at a time, and handleFilesConfirmed2 closes a group and either announces the next one
 * on a new thread or signals the class complete. When receiving, handleFileReceived2 checks and
 * moves each download and hands it to the media scanner. transferStatus gates the flow: 2 while a
 * group is out, 0 between groups, 3 after a cancel.
 */
package com.zenlerio.jio.jiocore.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.ContactConstants;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaDataManager extends DataManager {

	static final transient Logger logger = Logger.getInstance();

	/**
	 * -1 means no limit; any other value is the largest allowed size in bytes.
	 */
	protected long fileSizeLimit = -1;
	protected static final File externalStorageDir = Environment.getExternalStorageDirectory();

	/**
	 * Paths still awaiting the receiver's confirmation; the replicate methods add them without
	 * duplicates and handleFileConfirmed2 removes them.
	 */
	public ArrayList<String> filesToTransfer = new ArrayList<String>();
	/**
	 * Confirmed paths, kept so that a repeated confirmation is not counted twice; cleared when the
	 * class completes.
	 */
	public ArrayList<String> filesTransferred = new ArrayList<String>();
	public HashMap<String, String> metadataMap = new HashMap<String, String>();

	protected abstract void startTransfer();
	
	/**
	 * The returned listener, which may be null, is passed to every media scan of a received file.
	 */
	protected abstract OnScanCompletedListener createScanCompletedListener(JioTransferObject transferObject);

	@Override
	@SuppressLint("InlinedApi")
	public boolean isPermissionGranted() {
		
		boolean ret=true;
		
		// Below API 16 no check is made and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			String permission = "android.permission.READ_EXTERNAL_STORAGE";
			ret=android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
			if (!ret)
				logger.warn("JioMediaManager","isPermissionGranted: permission to " + permission + " is NOT GRANTED");
			
		}
		
		return ret;
	}

	@Override
	public boolean isReady() {
		logger.info("JioMediaManager", "isFinished? there are "
				+ ((filesToTransfer == null) ? "-" : filesToTransfer.size())
				+ " files left, "
				+ ((filesTransferred == null) ? "-" : filesTransferred.size())
				+ " transferred");
		// Ready means nothing is left to confirm; a null list counts as empty.
		return (filesToTransfer == null || filesToTransfer.size() == 0);
	}

	@Override
	public void transferItems() {
		startTransfer();
	}

	@Override
	public void cancelTransfer2() {
		logger.debug("JioMediaManager", "CANCEL TRANSFER, mTransferStatus was "+transferStatus);
		transferStatus = 3;
		// Withdraws the announced group; status 3 makes handleFileConfirmed2 ignore later
		// confirmations and stops handleFilesConfirmed2 from announcing another group.
		stopAnnouncing();
		logger.debug("JioMediaManager","CANCEL TRANSFER, all files unannounced? mTransferStatus is "+transferStatus);
	}

	@Override
	public void resetTransfer() {
		logger.info("JioMediaManager", "reset: transfer was mClassItemsTransferred=" + itemsTransferred
				+ ", mBytesTransferred=" + bytesTransferred+", mClassItemsProcessed="+itemsProcessed);
		// classItemsTotal and bytesProcessed stay, so the totals from initMediaContentLevels2
		// still apply.
		itemsTransferred = 0;
		bytesTransferred = 0;
		itemsProcessed=0;
	}

	/**
	 * Batch being built, with data.type taken from the first object and data.array holding each
	 * object's JSON; null between batches.
	 */
	transient JSONObject batchMetadata;
    /**
     * Last group handed to replicateFiles, which is cancelled later; null until the first
     * announce.
     */
    public ArrayList<String> currentBatch;
	
	/**
	 * Collects objects into one JSON batch and sends it once it holds 50 entries or lastItem is
	 * true. Passing null with lastItem flushes whatever is pending, for example 37 objects left
	 * after a loop; null without lastItem does nothing. The batch is discarded after at most three
	 * send attempts, whether or not one succeeded.
	 */
	protected void batchReplicate(JioTransferObject obj, boolean lastItem)
			throws JSONException {
		logger.warn("JioMediaManager", "batchReplicate: obj=" + obj);
		if (obj == null && !lastItem) {
			logger.warn("JioMediaManager", "batchReplicate: nothing to replicate");
			return;
		} else if (obj != null) {
			if (batchMetadata == null) {
				batchMetadata = new JSONObject();
				batchMetadata.put("data.type",
						obj.getDataType());
				batchMetadata.put("data.array", new JSONArray());
			}
			// accumulate appends to the JSONArray already stored under data.array.
			batchMetadata.accumulate("data.array",obj.getJsonObject());
			String path = obj.getString("media.filepath");
			if (!filesToTransfer.contains(path))
				filesToTransfer.add(path);
		}
		if (batchMetadata != null) {
			JSONArray fileArray = batchMetadata
					.getJSONArray("data.array");
			logger.warn("JioMediaManager",
					"batchReplicate: batch array has "
							+ ((fileArray == null) ? "-" : fileArray.length())
							+ " items");
			logger.warn("JioMediaManager", "batchReplicate: mFilesToTransfer has "
					+ ((filesToTransfer == null) ? "-" : filesToTransfer.size())
					+ " files");
			
			// keep collecting until the batch holds 50 items or the last item arrives
			if (!lastItem && fileArray.length() < 50)
				return;
															
			logger.info("IS LAST ITEM", "last item " + lastItem);
			JioReplicationClient replication = JioReplicationClient.getInstance();
			int attempt = 1;
			// Failures on attempts 1 and 2 raise attempt to 3, and a third failure hits the break,
			// so sendJson runs at most three times.
			while (!replication.sendJson(batchMetadata)) 
			{
				logger.debug("JioMediaManager", "batchReplicate: attempt "+attempt+": failed to replicate meta data for batch");
				if (attempt >= 3)
					break;
				attempt++;
			}
			logger.info("JioMediaManager", "batchReplicate: done in " + attempt+ " attempts");
		}
		// Reached only after a send or when there was no batch, so the next object starts a fresh
		// batch.
		batchMetadata = null;
	}
	
	/**
	 * Tries the send up to three times (attempt goes 1, 2, 3, then 4 breaks) and queues the path
	 * even if every try failed.
	 */
	protected void replicateObject(JioTransferObject obj) 
	{
		JioReplicationClient replication = JioReplicationClient.getInstance();
		String path = obj.getString("media.filepath");
		logger.debug("JioMediaManager", "replicate: " + path);
		int attempt = 1;
		while (!replication.sendObject(obj)) 
		{
			logger.debug("JioMediaManager", "replicate[" + attempt
					+ "]: failed to replicate meta data for " + path);
			if (++attempt > 3)
				break;
		}
		if (!filesToTransfer.contains(path))
			filesToTransfer.add(path);
	}
	
	private void stopAnnouncing() {
		if (currentBatch != null) {
			// The group is copied before being handed to cancelReplication, so the client does not
			// receive the live list.
			ArrayList<String> files = new ArrayList<String>(currentBatch);
			logger.debug("JioMediaManager", "stopAnnouncing: there are "
					+ currentBatch.size() + " files in current batch");
			if (!currentBatch.isEmpty())
				JioReplicationClient.getInstance().cancelReplication(files);
		}
	}

	@Override
	public synchronized void startTransfer(JioTransferObject mediaObject) {
	}
	
	public void setFileSizeLimit(long size) {
		logger.warn("JioMediaManager","setFileSizeLimit: mFileSizeLimit="+fileSizeLimit);
		fileSizeLimit = size;
	}

	/**
	 * With a limit of 1000, a 1000-byte file passes and a 1001-byte file exceeds it; with -1
	 * nothing exceeds.
	 */
	protected boolean exceedsFileSizeLimit(long filesize) {
		boolean result = ((fileSizeLimit != -1) && (filesize > fileSizeLimit));
		if (result)
			logger.warn("JioMediaManager", "exceedsFileSizeLimit: fileSize="+filesize+", mFileSizeLimit="+fileSizeLimit);
		return result;
	}

	/**
	 * Counts the readable, non-empty files under baseUri that fit the size limit. It adds them to
	 * classItemsTotal and bytesProcessed without resetting either, then reports the totals through
	 * initItemCount even when the query returned null. For example, three rows (one missing, one
	 * of 0 bytes, one of 2000 bytes) add 1 item and 2000 bytes.
	 */
	protected void initMediaContentLevels2(String imageType, Uri baseUri,
			int datatype, TransferProgressListener listener) {
		logger.debug("JioMediaManager", "initMediaContentLevels("
				+ imageType + "," + baseUri + "," + datatype
				+ ") mClassItemsTotal=" + classItemsTotal);
		ContentResolver cr = context.getContentResolver();
		// The selection closes and reopens the parentheses around it to form (data IS NOT NULL)
		// GROUP BY (data), so each file path yields one row.
		String where = MediaStore.MediaColumns.DATA + " IS NOT NULL) GROUP BY ("+ MediaStore.MediaColumns.DATA;
		Cursor mediaExtCur = cr.query(baseUri, ContactConstants.fileProjection,
				where, null, null);
		logger.info("JioMediaManager", "initMediaContentLevels(" + imageType+ "," + baseUri + ","
				+ datatype + ") mediaExtCur=" + mediaExtCur);
		if (mediaExtCur != null) {
			int numItems = mediaExtCur.getCount();
			logger.info("JioMediaManager", "initMediaContentLevels("
					+ imageType + ") numItems=" + numItems);
			if (numItems > 0) 
			{
				try {
					while (mediaExtCur.moveToNext()) 
					{
						String filepath = getStringValue(mediaExtCur,MediaStore.MediaColumns.DATA);
						File f = new File(filepath);
						boolean fileOk = f.exists() && f.canRead();
						if (fileOk) 
						{
							long size = f.length();
							// Zero-length files are skipped as well as oversized ones, so neither
							// enters the totals.
							if (exceedsFileSizeLimit(size) || size <= 0) {
								logger.warn("JioMediaManager",
										"initMediaContentLevels(" + imageType
												+ ") file is too large to announce "
												+ filepath + ": " + size);
								continue;
							}
							bytesProcessed += size;
							classItemsTotal++;
						}
						else 
						{
							logger.warn("JioMediaManager",
									"initMediaContentLevels(" + imageType
											+ ") file " + f.getAbsolutePath()+ " "+ (f.exists() ? "is not readable": "does not exist"));
						}
					}
					logger.info("JioMediaManager", "initMediaContentLevels("
							+ imageType + ") mBytesTotal=" + bytesProcessed
							+ ", mClassItemsTotal=" + classItemsTotal);
				} catch (Exception ex) {
					 // A failure partway through keeps the counts gathered so far, and they are
					 // still reported below.
					 logger.warn("JioMediaManager", "problem getting media count "+ ex.toString());
				} finally {
					if (!mediaExtCur.isClosed())
						mediaExtCur.close();
				}
			}
			else if (!mediaExtCur.isClosed())
				mediaExtCur.close();
		}
		logger.info("JioMediaManager", "initMediaContentLevels(" + imageType+ ") listener=" + listener);
		listener.initItemCount(datatype, classItemsTotal, bytesProcessed);
		logger.info("JioMediaManager","initMediaContentLevels(" + imageType+ ") done");
	}

	/**
	 * Removes the first prefix, in array order, that the string starts with, ignoring case;
	 * /SDCard/a.jpg with the prefix /sdcard gives /a.jpg. A null string or null prefixes return
	 * the input unchanged.
	 */
	protected String stripPrefix(String string, String[] prefixes) {
		if (string == null || prefixes == null)
			return string;
		for (int i = 0; i < prefixes.length; i++) {
			String path = prefixes[i];
			if (string.toLowerCase().startsWith(path.toLowerCase())) {
				return string.substring(path.length());
			}
		}
		return string;
	}
	
	protected void handleFileProgress(int datatype,long size)
	{
		 if(listener != null)
		 {
		    listener.transferClassByteProgress(datatype, size);
		 }
		 else
		 {
		    logger.warn("JioMediaManager","handleFileProgress: mDataManagerInterface IS NULL");
		 }
	}
  
	/**
	 * Finishes one received file: the download in the transfer directory is checked against the
	 * declared size, moved to destFile and given to the media scanner. If destFile already holds
	 * exactly fileSize bytes, the file is counted, scanned and the download is deleted. Returns
	 * the destination actually used, which may be the ~ name from tempFileFor.
	 */
	public File handleFileReceived2(int datatype,JioTransferObject mediaObject, File destFile,String urlFile,long fileSize)
	{	
		logger.info("JioMediaManager","handleFileReceived: datatype="+datatype+", transferObject="+mediaObject+", "+destFile+", "+urlFile+", declared filesize="+fileSize);
		// This local scan listener shadows the field, so the manager's progress listener is
		// reached through this.listener in this method.
		OnScanCompletedListener listener = createScanCompletedListener(mediaObject);
		
		File srcFile = new File(BusHandler.transferDirectory,urlFile);
		// A urlFile that resolves outside the transfer directory, for example through .., is only
		// logged; it is never moved or deleted below.
		boolean srcInTransferDir = isInTransferDirectory(srcFile);
		if (!srcInTransferDir)
		{
			logger.warn("JioMediaManager", "handleFileReceived: " + srcFile.getAbsolutePath() + " is outside the transfer directory");
		}
		boolean ready = false;
		
		if (destFile.exists()) 
		{
			if (destFile.length() == fileSize) 
			{
				logger.info("JioMediaManager", "handleFileReceived: exists already at "+destFile.getAbsolutePath()+", mDataManagerInterface="+this.listener);
				itemsTransferred++;
				bytesTransferred+=fileSize;
				if(this.listener != null)
				{	
					this.listener.transferClassItemProgress(datatype,itemsTransferred);
					this.listener.transferCompleteForFile(datatype,fileSize);
				}
				ready=true;
			}
			else if (destFile.length() != 0)
			{
				// The different non-empty file stays, and the download goes to a sibling name such
				// as photo~.jpg. An existing empty file gets no new name, so the move targets it
				// directly.
				logger.info("JioMediaManager", "handleFileReceived: exists already at "+destFile.getAbsolutePath()+", BUT SIZES ARE MISMATCHED!");
		    	destFile= tempFileFor(destFile);
		    }
		}
		
		if(!ready)
		{
			logger.debug("JioMediaManager", "handleFileReceived: processing file downloaded to "+srcFile.getAbsolutePath()+", received "+srcFile.length()+" of "+fileSize+" bytes, mDataManagerInterface="+this.listener);
		    // Only a complete download, exactly fileSize bytes inside the transfer directory, is
		    // counted; anything else is logged but still counts as processed.
		    if (srcInTransferDir && srcFile.exists()&& srcFile.length() == fileSize) 
		    {	
		    	itemsTransferred++;
				bytesTransferred+=fileSize;
		    	if(this.listener != null)
				{
					this.listener.transferClassItemProgress(datatype,itemsTransferred);
					this.listener.transferCompleteForFile(datatype,fileSize);
				}	
				// move the file; if that fails, use the downloaded temp file
				if (moveFile(srcFile, destFile)) 
			    {
					addToMediaStore2(destFile,listener);
					if (srcFile.exists()) 
			    	{
		    			boolean del = srcFile.delete();
		    			logger.info("JioMediaManager", "handleFileReceived: deleted tmp transfer file? " + del);
		    		}
		      	}
				else 
				{
		    		logger.info("JioMediaManager", "handleFileReceived: file could not be moved, will use downloaded version for media store");
		    		addToMediaStore2(srcFile,listener);
		    	}
			}
			else 
			{
				logger.warn("JioMediaManager", "handleFileReceived: PROBLEM downloaded file " + srcFile.getAbsolutePath() + " "+ (srcFile.exists() ? "is wrong size" : "doesn't exist any more"));
		    }
		}
		else
		{
			addToMediaStore2(destFile,listener);
			if (srcInTransferDir && srcFile.exists()) 
		 	{
				srcFile.delete();
		 	}
		}
		
		// Every call counts as processed, success or not, so the class can finish even when some
		// files failed.
		itemsProcessed++;

		logger.info("JioMediaManager", "handleFileReceived: this file was #"+ itemsProcessed + " processed. " + itemsTransferred + " ["+fileSize+"/"+bytesTransferred+"] files transferred out of "+ classItemsTotal + " [" + bytesProcessed + "] expected");
	    // Equality only, so a total of 0, or a count already past the total, never triggers
	    // completion here.
	    if (itemsProcessed == classItemsTotal && this.listener != null)
	    {
	    	logger.debug("JioMediaManager", "handleFileReceived: data class completed");
	    	this.listener.transferInfo(datatype,null);
	    	this.listener.transferCompleteForDataClass(datatype,transferStatus);
	    }
	    
		return destFile;
	}

	private boolean isInTransferDirectory(File file)
	{
		try {
			String base = new File(BusHandler.transferDirectory, ".").getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator stops a sibling such as transfer2 from matching a base named
			// transfer, and the directory itself does not match.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates missing parent directories and then renames; a failed rename returns false and
	 * leaves srcFile in place.
	 */
	private boolean moveFile(File srcFile, File dstFile) 
	{
		boolean moved = false;
		File canonicalParent = dstFile.getParentFile();
		boolean parent = canonicalParent.exists();
		if (!parent) 
		{
			parent = canonicalParent.mkdirs();
			logger.warn("JioMediaManager", "moveFile: dest parent created? " + parent+ ", really exists? " + dstFile.getParentFile().exists());
		}
		moved = srcFile.renameTo(dstFile);

		return moved;
	}
	
	public void handleFilesCancelled2(int datatype,String msg)
	{
		logger.warn("JioMediaManager", "handleFilesCancelled: there are "+ ((filesToTransfer == null) ? "-" : (filesToTransfer.size() + " files to unannounce")));
		// Nothing is removed from filesToTransfer; this only sets status 3 and withdraws the
		// current group.
		cancelTransfer2();
	}
	
	/**
	 * Records the receiver's confirmation of one sent file, and is ignored under status 3 or 4.
	 * The path leaves the queue. The first confirmation with a size other than -1 also updates
	 * filesTransferred and the counters, so a repeat only repeats the removal. An emptied queue
	 * triggers transferInfo with a null message.
	 */
	public void handleFileConfirmed2(int datatype,String path,long size)
	{
		if (!((transferStatus == 3) || (transferStatus == 4)))
		{
			logger.debug("JioMediaManager","handleFileConfirmed(" + datatype + "," + path + "," + size + ")");
			if(filesToTransfer.contains(path))
				filesToTransfer.remove(path);
			logger.debug("JioMediaManager", "handleFileConfirmed: there are "+ ((filesToTransfer == null) ? "-" : filesToTransfer.size()) + " files to transfer");
			
			if (!filesTransferred.contains(path) && size != -1)
			{	
				filesTransferred.add(path);
				itemsTransferred++;
				bytesTransferred += size;
			    
			    logger.info("JioMediaManager", "handleFileConfirmed: we have sent " + itemsTransferred + " of "+ classItemsTotal +" items");
			    logger.info("JioMediaManager", "handleFileConfirmed: we have sent " + bytesTransferred + " of "+ bytesProcessed + " bytes");
			    logger.info("JioMediaManager", "handleFileConfirmed: " + filesToTransfer.size() +" files left, "+ filesTransferred.size() + " files done");
	    	
			    if (this.listener != null)
			    {
			    	this.listener.transferClassItemProgress(datatype,itemsTransferred);
					this.listener.transferCompleteForFile(datatype,size);
			    }
			    else
			    {
			    	logger.warn("JioMediaManager","handleFileConfirmed: mDataManagerInterface IS NULL");						    
			    }
			}
			
			if ((filesToTransfer.size() == 0) && (this.listener != null))
			{
				this.listener.transferInfo(datatype,null);
			}
		}
		else
			logger.debug("JioMediaManager","handleFileConfirmed(" + datatype + "," + path + "," + size + ") TRANSFER "+(transferStatus == 3 ? "CANCELLED" : "ERROR"));
    }
	
	
	/**
	 * Closes the announced group: status 2 returns to 0 and the group is cancelled in the
	 * replication client. Then the class is reported complete if the queue is empty, or otherwise
	 * the next group is announced on a new thread. Does nothing while currentBatch is null.
	 */
	public void handleFilesConfirmed2(int datatype,String pathToAnnounce)
	{
		logger.warn("JioMediaManager", "handleFilesConfirmed: mTransferStatus="+transferStatus);
		if (transferStatus == 2) transferStatus = 0;
		if (currentBatch != null)
		{
			logger.debug("JioMediaManager", "handleFilesConfirmed: there are "+ ((filesTransferred == null) ? "-" : (filesTransferred.size() + " files transferred")));
		    logger.debug("JioMediaManager", "handleFilesConfirmed: there are "+ currentBatch.size() + " files in current batch");
		    if (!currentBatch.isEmpty())
		    {
		    	JioReplicationClient.getInstance().cancelReplication(currentBatch);
		    }
		    logger.debug("JioMediaManager", "handleFilesConfirmed: there are in total "+ ((filesToTransfer == null) ? "-" : (filesToTransfer.size() + " files to announce")));
	   
		    logger.info("JioMediaManager", "handleFilesConfirmed: finished? (" + datatype + "), mListener="+ listener + ", transfer status=" + transferStatus);
	    	if (isReady()) 
	    	{
	    		logger.info("JioMediaManager", "handleFilesConfirmed: transfer complete (" + datatype + "), mListener="+ listener + ", transfer status=" + transferStatus);
	    		if (listener != null)
	    		{
	    			logger.debug("JioMediaManager","handleFilesConfirmed: signal transfer complete for data class "+ datatype);
	    			listener.transferCompleteForDataClass(datatype,transferStatus);
	    			// With the listener cleared, a later call cannot report completion a second
	    			// time.
	    			setListener(null); // clear listener
	    			filesTransferred.clear();
		    	}
	    		else {
	    			logger.warn("JioMediaManager", "handleFilesConfirmed: mDataManagerInterface IS NULL");
	    		}
	    	}
	    	else {
	    		logger.warn("JioMediaManager", "handleFilesConfirmed: there are still "+ filesToTransfer.size() + " files to transfer: mTransferStatus="+transferStatus);
	    		// After a cancel, status 3 ends the chain of announces here.
	    		if (transferStatus == 0)
	    		{
	    			AnnounceRunnable aRunnable = new AnnounceRunnable(this,pathToAnnounce);
	    			Thread annThread = new Thread(aRunnable);
	    			annThread.start();
	    		}
	    	}
		}
	}

	/**
	 * Hands the next group to replicateFiles and keeps status 2 until handleFilesConfirmed2 closes
	 * it. Each group is taken from the head of the queue, so moving forward depends on confirmed
	 * paths being removed.
	 */
	protected void announceFiles3(String path) {
		logger.warn("JioMediaManager", "announceFiles(" + path + ") announce "
				+ ((filesToTransfer == null) ? "-" : filesToTransfer.size())+ " files. mTransferStatus="+transferStatus);
		if (filesToTransfer != null && !filesToTransfer.isEmpty()) {
			currentBatch = getNextGroupOfFilesToAnnounce();
			logger.info("JioMediaManager", "announceFiles(" + path
					+ ") we are announcing "
					+ ((currentBatch == null) ? "-" : currentBatch.size())
					+ " of the " + filesToTransfer.size() + " files");
			if (currentBatch != null) {
				transferStatus=2;
				JioReplicationClient.getInstance().replicateFiles(currentBatch);
				logger.info("JioMediaManager", "announceFiles(" + path
						+ ") replication called");
			}
		}
		else
			logger.debug("JioMediaManager","no files to be transferred");
	}

	/**
	 * Puts ~ before the last extension: photo.jpg gives photo~.jpg, README gives README~, and
	 * .nomedia, whose only dot is at index 0, gives .nomedia~.
	 */
	protected File tempFileFor(File canonical) {
		File parent = canonical.getParentFile();
		String name = canonical.getName();
		String tmp = null;

		int dotindex = name.lastIndexOf('.');
		if (dotindex > 0) {
			String prefix = name.substring(0, dotindex);
			String suffix = name.substring(dotindex);
			tmp = prefix.concat("~").concat((suffix == null) ? "" : suffix);
		} else
			tmp = name.concat("~");

		return (parent == null) ? new File(tmp) : new File(parent, tmp);
	}

	/**
	 * Takes paths from the front of the queue until 256 are collected or the summed path lengths
	 * reach 524288 characters; the path that crosses that limit is left out. For example, 300
	 * short paths give 256. The queue itself is not changed.
	 */
	private ArrayList<String> getNextGroupOfFilesToAnnounce() {
		logger.info("JioMediaManager", "getNextGroupOfFilesToAnnounce: there are "+ ((filesToTransfer == null) ? "-" : filesToTransfer.size()) + " files - get next batch");
		if (filesToTransfer == null)
			return null;
		ArrayList<String> batch = new ArrayList<String>(256);
		int byteCount = 0;
		for (String filepath : filesToTransfer) {
			int length = filepath.length();
			byteCount += length;
			if (byteCount >= 524288 || batch.size() == 256)
				break;
			//for special character in the filepath
			filepath = filepath.replaceAll(" ", "\\ ");
			filepath = filepath.replaceAll("'", "\\'");
			batch.add(filepath);
		}
		logger.info("JioMediaManager", "getNextGroupOfFilesToAnnounce: in the end we have added "+ batch.size() + " filepaths for total length: " + byteCount);
		return batch;
	}

	/**
	 * With no selection, every row the URI matches is updated; any exception is logged and
	 * swallowed.
	 */
	protected void updateMediaMetadata2(Uri baseUri, ContentValues mediaValues) {
		logger.debug("JioMediaManager", "updateMediaMetadata(" + baseUri + ","
				+ mediaValues + ")");
		ContentResolver cr = context.getContentResolver();
		try {
			int rows = cr.update(baseUri, mediaValues, null, null);
			logger.info("JioMediaManager", "updateMediaMetadata: updated " + rows + " rows");
		} catch (Exception ex) {
			logger.warn("JioMediaManager", "updateMediaMetadata: cannot update " + baseUri + " with "+ mediaValues + ": " + ex.toString());
			ex.printStackTrace();
		}
	}

	protected void addToMediaStore2(File file, OnScanCompletedListener listener) {
		logger.debug("JioMediaManager", "addToMediaStore(" + file + "," + listener+ ")");
		MediaScannerConnection.scanFile(context,new String[] { file.getAbsolutePath() }, null, listener);
	}

	protected String getStatusSummary(String dataTypeName) {
		return "[" + dataTypeName + ": items processed: " + itemsProcessed
				+ ", items transferred: " + itemsTransferred
				+ "/" + classItemsTotal + ", bytes transferred: "
				+ bytesTransferred + "/" + bytesProcessed + ", files to transfer: "
				+ filesToTransfer + ", files transferred: "+ filesTransferred + "]";
	}

}
