/*
 * Sends gallery images by querying MediaStore for distinct file paths, skipping any that were
 * already sent, are missing or unreadable, are empty, or are over the size limit. JSON
 * descriptions of the rest are batched through batchReplicate, and the files are announced
 * afterwards unless the transfer was cancelled. On the receiving side, startTransfer(object) keeps
 * each incoming description in pendingPhotos keyed by file path. When that file's data arrives,
 * writeChunkToFile takes the description back out and hands it, together with a target under DCIM
 * built by resolveTargetFile, to the superclass. The listener made by createScanCompletedListener
 * later writes the description's metadata onto the scanned media row through savePhoto. Progress,
 * confirmation and cancel callbacks forward to superclass handlers with data type 13.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;

import com.zenlerio.jio.jiocore.ContactConstants;
import com.zenlerio.jio.jiocore.objects.JioPhotoObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class JioPhotoManager extends MediaDataManager {
	static final transient Logger logger3 = Logger.getInstance();
	/**
	 * Used when sending, as a prefix stripped from paths, and when receiving, as the root every
	 * received photo is kept inside.
	 */
	private static final File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	/**
	 * Keyed by the sender's file path; a second description with the same path replaces the first.
	 */
	transient HashMap<String,JioPhotoObject> pendingPhotos = new HashMap<String,JioPhotoObject>();
	private static final int[] dataTypes = new int[] { 13 };

	@Override
	public void setAppDescriptions(
			ArrayList<JioAppManager.AppDescription> appDescriptions) {

	}

	@Override
	public ArrayList getAppList() {

		return null;
	}

	@Override
	public int[] getChunkIndexes() {
		return dataTypes;
	}

	@Override
	public int getDataType(){
		return 13;
	}
	
	@Override
	public int getPriority() {
		 return 1;
	}
	@Override
	public String getName2(){
		return "Photos";
	}

	@Override
	public void countItems(TransferProgressListener progressListener){
		// Counting is left to the shared media routine, given the external images URI and data
		// type 13.
		this.initMediaContentLevels2("JioPhotoManager", 
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		13, progressListener);
	}
	@Override
	protected void startTransfer() {
		long startTime = System.nanoTime();
		transferStatus = 0;
		Cursor c = null;
		try {
			// The selection closes the WHERE parenthesis early and appends a GROUP BY. The query
			// therefore returns one row per distinct non-null _data path, and duplicate rows for
			// the same file collapse into one.
			String where = "_data IS NOT NULL) GROUP BY (_data";
			
			c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					ContactConstants.imageColumns, where, null,
					null);
			// A null or empty cursor sends and announces nothing, and transferStatus stays 0.
			if (c != null) {
				if (c.getCount()>0) {
					logger3.info( "JioPhotoManager", "startTransfer: photo count from cursor: "+ c.getCount());
					// Cleared per run so the "REPLICATING n/total" figures start from 0.
					filesToTransfer.clear();
					if( listener!=null ) {
						listener.transferInfo(13, "REPLICATING 0/"+c.getCount());
					}
					while (c.moveToNext())  {
						// status 3 means the transfer was cancelled
						if (transferStatus == 3) {
							logger3.info("JioPhotoManager", "startTransfer: transfer is cancelled");
							break;
						}
	
						try {
							String filePath = getStringValue(c, 
									MediaStore.Images.ImageColumns.DATA);
	
							// Paths recorded as sent in an earlier run are skipped, so a restarted
							// transfer does not resend them.
							if (filesTransferred.contains(filePath)) {
								logger3.info( "JioPhotoManager", 
									"startTransfer: "+filePath+" has been transferred already" );
								continue;
							}
	
							File originalFile = new File(filePath);

							if (!originalFile.exists() || !originalFile.canRead() ) {
								logger3.info("JioPhotoManager", 
									"startTransfer: will NOT announce file at " +originalFile.getAbsolutePath()+
									" IT DOESN'T EXIST OR CAN'T BE READ");
								continue;
							}
	
							long theFileSize = originalFile.length();

							// Zero or negative lengths are skipped as well. When the skipped row
							// is the last one, the batch is flushed here, because the flush at the
							// bottom of the loop body is never reached for that row.
							if (exceedsFileSizeLimit(theFileSize) || theFileSize <= 0) {
								logger3.info( "JioPhotoManager", 
									"startTransfer: will NOT announce file at "+originalFile.getAbsolutePath()+
									", size:"+theFileSize );
								if (c.isLast() ) {
									batchReplicate(null, c.isLast());
									if( listener!=null ) {
										listener.transferInfo(13,"REPLICATING "+filesToTransfer.size()+"/"+ c.getCount());
									}
								}
	
								continue;
							}

							logger3.info( "JioPhotoManager", "startTransfer: file "+filePath+" needs to be transferred"  );
	
							String strippedPath = stripPrefix( filePath,
								new String[] {
								dcimDirectory.getAbsolutePath(),
								externalStorageDir.getAbsolutePath(),
							} );

							// The parent of the stripped path becomes the album name and its last
							// segment the file name. For example, "Camera/a.jpg" gives album
							// "Camera" and file "a.jpg"; a bare "a.jpg" gives a null album.
							File announceFile = new File( strippedPath );
	
							String fileName = announceFile.getName();
							String filePathWithName = announceFile.getParent();
	
							String fileSize = getStringValue(c,
									MediaStore.Images.ImageColumns.SIZE	);
							String displayName = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME);
							String title = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.TITLE);
							String mimeType = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.MIME_TYPE);
	
							String dateAdded = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.DATE_ADDED);
							String dateModified = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.DATE_MODIFIED);
							// Both sortOrder and bucketDisplayName are read from
							// BUCKET_DISPLAY_NAME, and savePhoto writes sortOrder back into that
							// same column.
							String sortOrder = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
							String bucketDisplayName = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
							String bucketId = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.BUCKET_ID);
							String datetaken = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN);
							String description = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.DESCRIPTION);
							String isprivate = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.IS_PRIVATE);
							String latitude = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.LATITUDE);
							String longitude = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.LONGITUDE);
							String miniMagic = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC);
							String orientation = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.ORIENTATION);
							String picasaId = getStringValue(c,
									android.provider.MediaStore.Images.ImageColumns.PICASA_ID);
	
							JSONObject msgJson = new JSONObject();
							msgJson.put("media.filepath", filePath);
							msgJson.put("album.name", filePathWithName);
							msgJson.put("media.filename", fileName);
							msgJson.put("media.title", title);
							msgJson.put("media.displayname", displayName);
							msgJson.put("media.mimetype", mimeType);
							msgJson.put("media.size", fileSize);
							msgJson.put("media.date.added", dateAdded);
							msgJson.put("media.date.modified", dateModified);
							msgJson.put("photo.date.taken", datetaken);
							msgJson.put("photo.description", description);
							msgJson.put("photo.private", isprivate);
							msgJson.put("photo.latitude", latitude);
							msgJson.put("photo.longitude", longitude);
							msgJson.put("photo.orientation", orientation);
							msgJson.put("photo.sortorder", sortOrder);
							msgJson.put("photo.picasa.id", picasaId);
							msgJson.put("photo.minithumb.magic", miniMagic);
							msgJson.put("photo.bucket.displayname", bucketDisplayName);
							msgJson.put("photo.bucket.id", bucketId);
	
							JioPhotoObject photoObject = new JioPhotoObject(msgJson);
							
							// Passing isLast lets batchReplicate flush the batch on the final row.
							batchReplicate( photoObject, c.isLast() );
	
							if( listener!=null ) {
								listener.transferInfo(13,"REPLICATING "+filesToTransfer.size()+"/"+ c.getCount());
							}
							logger3.info( "JioPhotoManager", "startTransfer: there are now "+
								filesToTransfer.size()+" files to transfer"  );
	
						} catch( Exception e) {
							logger3.warn( "JioPhotoManager", "startTransfer: problem transferring photo file: "+e.toString()+
								", mTransferStatus was "+transferStatus);
						}
					}
					// Sends what is still collected when the last row was skipped.
					batchReplicate(null, true);
					c.close();
					c = null;
					
					logger3.info("JioPhotoManager", "startTransfer: replication done, now transfer files? mTransferStatus="+transferStatus );
					// Only a transfer that is still at status 0 announces its files. Errors on
					// single rows are caught per row and never change the status.
					if( transferStatus==0 ) {
						if( listener!=null ) {
							listener.transferInfo(13,"TRANSFERRING");
						}
						announceFiles3( "PHOTO REPLICATION "+System.currentTimeMillis());
					}
					logger3.info("JioPhotoManager", "startTransfer: files announced? mTransferStatus="+transferStatus );
				}
			}
		} catch (final Exception e) {
			logger3.warn("JioPhotoManager", 
				"startTransfer: Problem with transferring photos: "+e.toString()+
				", mTransferStatus was "+transferStatus);
			// Any failure outside a single row sets status 4, shows "ERROR" and skips the
			// announce.
			transferStatus = 4;
			if( listener!=null ) {
				listener.transferInfo(13,"ERROR");
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		// Dividing nanoseconds by 1000000000 gives whole seconds, e.g. 2500000000 ns logs 2.
		long timeTaken = System.nanoTime() - startTime;
		logger3.info("JioPhotoManager", 
			"SENDING startTransfer: DONE time taken: " + timeTaken / 1000000000 + "mS, mTransferStatus is "+transferStatus);
	}
	@Override
	public synchronized void startTransfer(JioTransferObject transferObject) {
		if( !isPermissionGranted() ) {
			logger3.warn("JioPhotoManager", "Permission is required");
			return;
		}
		if( listener!=null ) {
			listener.transferInfo(13, "REPLICATING");
		}
		JioPhotoObject photoObject = (JioPhotoObject)transferObject;
		
		// The field is transient, so after Java deserialization it is null and is recreated here.
		if( pendingPhotos == null) {
			pendingPhotos = new HashMap<String,JioPhotoObject>();
		}
		pendingPhotos.put(photoObject.getFilePath(), photoObject);

		logger3.warn("JioPhotoManager", "handleObjectReceived: "+
			"there are now "+(pendingPhotos==null?"-":pendingPhotos.size()) + " photo objects");
	}
	/**
	 * Called from the scan listener with the URI the scanner reported, which is passed on
	 * unchanged. IS_PRIVATE is always written; every other column is written only when its value
	 * is non-null, so missing fields leave what the scanner stored.
	 */
	void savePhoto(Uri uri,JioPhotoObject jPhotoObj) {
		String title = jPhotoObj.getTitle();
		String displayName = jPhotoObj.getDisplayName();
		String dateAdded = jPhotoObj.getDateAdded();

		String dateModified = jPhotoObj.getDateModified();
		boolean isPrivate = jPhotoObj.isPrivate();

		String dateTaken = jPhotoObj.getDateTaken();
		String description = jPhotoObj.getDescription();
		String latitude = jPhotoObj.getLatitude();
		String longitude = jPhotoObj.getLongitude();
		String miniMagic = jPhotoObj.getMiniThumbMagic();
		String orientation = jPhotoObj.getOrientation();
		String picasaId = jPhotoObj.getPicasaId();
		String sortOrder = jPhotoObj.getSortOrder();


		ContentValues values = new ContentValues();

		values.put(Images.Media.IS_PRIVATE, isPrivate);
		if (displayName != null) {
			values.put(Images.Media.DISPLAY_NAME, displayName);
		}
		if (title != null) {
			values.put(Images.Media.TITLE, title);
		}
		if (dateAdded != null) {
			values.put(MediaColumns.DATE_ADDED, dateAdded);
		}
		if (dateModified != null) {
			values.put(MediaColumns.DATE_MODIFIED, dateModified);
		}
		if (dateTaken != null) {
			values.put(ImageColumns.DATE_TAKEN, dateTaken);
		}
		if (description != null) {
			values.put(ImageColumns.DESCRIPTION, description);
		}
		if (latitude != null) {
			values.put(ImageColumns.LATITUDE, latitude);
		}
		if (longitude != null) {
			values.put(ImageColumns.LONGITUDE, longitude);
		}
		if( orientation != null ) {
			values.put(ImageColumns.ORIENTATION, orientation);
		}
		if( picasaId != null ) {
			values.put(ImageColumns.PICASA_ID, picasaId);
		}
		if( miniMagic != null ) {
			values.put(ImageColumns.MINI_THUMB_MAGIC, miniMagic);
		}
		if( sortOrder != null ) {
			// The sender filled sortOrder from BUCKET_DISPLAY_NAME, so it goes back into that
			// column.
			values.put(ImageColumns.BUCKET_DISPLAY_NAME, sortOrder);
		}
		this.updateMediaMetadata2(uri, values);

		logger3.info( "JioPhotoManager", "savePhoto: DONE" );
	}

	@Override
	public void setTransferredBytes(long transferredBytes) {
		// Forwards to the shared media handlers tagged with data type 13, like the callbacks
		// below.
		super.handleFileProgress(13, transferredBytes);
	}
	@Override
	public void onFileStarted( String canonicalPath, long filesize) {
		super.handleFileConfirmed2(13, canonicalPath, filesize);
	}
	@Override
	public void onTransferComplete() {
		logger3.info( "JioPhotoManager", "handleFilesConfirmed()" );
		// The label is made unique with the current time, the same way announceFiles3 is called.
		super.handleFilesConfirmed2(13, "PHOTO REPLICATION "+System.currentTimeMillis());		
	}
	@Override
	public void cancelTransfer() {
		logger3.info( "JioPhotoManager", "handleFilesCancelled()" );
		super.handleFilesCancelled2(13, "PHOTO REPLICATION "+System.currentTimeMillis());
	}
	@Override
	public void processReceivedObjects() {
		
	}
	@Override
	public File writeChunkToFile(String filePath,
			byte[] fileContents, long fileSize,int writtenBytesCount) {
		logger3.debug("JioPhotoManager", 
			"handleFileReceived("+filePath+") declared filesize="+fileSize+
			", status="+writtenBytesCount);
		// When writtenBytesCount is 12, nothing is written, null is returned, and the pending
		// description stays in the map.
		if( writtenBytesCount == 12 ) 
			return null;
			
		//find the JioPhotoObject that this relates to
		JioPhotoObject jPhotoObj = null;
		if( pendingPhotos!=null ) {
			// Removing the entry means each description is used for one file only. An unknown path
			// gives null, and resolveTargetFile then falls back to default names.
			jPhotoObj = pendingPhotos.remove(filePath);
		}
		logger3.debug("JioPhotoManager", 
			"handleFileReceived("+filePath+") jioPhoto="+jPhotoObj);
		
		File savedFile = super.handleFileReceived2(
			13, jPhotoObj, resolveTargetFile(jPhotoObj), filePath, fileSize);
		logger3.debug("JioPhotoManager", 
			"handleFileReceived("+filePath+") saved to "+
			(savedFile==null?"-":savedFile.getAbsolutePath()));
		return savedFile;
	}
	@Override
	public String getStatusString() {
		return super.getStatusSummary("Photos");
	}

	@Override
	protected MediaScannerConnection.OnScanCompletedListener createScanCompletedListener( JioTransferObject jioTransferObject ) {
		logger3.debug("JioPhotoManager", 
			"createScanCompletedListener: transferObject="+jioTransferObject);
		return new PhotoScanListener(this, jioTransferObject);
	}
	/**
	 * The album defaults to "/", which resolves to DCIM itself. The file name defaults to the
	 * display name, or to "<millis>.jpg" when that is null, but the original file name wins
	 * whenever present. For example, album "Camera" and name "a.jpg" give DCIM/Camera/a.jpg. An
	 * album such as "../x" resolves outside DCIM and is replaced by DCIM. Only the last segment of
	 * the name is kept; a name like ".." still escapes and is replaced by a timestamp name.
	 */
	File resolveTargetFile( JioPhotoObject jPhotoObj) {
		String albumName = jPhotoObj==null?null:jPhotoObj.getAlbumName();
		if( albumName==null)
			albumName = "/";
		
		String theFileName = jPhotoObj==null?null:jPhotoObj.getDisplayName();
		if( theFileName == null) {
			theFileName = System.currentTimeMillis()+".jpg";
		}

		String orginalFileName = jPhotoObj==null?null:jPhotoObj.getFileName();
		if( orginalFileName!=null)
			theFileName = orginalFileName;

		File targetDirectory = new File(dcimDirectory, albumName);
		if( !isWithinDirectory(dcimDirectory, targetDirectory, true) ) {
			targetDirectory = dcimDirectory;
		}
		if( !targetDirectory.exists() ) {
			targetDirectory.mkdirs();
		}
		File targetFile = new File(targetDirectory, new File(theFileName).getName());
		if( !isWithinDirectory(targetDirectory, targetFile, false) ) {
			targetFile = new File(targetDirectory, System.currentTimeMillis()+".jpg");
		}
		return targetFile;
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the check. A
	 * separator is appended to the base so that "/s/DCIMX" does not count as inside "/s/DCIM". The
	 * length test rejects a child equal to the base unless allowSame is set. Any IOException
	 * counts as outside.
	 */
	private static boolean isWithinDirectory(File base, File child, boolean allowSame) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			if( allowSame && childPath.equals(basePath) ) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return childPath.startsWith(prefix) && childPath.length() > prefix.length();
		} catch( IOException e ) {
			return false;
		}
	}
}
