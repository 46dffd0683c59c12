/*
 * Base holder for media items; the class id comes from each subclass. Id, path, album name and
 * file name are final, while title, display name, MIME type, size and dates can be overridden, as
 * the ringtone subclass does to read its own keys.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

public class JioMediaObject extends JioTransferObject {
	private boolean visible = true;


	/** Constructor - create object from JSON */
	public JioMediaObject(JSONObject details, int class_id) {
		super(details, class_id);
	}

	public final String getId() {
		return getString("media.id");
	}
	
	public final String getFilePath() {
		return getString("media.filepath");
	}
	
	/**
	 * 
	 * @return the name of the album.
	 */
	public final String getAlbumName() {
		return getString("album.name");
		
	}
	
	public final String getFileName() {
		return getString("media.filename");
	}

	public String getTitle() {
		return getString("media.title");
	}

	public String getDisplayName() {
		return getString("media.displayname");
	}

	public String getMimeType() {
		return getString("media.mimetype");
	}

	/**
	 * Size is returned as the stored string, not parsed to a number.
	 */
	public String getSize() {
		return getString("media.size");
	}

	public String getDateAdded() {
		return getString("media.date.added");
	}

	public String getDateModified() {
		return getString("media.date.modified");
	}

}
