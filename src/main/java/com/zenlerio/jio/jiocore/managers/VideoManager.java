/*
 * Handles video files as data type 14 on top of the MediaDataManager base. When sending,
 * countItems delegates counting of external MediaStore video rows. startTransfer() walks those
 * rows, skips unusable files, builds one JSON metadata record per file for batchReplicate, and
 * then, unless cancelled, starts the file transfer with announceFiles3. When receiving,
 * startTransfer(JioTransferObject) stores each JioVideoObject in videoObjects keyed by file path.
 * writeChunkToFile later removes the matching record to choose a destination under DCIM. The
 * listener from createScanCompletedListener calls updateMediaRecord once the scan completes. The
 * progress, confirm and cancel callbacks forward to base-class handlers with type 14.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.zenlerio.jio.jiocore.ContactConstants;
import com.zenlerio.jio.jiocore.managers.JioAppManager.AppDescription;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.objects.JioVideoObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VideoManager extends MediaDataManager {
	final static Logger log = Logger.getInstance();
	/**
	 * Resolved once when the class loads. It serves as a prefix stripped from sent paths and as
	 * the root for every received file.
	 */
	private final static File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	private static final int[] typeIds = {
		14,
	};

	@Override
	public int[] getChunkIndexes() {
		return typeIds;
	}

	/**
	 * Being transient, this field is null after Java deserialization. That is why startTransfer
	 * re-creates it and writeChunkToFile checks it for null.
	 */
	transient HashMap<String, JioVideoObject> videoObjects = new HashMap<String, JioVideoObject>();

	@Override
	public void setAppDescriptions(ArrayList<AppDescription> appDescriptors) {
	}

	@Override
	public ArrayList getAppList() {
		return null;
	}

	@Override
	public int getDataType() {
		return 14;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getName2() {
		return "Videos";
	}

	@Override
	public void countItems(TransferProgressListener trackXferProgObj) {
		initMediaContentLevels2("JioVideoManager", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 14, trackXferProgObj);
	}

	@Override
	protected void startTransfer() {

		long t0 = System.currentTimeMillis();
		log.debug("JioVideoManager", "startTransfer: BEGIN");
		// Reset at the start, so only a cancel (status 3) set while rows are being read stops the
		// loop.
		transferStatus = 0;

		Cursor cursor = null;
		try {
			// The selection text is written to sit inside the provider's parenthesised WHERE
			// clause, then appends GROUP BY on the data column, giving one row per distinct file
			// path.
			cursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					ContactConstants.videoColumns, MediaStore.Video.Media.DATA + " IS NOT NULL) GROUP BY (" +
							MediaStore.Video.Media.DATA,
					null, null);
			if (cursor != null) {
				// With no rows, nothing is replicated or announced, no notification is sent, and
				// the status stays 0.
				if (cursor.getCount() > 0) {
					log.info("JioVideoManager", "startTransfer: video count from cursor=" + cursor.getCount());
					// The batch of collected files starts empty on each run.
					filesToTransfer.clear();
					if (listener != null) {
						// INIT THE NOTIFICATION
						listener.transferInfo(14, "REPLICATING 0/" + cursor.getCount());
					}
					while (cursor.moveToNext()) {
						if (transferStatus == 3) {
							log.info("JioVideoManager", "startTransfer: transfer is cancelled");
							break;
						}
						try {
							final String filePath = getStringValue(cursor, MediaStore.Video.Media.DATA);
							// Paths already sent in an earlier run are skipped without being
							// re-read.
							if (!this.filesTransferred.contains(filePath)) {
								final File f = new File(filePath);
								if (f.exists() && f.canRead()) {
									long fileSize = f.length();
									// Zero-byte files are skipped in the same way as files over
									// the size limit.
									if (!exceedsFileSizeLimit(fileSize) && fileSize > 0) {
										// DCIM is passed before the external storage root. The
										// album is the parent of the stripped path and the file
										// name is its last segment.
										String pathToTransfer = stripPrefix(filePath, new String[]{dcimDirectory.getAbsolutePath(), externalStorageDir.getAbsolutePath()});
										final File toTransfer = new File(pathToTransfer);
										String _display_name = toTransfer.getName();
										String album = toTransfer.getParent();
										String size = getStringValue(cursor, MediaStore.Video.Media.SIZE);
										String _display_name2 = getStringValue(cursor, MediaStore.Video.Media.DISPLAY_NAME);
										String title = getStringValue(cursor, MediaStore.Video.Media.TITLE);
										String mime_type = getStringValue(cursor, MediaStore.Video.Media.MIME_TYPE);
										String date_added = getStringValue(cursor, MediaStore.Video.Media.DATE_ADDED);
										String date_modified = getStringValue(cursor, MediaStore.Video.Media.DATE_MODIFIED);
										String duration = getStringValue(cursor, MediaStore.Video.Media.DURATION);
										String artist = getStringValue(cursor, MediaStore.Video.Media.ARTIST);
										String album2 = getStringValue(cursor, MediaStore.Video.Media.ALBUM);
										String bookmark = getStringValue(cursor, MediaStore.Video.Media.BOOKMARK);
										// Reads the TITLE column again, so video.sort_order always
										// equals media.title on the sending side.
										String sort_order = getStringValue(cursor, MediaStore.Video.Media.TITLE);
										String disp_name = getStringValue(cursor, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
										String disp_id = getStringValue(cursor, MediaStore.Video.Media.BUCKET_ID);
										String category = getStringValue(cursor, MediaStore.Video.Media.CATEGORY);
										String date_taken = getStringValue(cursor, MediaStore.Video.Media.DATE_TAKEN);
										String description = getStringValue(cursor, MediaStore.Video.Media.DESCRIPTION);
										String isPrivate = getStringValue(cursor, MediaStore.Video.Media.IS_PRIVATE);
										String language = getStringValue(cursor, MediaStore.Video.Media.LANGUAGE);
										String latitude = getStringValue(cursor, MediaStore.Video.Media.LATITUDE);
										String longitude = getStringValue(cursor, MediaStore.Video.Media.LONGITUDE);
										String mini_thumb_magic = getStringValue(cursor, MediaStore.Video.Media.MINI_THUMB_MAGIC);
										String resolution = getStringValue(cursor, MediaStore.Video.Media.RESOLUTION);
										String tags = getStringValue(cursor, MediaStore.Video.Media.TAGS);
										JSONObject jsoVideo = new JSONObject();
										jsoVideo.put("media.filepath", filePath);
										jsoVideo.put("album.name", album);
										jsoVideo.put("media.filename", _display_name);
										jsoVideo.put("media.title", title);
										jsoVideo.put("media.displayname", _display_name2);
										jsoVideo.put("media.mimetype", mime_type);
										jsoVideo.put("media.size", size);
										jsoVideo.put("media.date.added", date_added);
										jsoVideo.put("media.date.modified", date_modified);
										jsoVideo.put("video.duration", duration);
										jsoVideo.put("video.artist", artist);
										jsoVideo.put("video.album", album2);
										jsoVideo.put("video.bookmark", bookmark);
										jsoVideo.put("video.sort_order", sort_order);
										jsoVideo.put("video.bucket.displayname", disp_name);
										jsoVideo.put("video.bucket.id", disp_id);
										jsoVideo.put("video.category", category);
										jsoVideo.put("video.date.taken", date_taken);
										jsoVideo.put("video.description", description);
										jsoVideo.put("video.isPrivate", isPrivate);
										jsoVideo.put("video.language", language);
										jsoVideo.put("video.latitude", latitude);
										jsoVideo.put("video.longitude", longitude);
										jsoVideo.put("video.miniThumbMagic", mini_thumb_magic);
										jsoVideo.put("video.resolution", resolution);
										jsoVideo.put("video.tags", tags);
										JioVideoObject jioVideo = new JioVideoObject(jsoVideo);
										// Passing isLast lets the batch flush on the final row.
										batchReplicate(jioVideo, cursor.isLast());
										if (listener != null) {
											// Progress counts collected files against all rows,
											// for example "REPLICATING 3/10" when three of ten
											// rows have been collected.
											listener.transferInfo(14, "REPLICATING " + filesToTransfer.size() + "/" + cursor.getCount());
										}

										log.info("JioVideoManager", "startTransfer: there are now " + filesToTransfer.size() + " files to transfer");
									} else {
										log.info("JioVideoManager", "startTransfer: will NOT announce file at "
												+ f.getAbsolutePath() + ", size:" + fileSize);
										// A skipped last row flushes here; the call after the loop
										// covers last rows skipped as unreadable or already sent.
										if (cursor.isLast()) {
											batchReplicate(null, cursor.isLast());
											if (listener != null) {
												listener.transferInfo(14, "REPLICATING " + filesToTransfer.size() + "/" + cursor.getCount());
											}
										}
									}
								} else {
									log.info("JioVideoManager", "startTransfer: will NOT announce file at "
											+ f.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
								}
							} else {
								log.info("JioVideoManager", "startTransfer: " + filePath + " has been transferred already");
							}
						} catch (Exception e) {
							log.warn("JioVideoManager", "c: problem transferring video file: " + e.toString()
									+ ", mTransferStatus was " + transferStatus);
						}
					}
					// Sends what is still collected when the last row was skipped.
					batchReplicate(null, true);
					cursor.close();
					// Cleared so the finally block does not close the cursor a second time.
					cursor = null;

					log.info("JioVideoManager", "startTransfer: replication done, now transfer " + filesToTransfer.size() + " files? mTransferStatus=" + transferStatus);
					// Status 4 is only set in the outer catch, which skips this block, so only a
					// cancel (3) prevents the announcement here.
					if (transferStatus == 0) {
						if (listener != null) {
							listener.transferInfo(14, "TRANSFERRING");
						}
						announceFiles3("VIDEO REPLICATION " + System.currentTimeMillis());
					}
				}
			}
		} catch (Exception ex) {
			log.warn("JioVideoManager", "startTransfer: Problem with transferring videos: " + ex.toString() +
					", mTransferStatus was " + transferStatus);
			// Any failure in the query or its setup ends the run with status 4 and an "ERROR"
			// notice. The finally still closes the cursor.
			transferStatus = 4;
			if (listener != null) {
				listener.transferInfo(14, "ERROR");
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		log.info("JioVideoManager", "startTransfer: DONE time taken: " +
				(System.currentTimeMillis() - t0) + "mS, mTransferStatus is " + transferStatus);
	}


	/**
	 * Counters are not touched on receive. A second record with the same file path replaces the
	 * first one in the map.
	 */
	@Override
	public synchronized void startTransfer(JioTransferObject transferObject) {
		if (!isPermissionGranted()) {
			log.warn("JioVideoManager", "Permission is required");
		} else {
			log.info("JioVideoManager", "handleObjectReceived(" + transferObject + ") mDataManagerInterface=" + listener);
			if (listener != null) {
				listener.transferInfo(14, "REPLICATING");
			}
			JioVideoObject jioVideo = (JioVideoObject) transferObject;
			log.info("JioVideoManager", "handleObjectReceived: jioVideo=" + jioVideo);

			if (videoObjects == null) {
				videoObjects = new HashMap<String, JioVideoObject>();
			}
			log.info("JioVideoManager", "handleObjectReceived: videoMetaData=" + videoObjects);
			// The key must equal the filePath later passed to writeChunkToFile, or the file is
			// saved without its metadata.
			videoObjects.put(jioVideo.getFilePath(), jioVideo);
			log.info("JioVideoManager", "handleObjectReceived: done");

		}
	}

	@Override
	public void processReceivedObjects() {
	}

	@Override
	public String getStatusString() {
		return super.getStatusSummary("Videos");
	}

	/**
	 * Builds ContentValues from the received record and passes them with the scanned URI to
	 * updateMediaMetadata2. Null fields are left out, so existing values in the row stay. A null
	 * record throws NullPointerException at the first getter.
	 */
	void updateMediaRecord(Uri contentUri, JioVideoObject jioVideo) {
		String title = jioVideo.getTitle();
		String _display_name = jioVideo.getDisplayName();
		String mime_type = jioVideo.getMimeType();
		String date_added = jioVideo.getDateAdded();
		String date_modified = jioVideo.getDateModified();
		String datetaken = jioVideo.getDateTaken();
		String artist = jioVideo.getArtist();
		String album = jioVideo.getAlbum();
		String description = jioVideo.getDescription();
		String category = jioVideo.getCategory();
		String language = jioVideo.getLanguage();
		String latitude = jioVideo.getLatitude();
		String longitude = jioVideo.getLongitude();
		String mini_thumb_magic = jioVideo.getMiniThumbMagic();
		String tags = jioVideo.getTags();
		String bookmark = jioVideo.getBookmark();
		String sort_order = jioVideo.getSortOrder();
		boolean isPrivate = jioVideo.isPrivate();
		String bucket_display_name = jioVideo.getBucketDisplayName();
		jioVideo.getBucketId();

		ContentValues videoValues = new ContentValues();
		// Always written, even when the record carries no private flag and isPrivate returns its
		// default.
		videoValues.put(Images.ImageColumns.IS_PRIVATE, isPrivate);
		if (mime_type != null) {
			videoValues.put(Images.ImageColumns.MIME_TYPE, mime_type);
		}
		if (_display_name != null) {
			videoValues.put(Images.ImageColumns.DISPLAY_NAME, _display_name);
		}
		if (title != null) {
			videoValues.put(Images.ImageColumns.TITLE, title);
		}
		if (date_added != null) {
			videoValues.put(Images.ImageColumns.DATE_ADDED, date_added);
		}
		if (date_modified != null) {
			videoValues.put(Images.ImageColumns.DATE_MODIFIED, date_modified);
		}
		if (artist != null) {
			videoValues.put(Video.VideoColumns.ARTIST, artist);
		}
		if (album != null) {
			videoValues.put(Video.VideoColumns.ALBUM, album);
		}
		if (bookmark != null) {
			videoValues.put(Video.VideoColumns.BOOKMARK, bookmark);
		}
		if (category != null) {
			videoValues.put(Video.VideoColumns.CATEGORY, category);
		}
		if (datetaken != null) {
			videoValues.put(Video.VideoColumns.DATE_TAKEN, datetaken);
		}
		if (description != null) {
			videoValues.put(Video.VideoColumns.DESCRIPTION, description);
		}
		if (language != null) {
			videoValues.put(Video.VideoColumns.LANGUAGE, language);
		}
		if (latitude != null) {
			videoValues.put(Video.VideoColumns.LATITUDE, latitude);
		}
		if (longitude != null) {
			videoValues.put(Video.VideoColumns.LONGITUDE, longitude);
		}
		if (tags != null) {
			videoValues.put(Video.VideoColumns.TAGS, tags);
		}
		// Written to the TITLE column after title, so this value wins when both are set.
		if (sort_order != null) {
			videoValues.put(Video.VideoColumns.TITLE, sort_order);
		}
		if (mini_thumb_magic != null) {
			videoValues.put(Video.VideoColumns.MINI_THUMB_MAGIC, mini_thumb_magic);
		}
		if (bucket_display_name != null) {
			videoValues.put(Video.VideoColumns.BUCKET_DISPLAY_NAME, bucket_display_name);
		}
		updateMediaMetadata2(contentUri, videoValues);
	}

	@Override
	public void setTransferredBytes(long transferredSize) {
		super.handleFileProgress(14, transferredSize);
	}

	@Override
	public void onFileStarted(String _sessionId, long fileLen) {
		super.handleFileConfirmed2(14, _sessionId, fileLen);
	}

	@Override
	public void onTransferComplete() {
		log.info("JioVideoManager", "handleFilesConfirmed()");
		super.handleFilesConfirmed2(14, "VIDEO REPLICATION " + System.currentTimeMillis());
	}

	@Override
	public void cancelTransfer() {
		log.info("JioVideoManager", "handleFilesCancelled()");
		super.handleFilesCancelled2(14, "VIDEO REPLICATION " + System.currentTimeMillis());
	}

	@Override
	public File writeChunkToFile(String filePath, byte[] fileChunkRead, long fileLen, int status) {
		File fileToWrite = null;
		log.debug("JioVideoManager", "handleFileReceived(" + filePath + ") declared filesize=" + fileLen + ", status=" + status);
		// A status of 12 skips writing and returns null, and the record stays in videoObjects.
		if (status != 12) {
			// Removing the record means only the first call for a path gets it. A later call for
			// the same path gets null and the fallback names from getDestinationFile.
			JioVideoObject jioVideo = videoObjects != null ? videoObjects.remove(filePath) : null;
			// getDestinationFile may create the album directory before the base class writes the
			// file.
			fileToWrite = super.handleFileReceived2(14, jioVideo, getDestinationFile(jioVideo), filePath, fileLen);
			log.debug("JioVideoManager", "handleFileReceived(" + filePath + ") saved to " +
					(fileToWrite == null ? "-" : fileToWrite.getAbsolutePath()));
		}
		return fileToWrite;
	}

	@Override
	protected MediaScannerConnection.OnScanCompletedListener createScanCompletedListener(JioTransferObject transferObject) {
		log.debug("JioVideoManager", "createScanCompletedListener: transferObject=" + transferObject);
		// A new listener per object ties each scan result to its own metadata record.
		return new VideoScanListener(this, transferObject);
	}

	/**
	 * Album defaults to "/". The name is the received file name if present, otherwise the display
	 * name, otherwise the current millis plus ".mp4". A result outside DCIM falls back to DCIM
	 * plus the name's last segment, and then to a millis name. For example, album "../../x" with
	 * "a.mp4" gives DCIM/a.mp4.
	 */
	private File getDestinationFile(JioVideoObject jioVideo) {
		String album = jioVideo == null ? null : jioVideo.getAlbumName();
		if (album == null) {
			album = "/";
		}
		String filename = jioVideo == null ? null : jioVideo.getDisplayName();
		if (filename == null) {
			filename = System.currentTimeMillis() + ".mp4";
		}
		// Assigned after the display name, so a received file name takes precedence over it.
		String filepath = jioVideo == null ? null : jioVideo.getFileName();
		if (filepath != null) {
			filename = filepath;
		}
		File albumDir = new File(dcimDirectory, album);
		File destination = new File(albumDir, filename);
		if (!isInsideDirectory(dcimDirectory, destination)) {
			albumDir = dcimDirectory;
			// Even this last segment can escape. A name of ".." resolves to DCIM's parent, which
			// fails the check and falls back to a millis name.
			destination = new File(dcimDirectory, new File(filename).getName());
			if (!isInsideDirectory(dcimDirectory, destination)) {
				destination = new File(dcimDirectory, System.currentTimeMillis() + ".mp4");
			}
		}
		// Created only when missing. After a fallback, albumDir is DCIM itself.
		if (!albumDir.exists()) {
			albumDir.mkdirs();
		}
		return destination;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator stops
	 * a sibling from matching: with base "/x/DCIM", "/x/DCIM2/a.mp4" fails. The directory itself
	 * does not count as inside, and an IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
