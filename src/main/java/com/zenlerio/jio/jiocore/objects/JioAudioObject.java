package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of an Audio according to JIO Core
 * standards: an extension of an Object Transfer Object.
 */
public class JioAudioObject extends JioMediaObject {

	/** Creates an audio object without details */
	public JioAudioObject() {
		// Audio passes class id 12 through JioMediaObject to the base object.
		super((JSONObject) null, 12);
	}

	/** Full constructor - create object from JSON */
	public JioAudioObject(JSONObject details) {
		super(details, 12);
	}

	public String getAlbum() {
		return getString("audio.album");
	}

	public String getAlbumId() {
		return getString("audio.album.id");
	}

	public String getAlbumTitle() {
		// Same key as getAlbum, so both always return the same value.
		return getString("audio.album");
	}

	public String getArtist() {
		return getString("audio.artist");
	}

	public String getArtistId() {
		return getString("audio.artist.id");
	}

	public String getBookmark() {
		return getString("audio.bookmark");
	}

	public String getComposer() {
		return getString("audio.composer");
	}

	public String getTrack() {
		return getString("audio.track");
	}

	public String getYear() {
		return getString("audio.year");
	}

	public boolean isAlarm() {
		return getBoolean("audio.alarm", false);
	}

	public boolean isMusic() {
		// Defaults to true, unlike the other flags, so audio without the flag counts as music.
		return getBoolean("audio.music", true);
	}

	public boolean isNotification() {
		return getBoolean("audio.notification", false);
	}

	public boolean isPodcast() {
		return getBoolean("audio.podcast", false);
	}

	public boolean isRingtone() {
		return getBoolean("audio.ringtone", false);
	}
}
