/*
 * Moves audio between two devices. On the sending side it gathers contact custom ringtones,
 * external MediaStore audio files and playlists into JSON-backed transfer objects. On the
 * receiving side it stores incoming metadata, picks a destination for each arriving file, and
 * updates MediaStore entries and playlists. countItems builds customRingtoneMap (file path to
 * ringtone URI), and it must run before startTransfer() for ringtones to be sent or for external
 * files to be tagged with the ringtone that uses them. startTransfer() runs ringtones, external
 * audio and playlists in that order, and announces the collected files only if transferStatus is
 * still 0. audioIdUris maps sender audio ids to local URIs, so received playlist members can point
 * at the local copies.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.zenlerio.jio.jiocore.ContactConstants;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioAudioObject;
import com.zenlerio.jio.jiocore.objects.JioAudioPlaylistObject;
import com.zenlerio.jio.jiocore.objects.JioContactRingtoneObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioAudioManager extends MediaDataManager {

	static final transient Logger logger = Logger.getInstance();

	/**
	 * Received playlists, appended in arrival order; this field and the next two are transient, so
	 * Java serialization leaves them out.
	 */
	public transient ArrayList<JioAudioPlaylistObject> playlistObjects;
	/**
	 * Received audio metadata keyed by the sender's file path; writeChunkToFile removes an entry
	 * when its file arrives, so each entry is used once.
	 */
	public transient HashMap<String,JioAudioObject> audioObjects;
	/**
	 * Received contact ringtone metadata, keyed and consumed like audioObjects; it is searched
	 * only when audioObjects has no entry for the arriving file name.
	 */
	public transient HashMap<String,JioContactRingtoneObject> ringtoneObjects;
	/**
	 * Maps a local file path to the contact ringtone content URI that points at it;
	 * initCustomRingtoneMap rebuilds it from scratch on each count.
	 */
	public HashMap<String, String> customRingtoneMap;
	/**
	 * Maps an audio id sent by the other device to the content URI of the local copy, so playlist
	 * members can be translated; unlike the received-object collections it is not transient.
	 */
	public HashMap<String, String> audioIdUris;

	/**
	 * Public media directories, resolved once when the class loads; the sender strips them from
	 * paths and the receiver places files under them.
	 */
	private static final File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	private static final File alarmDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
	private static final File notificationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
	private static final File podcastDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
	private static final File ringtoneDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

	/**
	 * Prefix of internal audio content URIs; only ringtone URIs that start with it are counted and
	 * announced as ringtones.
	 */
	final static String internalAudioUriString =  MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();

	/**
	 * Type codes handled here: 12 for audio files, 4 for contact ringtones and 30 for playlists,
	 * the same codes used for dispatch in startTransfer(JioTransferObject).
	 */
	private static final int[] typeCodes = new int[]{12, 4, 30};

	/**
	 * Running count of items found by the current send; each stage of startTransfer() adds to it,
	 * and it is the denominator in progress messages.
	 */
	private int itemsTotal;

	@Override
	public int[] getChunkIndexes() {
		return typeCodes;
	}
	
	/**
	 * Code 12 is also the type used in this manager's status, progress and file callbacks.
	 */
	@Override
	public int getDataType() {
		return 12;
	}

	@Override
	public int getPriority() {
		return 1;
	}
	
	@Override
	public String getName2() {
		return "Music";
	}

	@Override
	public void setAppDescriptions(ArrayList<JioAppManager.AppDescription> apps) {
		// no app data
	}

	@Override
	public void processReceivedObjects() {
		// nothing more to do here
	}

	@Override
	public String getStatusString() {
		return super.getStatusSummary("Music");
	}

	@Override
	public ArrayList getAppList() {
		return null;
	}
	
	/**
	 * Resets both counters, then adds the internal ringtones found by initCustomRingtoneMap, then
	 * lets initMediaContentLevels2 count the external audio table under type 12. The ringtone pass
	 * also resets transferStatus and rebuilds the map that the later transfer stages read.
	 */
	@Override
	public void countItems(TransferProgressListener listener) {

		this.bytesProcessed = 0;
		this.classItemsTotal = 0;

		logger.info("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + this.classItemsTotal + 
				", mBytesTotal=" + this.bytesProcessed);

		initCustomRingtoneMap();
		logger.info("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + this.classItemsTotal + 
				", mBytesTotal=" + this.bytesProcessed);

		initMediaContentLevels2("JioAudioManager", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 12, listener);
		
		logger.info("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + this.classItemsTotal + 
				", mBytesTotal=" + this.bytesProcessed);
	}

	/**
	 * Example: two contacts whose custom ringtone is the same internal file produce one map entry.
	 * The second put returns the first URI, so classItemsTotal rises by 1 and bytesProcessed by
	 * that file's SIZE once.
	 */
	void initCustomRingtoneMap() {
		// Only the ringtone column is read, because the map is keyed by file path and not by
		// contact.
		final String[] projection = new String[]{ContactsContract.RawContacts.CUSTOM_RINGTONE};
		String rawWhere = ContactsContract.RawContacts.CUSTOM_RINGTONE+" IS NOT NULL";
		Cursor cur = null;

		// Starting from status 0 and a null map means a map left from an earlier count is never
		// reused.
		this.transferStatus = 0;
		customRingtoneMap = null;

		logger.debug("JioAudioManager", "initCustomRingtoneMap() internal audio content uri:" +
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI + ", path=" + internalAudioUriString);

		try {
			cur = context.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, projection, rawWhere, null, null);

			if (cur != null) {
				logger.debug("JioAudioManager", "initCustomRingtoneMap: there are " + cur.getCount() + " custom ringtones");

				if (cur.getCount() > 0) {

					Cursor subCur = null;
					// The map is created only when at least one contact has a custom ringtone.
					// Otherwise it stays null, and every reader checks for null.
					customRingtoneMap = new HashMap<>(cur.getCount());

					while (cur.moveToNext()) {
						try {
							// The stored value is a content URI; the inner query resolves it to a
							// file path and a size.
							String contentUri = getStringValue(cur, ContactsContract.RawContacts.CUSTOM_RINGTONE);

							final String[] ringtoneProjection = 
									new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE};
							// The ')' and '(' close the WHERE clause that the provider wraps
							// around the selection and add GROUP BY on DATA, so each file path
							// comes back once.
							final String ringtoneWhere = MediaStore.Audio.Media.DATA + " IS NOT NULL) GROUP BY ("
									+ MediaStore.Audio.Media.DATA;
							final String select = ringtoneWhere;		    		
							subCur = context.getContentResolver().query(
									Uri.parse(contentUri), ringtoneProjection, select, null, null);
							// Only the first row of the ringtone query is used.
							if (subCur != null && subCur.moveToNext()) {
								// note: see subCur.close at end of this while(cur.moveToNext()) loop

								String filePath = getStringValue(subCur, MediaStore.Audio.Media.DATA);

								File file = new File(filePath);
								// The file-system length decides the limit and empty-file checks,
								// while the MediaStore SIZE column supplies the byte count added
								// below.
								if (file.exists() && file.canRead()) {

									long fileSize = file.length();

									if (!exceedsFileSizeLimit(fileSize) && 
											fileSize > 0) {

										long bytes = getLongValue(subCur,MediaStore.Audio.Media.SIZE);

										logger.debug("JioAudioManager", "initCustomRingtoneMap: filePath:" + filePath + 
												", fileSize:" + bytes);

										// Closed here because the map update below needs only
										// values already read; the later null checks then skip the
										// second close.
										subCur.close();
										subCur = null;

										// The path is mapped even for non-internal URIs, so
										// transferExtAudio can still tag such a file with the
										// ringtone URI that uses it.
										String oldUri = customRingtoneMap.put(filePath, contentUri);

										// only internal ringtones are counted, and each file once
										if (contentUri.startsWith(internalAudioUriString)) {

											if (oldUri == null) {
												this.classItemsTotal++;
												if (bytes > 0) {
													this.bytesProcessed += bytes;
												}
											}
										}
									} else {
										// file is too big or empty
										logger.debug("JioAudioManager", "initCustomRingtoneMap: will NOT announce file at " +
												file.getAbsolutePath() + ", size:" + fileSize);
									}
								} else {
									// file cannot be accessed, skip it
									logger.debug("JioAudioManager", "initCustomRingtoneMap: will NOT announce file at " +
											file.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
								}
							}
							if (subCur != null) {
								// note: this will be here if the file source path didn't exist,
								//	or the file was too big, etc.
								subCur.close();
								subCur = null;
							}
						} catch (Exception e) {
							logger.info("JioAudioManager", "initCustomRingtoneMap: problem getting custom ringtone info ... " + e.toString());
						} finally {
							if (subCur != null) {
								subCur.close();
								subCur = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// If the contact query fails, the map keeps whatever was added before the failure, or
			// stays null.
			logger.info("JioAudioManager", "initCustomRingtoneMap: Problem getting custom ringtone URIs ... " + e.toString());
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}

		logger.debug("JioAudioManager", "initCustomRingtoneMap: total size to transfer=" + 
				this.bytesProcessed + ", mClassItemsTotal=" + this.classItemsTotal);
	}

	@Override
	protected void startTransfer() {

		logger.info("JioAudioManager", "startTransfer");

		long startTime = System.currentTimeMillis();

		logger.debug("JioAudioManager", "startTransfer: music dir = " + musicDir.getAbsolutePath());
		logger.debug("JioAudioManager", "startTransfer: alarm dir = " + alarmDir.getAbsolutePath());
		logger.debug("JioAudioManager", "startTransfer: notification dir = " + notificationDir.getAbsolutePath());
		logger.debug("JioAudioManager", "startTransfer: podcast dir = " + podcastDir.getAbsolutePath());
		logger.debug("JioAudioManager", "startTransfer: ringtone dir = " + ringtoneDir.getAbsolutePath());
		logger.debug("JioAudioManager", "startTransfer: ext dir = " + externalStorageDir.getAbsolutePath());

		// filesToTransfer and itemsTotal are cleared along with the status, so counts and
		// announced files start from zero for this run.
		this.transferStatus = 0;
		if (this.listener != null) {
			this.listener.transferInfo(12, "REPLICATING");
		}

		this.itemsTotal = 0;
		this.filesToTransfer.clear();

		getNextGroupOfFilesToAnnounce();

		long done = System.currentTimeMillis();
		logger.info("JioAudioManager", "startTransfer: ringtones done at " + (done-startTime) + " mSeconds");

		transferExtAudio();

		done = System.currentTimeMillis();
		logger.info("JioAudioManager", "startTransfer: ext audio done at " + (done-startTime) + " mSeconds");

		transferPlaylists();

		done = System.currentTimeMillis();
		logger.info("JioAudioManager", "startTransfer: playlists done at " + (done-startTime) + " mSeconds");

		done = System.currentTimeMillis();
		logger.debug("JioAudioManager", "startTransfer: all replication done at " + (done-startTime) +
				" mSeconds. mTransferStatus=" + this.transferStatus);

		// The stages set 4 on failure and their loops stop on 3, so either value skips the
		// announcement; playlists have already been sent directly by then.
		if (this.transferStatus == 0) {
			if (this.listener != null) {
				this.listener.transferInfo(12, "TRANSFERRING");
			}
			announceFiles3("AUDIO REPLICATION " + System.currentTimeMillis());
			done = System.currentTimeMillis();
			logger.debug("JioAudioManager", "startTransfer: files announced after " + (done-startTime) +
					" mSeconds. mTransferStatus=" + this.transferStatus);
		}
	}

	/**
	 * Announces the internal audio files that are used as custom contact ringtones.
	 */
	protected void getNextGroupOfFilesToAnnounce() {

		logger.debug("JioAudioManager", "transferRingtone: mCustomRingtoneMap=" + customRingtoneMap);
		logger.debug("JioAudioManager", "transferRingtone: mFilesTransferred=" + filesTransferred);
		logger.debug("JioAudioManager", "transferRingtone: mFilesToTransfer=" + filesToTransfer);

		// The denominator counts every map entry, including non-internal URIs that the loop skips.
		// Example: 3 mapped paths, 1 of them external, add 3 to itemsTotal but replicate at most
		// 2.
		int ringtoneCount = customRingtoneMap == null ? 0 : customRingtoneMap.size();
		if (ringtoneCount > 0) {

			itemsTotal += ringtoneCount;

			if (listener != null) {
				listener.transferInfo(4, "REPLICATING " 
								+ filesToTransfer.size() + "/" + itemsTotal);
			}

			String select = null;
			Cursor c = null;	    		

			// Iterates the URIs rather than the paths, because each ringtone is looked up again
			// through its content URI to read its media columns.
			Iterator<String> iter = customRingtoneMap.values().iterator();
			// Only status 3 ends the loop early; a status of 4 from an earlier failure does not
			// stop it.
			while (iter.hasNext() && this.transferStatus != 3) {
				try {
					String contentUri = iter.next();

					logger.debug("JioAudioManager", "transferRingtone: contentUri=" + contentUri);

					select = null;
					if (contentUri.startsWith(internalAudioUriString)) {
						select = MediaStore.Audio.Media.DATA + " IS NOT NULL) GROUP BY ("
								+ MediaStore.Audio.Media.DATA;
					} else {
						// skip this file, it isn't local on the device
						logger.info("JioAudioManager", "transferRingtone: we skip non-internal files " + contentUri +
								", mTransferStatus=" + this.transferStatus);
						// This continue still passes through the finally block; c is still null at
						// this point.
						continue;
					}

					c = context.getContentResolver().query(
							Uri.parse(contentUri),
							ContactConstants.mediaFileColumns,
							select,
							null,
							null);
					if (c != null && c.moveToFirst()) {

						String filePath = getStringValue(c,MediaStore.Audio.Media.DATA);
						// A path already in filesTransferred is skipped; the continue leaves
						// through the finally block, which closes c.
						if (this.filesTransferred.contains(filePath)) {
							logger.debug("JioAudioManager", "transferRingtone: " + filePath + " has been transferred already");
							continue;
						}

						File file = new File(filePath);
						if (file.exists() && file.canRead()) {

							long fileSize = file.length();
							// Unlike transferExtAudio, an empty file is also skipped here.
							if (!exceedsFileSizeLimit(fileSize) && fileSize > 0) {

								String displayName = getStringValue(c,MediaStore.Audio.Media.DISPLAY_NAME);
								String title = getStringValue(c,MediaStore.Audio.Media.TITLE);
								String mimetype = getStringValue(c,MediaStore.Audio.Media.MIME_TYPE);
								String size = getStringValue(c,MediaStore.Audio.Media.SIZE);

								JSONObject audioJsonObj = new JSONObject();

								// The sender's path and ringtone URI travel with the object; the
								// receiver keys ringtoneObjects by this file path.
								audioJsonObj.put("media.filepath",filePath);
								audioJsonObj.put("ringtone.uri",contentUri);

								audioJsonObj.put("ringtone.title",title);
								audioJsonObj.put("ringtone.displayname",displayName);
								audioJsonObj.put("ringtone.mimetype",mimetype);
								audioJsonObj.put("ringtone.size",size);

								JioContactRingtoneObject jra = new JioContactRingtoneObject(audioJsonObj);

								// Ringtones are replicated one object at a time, not through
								// batchReplicate.
								replicateObject(jra);

								if (listener != null) {
									listener.transferInfo(4, "REPLICATING " 
													+ filesToTransfer.size() + "/" + itemsTotal);
								}
							} else {
								logger.debug("JioAudioManager", "transferRingtone: will NOT announce file at " +
										file.getAbsolutePath() + " IT'S TOO BIG. size=" + fileSize);

								// batchReplicate is called with a null object and the last-row
								// flag only when the skipped file sits on the cursor's last row.
								if (c.isLast()) {
									batchReplicate(null,c.isLast());

									if (listener != null) {
										listener.transferInfo(12, "REPLICATING " 
														+ filesToTransfer.size() + "/" + c.getCount());
									}
								}
							}
						} else {
							// file cannot be accessed, skip it
							logger.debug("JioAudioManager", "transferRingtone: will NOT announce file at " +
									file.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
						}
					}
					c.close();
					c = null;
				} catch (Exception e) {
					logger.info("JioAudioManager", "transferRingtone: Problem with transfer " + e.toString() + ", mTransferStatus was " + this.transferStatus);
					// A failure marks the run with status 4, which later blocks announceFiles3,
					// but the loop still continues with the next URI.
					this.transferStatus = 4;
					if (listener != null) {
						listener.transferInfo(4, "ERROR");
					}
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
						c = null;
					}
				}
			}
		}
	}

	/**
	 * Announces the audio files listed in the external MediaStore.Audio table.
	 */
	protected void transferExtAudio() {

		logger.debug("JioAudioManager", "transferExtAudio: mCustomRingtoneMap=" + customRingtoneMap);
		logger.debug("JioAudioManager", "transferExtAudio: mFilesTransferred=" + filesTransferred);
		logger.debug("JioAudioManager", "transferExtAudio: mFilesToTransfer=" + filesToTransfer);

		Cursor c = null;	    		

		long startTime = System.currentTimeMillis();

		try {
			// Uses the same grouping selection as initCustomRingtoneMap, so each file path yields
			// one row; audioColumns supplies the columns read below.
			c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					ContactConstants.audioColumns,
					MediaStore.Audio.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Audio.Media.DATA,
					null,
					null);
			if (c != null) {
				if (c.getCount() > 0) {

					logger.debug("JioAudioManager", "transferExtAudio: there are " + c.getCount() + " ext audio files");

					// The denominator counts every row, including rows skipped below.
					this.itemsTotal += c.getCount();
					if (listener != null) {
						listener.transferInfo(12, "REPLICATING " 
										+ filesToTransfer.size() + "/" + itemsTotal);
					}

					while (c.moveToNext()) {
						// Checked before each row, so status 3 takes effect between files.
						if (this.transferStatus == 3) {
							logger.info("JioAudioManager", "transferExtAudio: mTransferStatus=" + this.transferStatus);
							break;
						}
						try {             			
							String id = getStringValue(c,MediaStore.Audio.Media._ID);
							String filePath = getStringValue(c,MediaStore.Audio.Media.DATA);

							if (this.filesTransferred.contains(filePath)) {
								logger.debug("JioAudioManager", "transferExtAudio: " + filePath + " has been transferred already");
								continue;
							}

							File file = new File(filePath);
							if (!file.exists() || !file.canRead()) {
								logger.debug("JioAudioManager", "transferExtAudio: will NOT announce file at " +
										file.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
								continue;
							}

							long fileSize = file.length();
							// Only the size limit is checked here; a zero-length file still goes
							// on, unlike in the ringtone stage.
							if (exceedsFileSizeLimit(fileSize)) {
								logger.debug("JioAudioManager", "transferExtAudio: will NOT announce file at " +
										file.getAbsolutePath() + " IT'S TOO BIG. size=" + fileSize);
								continue;
							}

							String displayName = getStringValue(c,MediaStore.Audio.Media.DISPLAY_NAME);
							Boolean isRingtone = getBooleanValue(c,MediaStore.Audio.Media.IS_RINGTONE);
							String contentUri = null;
							// A file used as a contact's custom ringtone carries that URI in
							// audio.ringtone.uri; otherwise the value is null, and org.json's put
							// with null leaves the key out.
							if (customRingtoneMap != null && customRingtoneMap.containsKey(filePath)) {
								contentUri = customRingtoneMap.get(filePath);
								logger.info("JioAudioManager", "transferExtAudio: this is file is being used as a custom ringtone, Uri=" + contentUri);
							}
							String title = getStringValue(c,MediaStore.Audio.Media.TITLE);
							String mimetype = getStringValue(c,MediaStore.Audio.Media.MIME_TYPE);
							String addDate = getStringValue(c,MediaStore.Audio.Media.DATE_ADDED);
							String modDate = getStringValue(c,MediaStore.Audio.Media.DATE_MODIFIED);
							String album = getStringValue(c,MediaStore.Audio.Media.ALBUM);
							String albumId = getStringValue(c,MediaStore.Audio.Media.ALBUM_ID);
							String albumKey = getStringValue(c,MediaStore.Audio.Media.ALBUM_KEY);
							String artist = getStringValue(c,MediaStore.Audio.Media.ARTIST);
							String artistId = getStringValue(c,MediaStore.Audio.Media.ARTIST_ID);
							String artistKey = getStringValue(c,MediaStore.Audio.Media.ARTIST_KEY);
							String bookmark = getStringValue(c,MediaStore.Audio.Media.BOOKMARK);
							String composer = getStringValue(c,MediaStore.Audio.Media.COMPOSER);
							String duration = getStringValue(c,MediaStore.Audio.Media.DURATION);
							String titleKey = getStringValue(c,MediaStore.Audio.Media.TITLE_KEY);
							String track = getStringValue(c,MediaStore.Audio.Media.TRACK);
							String year = getStringValue(c,MediaStore.Audio.Media.YEAR);

							Boolean isAlarm = getBooleanValue(c,MediaStore.Audio.Media.IS_ALARM);
							Boolean isMusic = getBooleanValue(c,MediaStore.Audio.Media.IS_MUSIC);
							Boolean isNotification = getBooleanValue(c,MediaStore.Audio.Media.IS_NOTIFICATION);
							Boolean isPodcast = getBooleanValue(c,MediaStore.Audio.Media.IS_PODCAST);

							// the path relative to the matching media directory, or else to the external storage directory
							String dataPrefix = isMusic == true ?
									stripPrefix(filePath,new String[]{musicDir.getAbsolutePath(),externalStorageDir.getAbsolutePath()}) :
										isAlarm == true ?
												stripPrefix(filePath,new String[]{alarmDir.getAbsolutePath(),externalStorageDir.getAbsolutePath()}) :
													isNotification == true ?
															stripPrefix(filePath,new String[]{notificationDir.getAbsolutePath(),externalStorageDir.getAbsolutePath()}) :
																isPodcast == true ?
																		stripPrefix(filePath,new String[]{podcastDir.getAbsolutePath(),externalStorageDir.getAbsolutePath()}) :
																			isRingtone == true ?
																					stripPrefix(filePath,new String[]{ringtoneDir.getAbsolutePath(),externalStorageDir.getAbsolutePath()}) :
																						stripPrefix(filePath,new String[]{externalStorageDir.getAbsolutePath()});

							// The flags are tested in the order music, alarm, notification,
							// podcast, ringtone. Example: if stripPrefix returns "Rock/song.mp3",
							// album.name becomes "Rock" and media.filename "song.mp3"; for a bare
							// "song.mp3", getParent returns null, so album.name is left out.
							File metaFile = new File(dataPrefix);
							String dataSuffix = metaFile.getName();
							String dataFilePath = metaFile.getParent();

							JSONObject audioJsonObj = new JSONObject();

							audioJsonObj.put("media.id",id);
							audioJsonObj.put("media.filepath",filePath);
							audioJsonObj.put("album.name",dataFilePath);
							audioJsonObj.put("media.filename",dataSuffix);
							audioJsonObj.put("media.title",title);
							audioJsonObj.put("media.displayname",displayName);
							audioJsonObj.put("media.mimetype",mimetype);
							// The size sent is the file-system length, not the MediaStore SIZE
							// column.
							audioJsonObj.put("media.size",fileSize);
							audioJsonObj.put("media.date.added",addDate);
							audioJsonObj.put("media.date.modified",modDate);

							audioJsonObj.put("audio.album",album);
							audioJsonObj.put("audio.album.id",albumId);
							audioJsonObj.put("audio.album.key",albumKey);
							audioJsonObj.put("audio.artist",artist);
							audioJsonObj.put("audio.artist.id",artistId);
							audioJsonObj.put("audio.artist.key",artistKey);
							audioJsonObj.put("audio.bookmark",bookmark);
							audioJsonObj.put("audio.composer",composer);
							audioJsonObj.put("audio.duration",duration);
							audioJsonObj.put("audio.title.key",titleKey);
							audioJsonObj.put("audio.track",track);
							audioJsonObj.put("audio.year",year);

							audioJsonObj.put("audio.alarm",isAlarm);
							audioJsonObj.put("audio.music",isMusic);
							audioJsonObj.put("audio.notification",isNotification);
							audioJsonObj.put("audio.podcast",isPodcast);
							audioJsonObj.put("audio.ringtone",isRingtone);
							audioJsonObj.put("audio.ringtone.uri",contentUri);

							JioAudioObject jaa = new JioAudioObject(audioJsonObj);

							// The last-row flag is passed with each object. A row that is skipped
							// by continue never makes this call; the call after the loop sends
							// what such a last row leaves.
							batchReplicate(jaa,c.isLast());

							if (listener != null) {
								listener.transferInfo(12, "REPLICATING " 
												+ filesToTransfer.size() + "/" + itemsTotal);
							}

							logger.debug("JioAudioManager", "startTransfer: there are now " +
									filesToTransfer.size() + " files to transfer");
						} catch (Exception e) {
							logger.info("JioAudioManager", "transferExtAudio: problem transferring audio file: " +
									e.toString() + ", mTransferStatus was " + this.transferStatus);
						}
					}
					// Sends what is still collected when the last row was skipped.
					batchReplicate(null, true);

					c.close();
					c = null;

					logger.debug("JioAudioManager", "startTransfer: replication done, now transfer files? mTransferStatus=" +
							this.transferStatus + ", files available for transfer " +
							filesToTransfer.size() + "/" + this.itemsTotal);

					if (listener != null) {
						// final call with the latest updated count
						listener.transferInfo(12, "REPLICATING " 
										+ filesToTransfer.size() + "/" + itemsTotal);
					}

					logger.debug("JioAudioManager", "transferExtAudio: there are " + filesToTransfer.size() + " audio files to transfer");
				}
			}
		} catch (Exception e) {
			logger.info("JioAudioManager", "transferExtAudio: problem with audio files transfer: " +
					e.toString() + ", mTransferStatus was " + this.transferStatus);
			// Only a failure outside the per-row handling, such as in the query itself, sets
			// status 4.
			this.transferStatus = 4;
			if (listener != null) {
				listener.transferInfo(12, "ERROR");
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		// startTime is reused here to hold the elapsed milliseconds.
		startTime = System.currentTimeMillis() - startTime;

		logger.debug("JioAudioManager", "transferExtAudio: DONE time taken: " + startTime + "mS, mTransferStatus=" +
				this.transferStatus + ", bytes transferred: " + this.bytesTransferred);
	}

	/**
	 * Sends the external playlists, with their members, to the other device.
	 */
	protected void transferPlaylists() {

		logger.info("JioAudioManager", "transferPlaylists: mTransferStatus=" + this.transferStatus);

		String select = null;
		Cursor c = null;

		select = null;

		final String sortOrder = null;			
		// Only the id and name are read here; members come from a separate query for each
		// playlist.
		final String[] projection = 
			{
			MediaStore.Audio.Playlists._ID,
			MediaStore.Audio.Playlists.NAME
			};
		try {
			c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					projection,
					select,
					null,
					sortOrder);
			if (c != null) {
				if (c.getCount() > 0) {

					// Playlists are sent straight through the replication client instead of being
					// collected for the file announcement.
					JioReplicationClient rcli = JioReplicationClient.getInstance();

					logger.debug("JioAudioManager", "transferPlaylists: there are " + c.getCount() + " external playlists");

					Cursor member_c = null;
					// The loop stops between playlists when transferStatus is 3, and the member
					// loop below stops on the same value.
					while (c.moveToNext() && this.transferStatus != 3) {
						try {
							String id = getStringValue(c, MediaStore.Audio.Playlists._ID);
							String name = getStringValue(c, MediaStore.Audio.Playlists.NAME);

							JSONObject playlistJsonObj = new JSONObject();

							playlistJsonObj.put("audio.playlist.id",id);
							playlistJsonObj.put("audio.playlist.name",name);

							JSONArray members = null;

							try {
								// Long.parseLong throws for a non-numeric id; the catch below then
								// leaves members null, and the playlist is still sent without
								// them.
								final Uri playlist_uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
								logger.debug("JioAudioManager", "transferPlaylists: playlist uri: " + playlist_uri);
								// A null projection returns every member column, including those
								// read below.
								member_c = context.getContentResolver().query(playlist_uri, null, null, null, null);
								logger.debug("JioAudioManager", "transferPlaylists: playlist members cursor=" + member_c + 
										" members count: " + (member_c == null ? "-" : member_c.getCount()));
								if (member_c != null && member_c.getCount() > 0) {
									members = new JSONArray();
									while (member_c.moveToNext()) {
										logger.debug("JioAudioManager", "transferPlaylists: mTransferStatus=" + this.transferStatus);
										if (this.transferStatus == 3) {
											break;
										}
										try {

											final String memberId = getStringValue(member_c, MediaStore.Audio.Playlists.Members._ID);
											final String playlistAudioId = getStringValue(member_c, MediaStore.Audio.Playlists.Members.AUDIO_ID);
											final String playlistOrder = getStringValue(member_c, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

											// columns of secondary interest from the member cursor are the directory and sort order,
											//	possibly not necessary to extract them also?
											String mDirectory = getStringValue(member_c, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
											String mDefSortOrder = getStringValue(member_c, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);

											JSONObject member = new JSONObject();
											member.put("audio.playlist.member.id",memberId);
											member.put("audio.playlist.member.audio_id",playlistAudioId);
											member.put("audio.playlist.member.play_order",playlistOrder);
											member.put("audio.playlist.member.content_directory",mDirectory);
											member.put("audio.playlist.member.content_default_sort_order",mDefSortOrder);

											members.put(member);
										} catch (Exception mex) {
											logger.info("JioAudioManager", "transferPlaylists: problem creating audio playlist member: " +
													mex.toString() + ", mTransferStatus was " + this.transferStatus);
										}
									}
									logger.debug("JioAudioManager", "transferPlaylists: members:" + members);
									member_c.close();
									member_c = null;
								}
							} catch (Exception me) {
								logger.info("JioAudioManager", "transferPlaylists: problem creating audio playlist members: " +
										me.toString() + ", mTransferStatus was " + this.transferStatus);
							} finally {
								if (member_c != null) {
									member_c.close();
									member_c = null;
								}
							}

							// For an empty playlist members is null, and org.json's put with null
							// leaves the audio.playlist.members key out entirely.
							playlistJsonObj.put("audio.playlist.members",members);

							JioAudioPlaylistObject jpa = new JioAudioPlaylistObject(playlistJsonObj);
							logger.debug("JioAudioManager", "transferPlaylists: playlist:" + jpa.toJsonString());
							rcli.sendObject(jpa);
						} catch (Exception e) {
							// A failure for one playlist is logged and the next playlist is tried;
							// only a failure of the outer query sets status 4.
							logger.info("JioAudioManager", "transferPlaylists: problem transferring audio playlost file: " +
									e.toString() + ", mTransferStatus was " + this.transferStatus);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.info("JioAudioManager", "transferPlaylists: problem transferring audio playlist files: " +
					e.toString() + ", mTransferStatus was " + this.transferStatus);
			this.transferStatus = 4;
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}			
		logger.info("JioAudioManager", "transferPlaylists: mTransferStatus=" + this.transferStatus);
	}

	@Override
	public synchronized void startTransfer(JioTransferObject jca) {
		if (isPermissionGranted()) {

			logger.debug("JioAudioManager", "handleObjectReceived: audioMetaData has " +
					(audioObjects == null ? "-" : audioObjects.size()) + " items");
			logger.debug("JioAudioManager", "handleObjectReceived: audioPlaylistData has " +
					(playlistObjects == null ? "-" : playlistObjects.size()) + " items");
			logger.debug("JioAudioManager", "handleObjectReceived: ringtoneMetaData has " +
					(ringtoneObjects == null ? "-" : ringtoneObjects.size()) + " items");

			// Dispatch is on the type code: 12 goes to audioObjects, 30 to playlistObjects and 4
			// to ringtoneObjects; any other code is ignored.
			if (jca.getDataType() == 12) {
				if (listener != null) {
					listener.transferInfo(12, "REPLICATING");
				}
				if (audioObjects == null) {
					audioObjects = new HashMap<>();
				}
				logger.debug("JioAudioManager", "handleObjectReceived: was audio " + jca);

				try {
					JioAudioObject jaa = (JioAudioObject)jca;
					logger.debug("JioAudioManager", "handleObjectReceived: add to mAudioMetaData " + 
							(jaa == null ? "-" : jaa.getFilePath()) + " <-> " + jaa);
					// A later object with the same file path replaces the earlier one.
					audioObjects.put(jaa.getFilePath(), jaa);
				} catch (Exception e) {
					logger.info("JioAudioManager", "handleObjectReceived: problem receiving audio object: " +
							e.toString());
					e.printStackTrace();
				}
			} else if (jca.getDataType() == 30) {
				logger.debug("JioAudioManager", "handleObjectReceived: was audio playlist");
				if (playlistObjects == null) {
					playlistObjects = new ArrayList<>();
				}
				try {
					JioAudioPlaylistObject jal = (JioAudioPlaylistObject)jca;
					logger.debug("JioAudioManager", "handleObjectReceived: jioAudioPlaylist=" + jal);
					// Playlists are appended with no duplicate check.
					playlistObjects.add(jal);
				} catch (Exception e) {
					logger.info("JioAudioManager", "handleObjectReceived: problem receiving audio playlist object: " +
							e.toString());
					e.printStackTrace();
				}
			} else if (jca.getDataType() == 4) {
				logger.debug("JioAudioManager", "handleObjectReceived: was contact ringtone");
				if (ringtoneObjects == null) {
					ringtoneObjects = new HashMap<>();
				}
				logger.debug("JioAudioManager", "handleObjectReceived: was contact ringtone " + jca);

				try {
					JioContactRingtoneObject jra = (JioContactRingtoneObject)jca;
					logger.debug("JioAudioManager", "handleObjectReceived: add to mRingtoneMetaData " + 
							(jra == null ? "-" : jra.getFilePath()) + " <-> " + jra);
					ringtoneObjects.put(jra.getFilePath(), jra);
				} catch (Exception e) {
					logger.info("JioAudioManager", "handleObjectReceived: problem receiving contact ringtone object: " +
							e.toString());
					e.printStackTrace();
				}
			}

			logger.debug("JioAudioManager", "handleObjectReceived: done");

			logger.debug("JioAudioManager", "handleObjectReceived: now audioMetaData has " +
					(audioObjects == null ? "-" : audioObjects.size()) + " items");
			logger.debug("JioAudioManager", "handleObjectReceived: now audioPlaylistData has " +
					(playlistObjects == null ? "-" : playlistObjects.size()) + " items");
			logger.debug("JioAudioManager", "handleObjectReceived: now ringtoneMetaData has " +
					(ringtoneObjects == null ? "-" : ringtoneObjects.size()) + " items");
		} else {
			logger.info("JioAudioManager", "Permission is required");
		}
	}

	/**
	 * Marks the received file's MediaStore entry as a ringtone, alarm and notification and not as
	 * music, whatever flags the sender had. Only the display name and title are carried over; the
	 * other fields are read for the log.
	 */
	void saveContactRingtone(Uri newUri, JioContactRingtoneObject ringtone) {
		logger.debug("JioAudioManager", "saveContactRingtone: contentUri=" + newUri + ", jioRingtone=" + ringtone);

		String ringtoneId = ringtone.getId();
		String ringtoneOldUri = ringtone.getUri();
		String ringtoneTitle = ringtone.getTitle();
		String ringtoneDisplayName = ringtone.getDisplayName();
		String ringtoneMimetype = ringtone.getMimeType();
		String ringtoneSize = ringtone.getSize();
		String ringtoneDataPath = ringtone.getFilePath();

		logger.debug("JioAudioManager", "saveContactRingtone: title=" + ringtoneTitle + ", old device uri=" + 
				ringtoneOldUri + ", old device filepath=" + ringtoneDataPath);
		logger.debug("JioAudioManager", "saveContactRingtone: id=" + ringtoneId + ", display name=" + ringtoneDisplayName + 
				", mimetype=" + ringtoneMimetype + ", size=" + ringtoneSize);			

		ContentValues values = new ContentValues();
		if (ringtoneDisplayName != null) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, ringtoneDisplayName);
		}
		if (ringtoneTitle != null) {
			values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
		}
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		updateMediaMetadata2(newUri, values);
	}

	/**
	 * Copies received metadata onto the new local MediaStore entry. String fields are written only
	 * when present, so a missing field leaves the local value untouched, while all five flags are
	 * always written.
	 */
	protected void saveAudioObject(Uri newUri, JioAudioObject audio) {
		String id = audio.getId();
		String title = audio.getTitle();
		String displayName = audio.getDisplayName();
		String mimetype = audio.getMimeType();
		audio.getSize();
		audio.getDateAdded();
		audio.getDateModified();

		String album = audio.getAlbum();
		String albumId = audio.getAlbumId();
		String artist = audio.getArtist();
		String artistId = audio.getArtistId();
		String bookmark = audio.getBookmark();
		String composer = audio.getComposer();
		String track = audio.getTrack();
		String year = audio.getYear();

		boolean isPodcast = audio.isPodcast();
		boolean isAlarm = audio.isAlarm();
		boolean isNotification = audio.isNotification();
		boolean isMusic = audio.isMusic();
		boolean isRingtone = audio.isRingtone();

		ContentValues values = new ContentValues();
		if (mimetype != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
		}
		if (displayName != null) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		}

		if (title != null) {
			values.put(MediaStore.MediaColumns.TITLE, title);
		}
		if (album != null) {
			values.put(MediaStore.Audio.Media.ALBUM, album);
		}
		if (albumId != null) {
			values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
		}
		if (artist != null) {
			values.put(MediaStore.Audio.Media.ARTIST, artist);
		}
		if (artistId != null) {
			values.put(MediaStore.Audio.Media.ARTIST_ID, artistId);
		}
		if (bookmark != null) {
			values.put(MediaStore.Audio.Media.BOOKMARK, bookmark);
		}
		if (composer != null) {
			values.put(MediaStore.Audio.Media.COMPOSER, composer);
		}
		if (track != null) {
			values.put(MediaStore.Audio.Media.TRACK, track);
		}
		if (year != null) {
			values.put(MediaStore.Audio.Media.YEAR, year);
		}

		values.put(MediaStore.Audio.Media.IS_PODCAST, isPodcast);
		values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
		values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);

		// map the original id to the new uri
		saveAudioIdUri(id, newUri);

		updateMediaMetadata2(newUri, values);
	}

	/**
	 * Returns the last path segment of a content URI. Example: a URI ending in /audio/media/57
	 * gives "57"; a null input gives null.
	 */
	private String getMediaId(String id) {
		logger.debug("JioAudioManager", "getMediaId: contentUri=" + id);

		String mediaId = null;
		if (id != null) {
			try {
				Uri uri = Uri.parse(id);
				mediaId = uri.getLastPathSegment();
			} catch (Exception e) {
				logger.info("JioAudioManager", 
						"getMediaId: " + e.toString());
			}
		}
		return mediaId;
	}

	/**
	 * Calls with a null id or URI are ignored; each recorded id starts another background save of
	 * the whole map.
	 */
	private void saveAudioIdUri(String id, Uri newUri) {
		if (id != null && newUri != null) {
			if (audioIdUris == null) {
				audioIdUris = new HashMap<>();
			}
			audioIdUris.put(id, newUri.toString());
			// persist the mapping in the background
			saveMapToFile("audio_ids.json", audioIdUris);
		}
	}

	/**
	 * Each call runs SaveMapTask on a new thread of its own and returns at once.
	 */
	void saveMapToFile(String fileName, HashMap<String, String> map) {
		SaveMapTask task = new SaveMapTask(this, fileName, map);
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Replaces any local playlist whose name matches ignoring case: the old one is deleted, a new
	 * one is inserted, and the members are attached to the new id. If the insert yields no id, no
	 * members are added.
	 */
	void savePlaylist(JioAudioPlaylistObject playlist) {
		String id = playlist.getPlaylistId();
		String name = playlist.getPlaylistName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists._ID, id);
		values.put(MediaStore.Audio.Playlists.NAME, name);
		// delete any existing playlist with the same name before inserting
		String originalId = findPlaylistId(values);
		if (originalId != null) {
			deletePlaylist(originalId);
		}
		String newId = insertPlaylist(values);
		if (newId != null) {
			insertPlaylistMembers(newId, playlist.getMembers());
		}
	}

	/**
	 * Returns the _ID of the first playlist whose name equals the given one under COLLATE NOCASE,
	 * or null when none matches or the query fails.
	 */
	private String findPlaylistId(ContentValues values) {
		final String[] whereValues = new String[]{values.getAsString(MediaStore.Audio.Playlists.NAME)};
		String id = null;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
					new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
					MediaStore.Audio.Playlists.NAME + " =? COLLATE NOCASE",
					whereValues,
					null);
			if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
				id = getStringValue(cur, MediaStore.Audio.Playlists._ID);
			}
		} catch (Exception e) {
			logger.info("JioAudioManager", "problem checking for playlist " + values);
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return id;
	}

	/**
	 * Deletes by appending the id to the playlists URI; returns true when at least one row was
	 * removed, and false after any exception.
	 */
	private boolean deletePlaylist(String id) {
		int count = 0;
		try {
			final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build();
			count = context.getContentResolver().delete(uri, null, null);		    
		} catch (Exception e) {
			logger.info("JioAudioManager", "problem deleting playlist " + id + ": " + e.toString());
		}
		return count > 0;
	}

	private String insertPlaylist(ContentValues values) {
		Uri uri = null;
		String id = null;
		try {
			// The sender's _ID is removed from the caller's values so the provider assigns a fresh
			// id, which is read back as the last segment of the returned URI.
			values.remove(MediaStore.Audio.Playlists._ID);
			uri = context.getContentResolver().insert(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				id = uri.getLastPathSegment();
			}
		} catch (Exception e) {
			logger.info("JioAudioManager", "problem checking for playlist " + values + ": " + e.toString());
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Member audio ids are the sender's. Each is translated through audioIdUris to the local URI
	 * recorded by saveAudioObject, then to that URI's last segment. Example: sender id "12" mapped
	 * to a URI ending in /57 is inserted as AUDIO_ID 57, while an id with no mapping is inserted
	 * with a null AUDIO_ID. So the members' audio files must be saved first.
	 */
	public void insertPlaylistMembers(String playlistId, JSONArray playlistMembers) {
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId));
		int memberCount = playlistMembers == null ? 0 : playlistMembers.length();
		for (int i = 0; i < memberCount; i++) {
			try {
				JSONObject playlistMember = playlistMembers.getJSONObject(i);
				ContentValues values = new ContentValues();
				if (playlistMember.has("audio.playlist.member.audio_id")) {
					String audioId = playlistMember.getString("audio.playlist.member.audio_id");
					String contentUri = null;
					if (audioIdUris != null) {
						contentUri = audioIdUris.get(audioId);
					}
					audioId = getMediaId(contentUri);
					values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
				}
				if (playlistMember.has("audio.playlist.member.play_order")) {
					values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playlistMember.getString("audio.playlist.member.play_order"));
				}
				if (playlistMember.has("audio.playlist.member.content_directory")) {
					values.put(MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY, playlistMember.getString("audio.playlist.member.content_directory"));
				}
				if (playlistMember.has("audio.playlist.member.content_default_sort_order")) {
					values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playlistMember.getString("audio.playlist.member.content_default_sort_order"));
				}

				Uri newUri = context.getContentResolver().insert(uri, values);
				if (newUri != null) {
					logger.debug("JioAudioManager", "insertPlaylistMembers: Member Successfully Added, uri: " + newUri);
				} else {
					logger.info("JioAudioManager", "insertPlaylistMembers: Member Not Added (" + playlistMember + ")");						
				}
			} catch (JSONException e) {
				// Only JSON errors are caught for each member; a bad member is logged and the loop
				// continues.
				logger.info("JioAudioManager", "insertPlaylistMembers: problem adding playlist member: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setTransferredBytes(long ringtoneFilesTotalSize) {
		// This callback and the three below report to the base class under type 12, ringtone files
		// included.
		super.handleFileProgress(12,ringtoneFilesTotalSize);
	}

	@Override
	public void onFileStarted(String fileName, long size) {
		logger.debug("JioAudioManager", "handleFileConfirmed(" + fileName + "," + size + ")");
		super.handleFileConfirmed2(12,fileName,size);
	}

	@Override
	public void onTransferComplete() {
		logger.debug("JioAudioManager", "handleFilesConfirmed()");
		super.handleFilesConfirmed2(12, "AUDIO REPLICATION " + System.currentTimeMillis());
	}

	@Override
	public void cancelTransfer() {
		logger.debug("JioAudioManager", "handleFilesCancelled()");
		super.handleFilesCancelled2(12, "AUDIO REPLICATION " + System.currentTimeMillis());
	}

	@Override
	public File writeChunkToFile(String fileName, byte[] bytes, long fileSize, int transferStatus) {
		logger.debug("JioAudioManager", "handleFileReceived(" + fileName + ") declared filesize=" + fileSize +
				", status=" + transferStatus);
		File destFile = null;

		if (transferStatus != 12) {

			JioAudioObject jaa = null;
			if (this.audioObjects != null) {
				jaa = this.audioObjects.remove(fileName);
			}
			logger.debug("JioAudioManager", "handleFileReceived: jioAudio=" + jaa);

			if (jaa != null) {
				// Audio files go under the media directory chosen by their flags, while ringtones
				// below always go under the ringtone directory.
				destFile = super.handleFileReceived2(12, jaa, getAudioDestFile(jaa), fileName, fileSize);
				logger.debug("JioAudioManager", "handleFileReceived(" + fileName + ") saved to " + 
						(destFile == null ? "-" : destFile.getAbsolutePath()));

			} else {
				JioContactRingtoneObject jra = null;
				if (this.ringtoneObjects != null) {
					jra = this.ringtoneObjects.remove(fileName);
				}
				logger.debug("JioAudioManager", "handleFileReceived: jioRingtone=" + jra);

				if (jra != null) {

					destFile = super.handleFileReceived2(12, jra, getRingtoneDestFile(jra), fileName, fileSize);
					logger.debug("JioAudioManager", "handleFileReceived(" + fileName + ") saved to " + 
							(destFile == null ? "-" : destFile.getAbsolutePath()));

				} else {
					logger.info("JioAudioManager", "handleFileReceived(" + fileName + ") no meta data matches");
				}
			}
		}
		return destFile;
	}

	@Override
	protected MediaScannerConnection.OnScanCompletedListener createScanCompletedListener(JioTransferObject jca) {
		// Ringtone objects get a RingtoneScanListener, and every other object gets an
		// AudioScanListener.
		return jca instanceof JioContactRingtoneObject ?
				new RingtoneScanListener(this,jca) : new AudioScanListener(this,jca);
	}

	private File getAudioDestFile(JioAudioObject jaa) {
		// The directory follows the first true flag in the order music, ringtone, alarm,
		// notification, podcast; with none set, the file goes straight into externalStorageDir and
		// the album name is ignored. Example: isMusic with album name "Rock" gives
		// musicDir/Rock/<name>, while a null album name becomes "/", which resolves to musicDir
		// itself.
		boolean isMusic = jaa == null ? false : jaa.isMusic();
		boolean isRingtone = jaa == null ? false : jaa.isRingtone();
		boolean isAlarm = jaa == null ? false : jaa.isAlarm();
		boolean isNotification = jaa == null ? false : jaa.isNotification();
		boolean isPodcast = jaa == null ? false : jaa.isPodcast();

		logger.debug("JioAudioManager","getDestFile: isMusic? " + isMusic + 
				", isRingtone? " + isRingtone +
				", isAlarm? " + isAlarm +
				", isNotification? " + isNotification +
				", isPodcast=" + isPodcast);

		String directory = jaa == null ? null : jaa.getAlbumName();
		logger.debug("JioAudioManager","getDestFile: directory=" + directory);

		directory = directory == null ? "/" : directory;

		String displayName = jaa == null ? null : jaa.getDisplayName();
		String fileName = jaa == null ? null : jaa.getFileName();

		logger.debug("JioAudioManager","getDestFile: displayName=" + displayName);

		// A missing display name falls back to a timestamp name ending in ".mp3", and that name is
		// also used when there is no file name.
		displayName = displayName == null ? System.currentTimeMillis() + ".mp3" : displayName;

		logger.debug("JioAudioManager","getDestFile: filename=" + fileName);

		// The sender's file name takes precedence over the display name; baseName then reduces it
		// to a single path segment.
		fileName = fileName == null ? displayName : fileName;

		File dir = null;
		if (isMusic) {
			dir = resolveDir(musicDir,directory);
		} else if (isRingtone) {
			dir = resolveDir(ringtoneDir,directory);
		} else if (isAlarm) {
			dir = resolveDir(alarmDir,directory);
		} else if (isNotification) {
			dir = resolveDir(notificationDir,directory);
		} else if (isPodcast) {
			dir = resolveDir(podcastDir,directory);
		} else {
			dir = externalStorageDir;
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir,baseName(fileName));
	}

	private static File resolveDir(File base, String directory) {
		// Keeps the supplied directory only when its canonical path is the base or lies under it;
		// otherwise the base is returned. Example: base /storage/Music with "Rock" gives
		// /storage/Music/Rock, while "../Alarms" resolves outside and returns the base. Adding
		// File.separator stops a sibling such as /storage/Music2 from passing the prefix test. An
		// IOException also falls back to the base.
		File dir = new File(base,directory);
		try {
			String basePath = base.getCanonicalPath();
			String dirPath = dir.getCanonicalPath();
			if (dirPath.equals(basePath) || dirPath.startsWith(basePath + File.separator)) {
				return dir;
			}
		} catch (IOException e) {
			logger.info("JioAudioManager", "resolveDir: " + e.toString());
		}
		logger.info("JioAudioManager", "resolveDir: directory " + directory + " is outside " + base.getAbsolutePath());
		return base;
	}

	/**
	 * Only the last path segment is kept, so a name like "a/../../x.mp3" becomes "x.mp3". An empty
	 * name, "." or ".." is replaced by a timestamp name, which always gets the ".mp3" suffix.
	 */
	private static String baseName(String fileName) {
		String name = new File(fileName).getName();
		if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			name = System.currentTimeMillis() + ".mp3";
		}
		return name;
	}

	private File getRingtoneDestFile(JioContactRingtoneObject jra) {
		// Follows the same naming rules as getAudioDestFile, but the directory is always resolved
		// under ringtoneDir, whatever the object's flags.
		String directory = jra == null ? null : jra.getAlbumName();
		directory = directory == null ? "/" : directory;
		String displayName = jra == null ? null : jra.getDisplayName();
		displayName = displayName == null ? System.currentTimeMillis() + ".mp3" : displayName;
		String fileName = jra == null ? null : jra.getFileName();
		fileName = fileName == null ? displayName : fileName;
		File dir = resolveDir(ringtoneDir,directory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir,baseName(fileName));
	}

	/**
	 * Save the specified object to a local file. A new file will be created in the app's private storage
	 * area, or an existing file with the same name will be overwritten.
	 * 
	 * @param fileName
	 * @param obj
	 */
	protected void saveObjToFile(String fileName, Object obj) {
		logger.debug("JioAudioManager", "saveObjToFile: " + fileName + " of type " + (obj == null ? "-" : obj.getClass().getName()));
		FileOutputStream outStrm = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE places the file in the app's own storage and replaces any existing file
			// with that name.
			outStrm = context.openFileOutput(fileName,Context.MODE_PRIVATE);

			BufferedOutputStream buffer = new BufferedOutputStream( outStrm );

			oos = new ObjectOutputStream( buffer );
			oos.writeObject(obj);

			// Closing oos also closes the buffer and the underlying stream, which flushes the
			// buffered bytes; the finally block closes only what an exception left open and
			// ignores close errors.
			oos.close();
			oos = null;

			logger.info("JioAudioManager","saveObjToFile: " + fileName + " DONE");
		} catch (RuntimeException rex) {
			logger.debug("JioAudioManager", "retrieveObjFromFile: permission required? " + rex.toString());
		} catch(Exception e) {
			logger.info("JioAudioManager","saveObjToFile: EXCEPTION " + e.toString());
			logger.info("JioAudioManager","saveObjToFile: EXCEPTION " + fileName + 
					" of type " + (obj == null ? "-" : obj.getClass().getName()));
			logger.info("JioAudioManager","saveObjToFile: EXCEPTION " + obj);
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
					oos = null;
				} catch (IOException ex) {
				}
			}
			if (outStrm != null) {
				try {
					outStrm.close();
					outStrm = null;
				} catch (IOException ex) {
				}
			}
		}
	}
}
