package com.zenlerio.jio.jiocore.objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a container for holding details of an Audio Playlist according to JIO
 * Core standards: an extension of an Object Transfer Object.
 */
public class JioAudioPlaylistObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioAudioPlaylistObject(JSONObject details) {
		// Playlists pass class id 30, distinct from the single audio object's 12.
		super(details, 30);
	}

	public String getPlaylistId() {
		return getString("audio.playlist.id");
	}

	public String getPlaylistName() {
		return getString("audio.playlist.name");
	}

	public JSONArray getMembers() {
		// Members are read as one JSON array under a single key.
		return getJsonArray("audio.playlist.members");
	}

}
