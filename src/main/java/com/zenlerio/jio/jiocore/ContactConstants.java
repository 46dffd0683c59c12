/*
 * Holds fixed label lists for contact fields and column projections for querying Android's
 * MediaStore for files, audio, images and video. The only logic is a linear lookup that turns an
 * IM label into its position in the IM label array, so the order of that array is part of the
 * contract for any code that stores or compares those positions.
 */
package com.zenlerio.jio.jiocore;

import android.provider.MediaStore;

/**
 * All members are static. The arrays are final only as references, so their elements can still be
 * reassigned at run time, which would shift every position that indexOfImLabel reports.
 */
public class ContactConstants
{

	/**
	 * Array of Labels for IM Protocol
	 */
	public static final String[] imLabels = { "AIM", "MSN", "Yahoo", "Skype",
			"QQ", "Google Talk", "ICQ", "Jabber", "Netmeeting" };

	/**
	 * Array of Labels for Name
	 */
	public static final String[] nameLabels = { "Custom", "Default", "Other",
			"Maiden Name", "Short Name", "Initials" };

	/**
	 * Array of Labels for Relations
	 */
	public static final String[] relationLabels = { "Custom", "Assistant",
			"Brother", "Child", "Domestic Partner", "Father", "Friend",
			"Manager", "Mother", "Parent", "Partner", "Referred by",
			"Relative", "Sister", "Spouse" };

	/**
	 * Array of Labels for Event Type
	 */
	public static final String[] eventLabels = { "Custom", "Anniversary",
			"Other", "Birthday" };

	/**
	 * Array of Labels for websites
	 */
	public static final String[] websiteLabels = { "Custom", "Homepage", "Blog",
			"Profile", "Home", "Work", "FTP", "Other" };

	/**
	 * Index of IM label
	 * 
	 * @param label
	 * @return int
	 */
	public static final int indexOfImLabel(String label) {

		// Scans imLabels in order and returns the first position whose entry equals the label
		// exactly, case included: "Skype" gives 3 and "skype" gives -1. The label must not be
		// null, because label.equals is called on it and would throw NullPointerException.
		for (int i = 0; i < imLabels.length; i++) {
			if (label.equals(imLabels[i])) {
				return i;
			}
		}
		// -1 means no label matched, so callers must check for it before using the result as an
		// array index.
		return -1;

	}

	/**
	 * Projection for a MediaStore files query. The first entry is the DATA column prefixed with
	 * the SQL keyword DISTINCT, so it must stay first in the generated SELECT list, where it asks
	 * the provider to drop duplicate rows.
	 */
	public static final String[] fileProjection = new String[] {
			"DISTINCT " + MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.DISPLAY_NAME,
			MediaStore.Files.FileColumns.SIZE };

	/**
	 * A cursor from a query with this projection exposes the columns in this order, so positions 0
	 * to 4 are path, display name, title, MIME type and size.
	 */
	public static final String[] mediaFileColumns = new String[] {
			MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
			MediaStore.MediaColumns.SIZE };

	public static final String[] audioColumns = new String[] {
			MediaStore.Audio.AudioColumns._ID,
			MediaStore.Audio.AudioColumns.TITLE,
			MediaStore.Audio.AudioColumns.DISPLAY_NAME,
			MediaStore.Audio.AudioColumns.DATA,
			MediaStore.Audio.AudioColumns.MIME_TYPE,
			MediaStore.Audio.AudioColumns.SIZE,
			MediaStore.Audio.AudioColumns.DATE_ADDED,
			MediaStore.Audio.AudioColumns.DATE_MODIFIED,
			MediaStore.Audio.AudioColumns.ALBUM,
			MediaStore.Audio.AudioColumns.ALBUM_ID,
			MediaStore.Audio.AudioColumns.ALBUM_KEY,
			MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.AudioColumns.ARTIST_ID,
			MediaStore.Audio.AudioColumns.BOOKMARK,
			MediaStore.Audio.AudioColumns.COMPOSER,
			MediaStore.Audio.AudioColumns.DURATION,
			MediaStore.Audio.AudioColumns.TITLE_KEY,
			MediaStore.Audio.AudioColumns.TRACK,
			MediaStore.Audio.AudioColumns.YEAR,
			MediaStore.Audio.AudioColumns.IS_ALARM,
			MediaStore.Audio.AudioColumns.IS_MUSIC,
			MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_PODCAST,
			MediaStore.Audio.AudioColumns.IS_RINGTONE };

	public static final String[] imageColumns = new String[] {
			MediaStore.Images.ImageColumns.TITLE,
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.SIZE,
			MediaStore.Images.ImageColumns.DATE_ADDED,
			MediaStore.Images.ImageColumns.DATE_MODIFIED,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DESCRIPTION,
			MediaStore.Images.ImageColumns.IS_PRIVATE,
			MediaStore.Images.ImageColumns.LATITUDE,
			MediaStore.Images.ImageColumns.LONGITUDE,
			MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
			MediaStore.Images.ImageColumns.ORIENTATION,
			MediaStore.Images.ImageColumns.PICASA_ID };

	public static final String[] videoColumns = new String[] {
			MediaStore.Video.VideoColumns.TITLE,
			MediaStore.Video.VideoColumns.DISPLAY_NAME,
			MediaStore.Video.VideoColumns.DATA,
			MediaStore.Video.VideoColumns.MIME_TYPE,
			MediaStore.Video.VideoColumns.SIZE,
			MediaStore.Video.VideoColumns.DATE_ADDED,
			MediaStore.Video.VideoColumns.DATE_MODIFIED,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.ARTIST,
			MediaStore.Video.VideoColumns.ALBUM,
			MediaStore.Video.VideoColumns.BOOKMARK,
			MediaStore.Video.VideoColumns.TITLE,
			MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Video.VideoColumns.BUCKET_ID,
			MediaStore.Video.VideoColumns.CATEGORY,
			MediaStore.Video.VideoColumns.DATE_TAKEN,
			MediaStore.Video.VideoColumns.DESCRIPTION,
			MediaStore.Video.VideoColumns.IS_PRIVATE,
			MediaStore.Video.VideoColumns.LANGUAGE,
			MediaStore.Video.VideoColumns.LATITUDE,
			MediaStore.Video.VideoColumns.LONGITUDE,
			MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC,
			MediaStore.Video.VideoColumns.RESOLUTION,
			MediaStore.Video.VideoColumns.TAGS

	};

}
