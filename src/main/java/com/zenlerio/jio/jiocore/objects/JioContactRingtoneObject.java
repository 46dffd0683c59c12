package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Contact Ringtone according to
 * JIO Core standards: an extension of an Object Transfer Object.
 */
public class JioContactRingtoneObject extends JioMediaObject {

	/** Full constructor - create object from JSON */
	public JioContactRingtoneObject(JSONObject details) {
		super(details, 4);
	}

	/**
	 * Ringtone fields use ringtone.* keys, so these overrides replace the media.* lookups. getId
	 * and getFilePath are final and still read media.*.
	 */
	public String getUri() {
		return getString("ringtone.uri");
	}

	@Override
	public String getTitle() {
		return getString("ringtone.title");
	}

	@Override
	public String getDisplayName() {
		return getString("ringtone.displayname");
	}

	@Override
	public String getMimeType() {
		return getString("ringtone.mimetype");
	}

	@Override
	public String getSize() {
		return getString("ringtone.size");
	}

}
