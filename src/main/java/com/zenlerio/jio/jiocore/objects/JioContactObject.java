/*
 * Wraps a contact's JSON details: scalar getters read strings by key, list getters return the
 * stored JSON arrays, and a few derive values. Phone values pass through the field reader before
 * return, instant-messaging and social-profile lists are merged into one array, and the avatar is
 * decoded from Base64 into a bitmap. Display name and ringtone URI can also be written back.
 */
package com.zenlerio.jio.jiocore.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.utils.JsonFieldReader;
import com.zenlerio.jio.jiocore.utils.Logger;

public class JioContactObject extends JioTransferObject {
	private static final Logger logger = Logger.getInstance();

	public JioContactObject(JSONObject details) {
		super(details, 3);
	}

	public void setDisplayName(String name) {
		putString("displayname", name);
	}
	
	public String getSourceId() {
		return getString("rawaccount.sourceid");
	}

	public String getSync1() {
		return getString("rawaccount.sync1");
	}

	public String getSync2() {
		return getString("rawaccount.sync2");
	}

	public String getSync3() {
		return getString("rawaccount.sync3");
	}

	public String getSync4() {
		return getString("rawaccount.sync4");
	}

	public int getTimesContacted() {
		// Counters and flags are stored as strings; an absent key gives 0, and a non-integer
		// string throws NumberFormatException.
		String val = getString("timescontacted");
		return val != null ? Integer.parseInt(val) : 0;
	}

	public int getFavourite() {
		String val = getString("favourite");
		return val != null ? Integer.parseInt(val) : 0;
	}

	public int getSendToVoicemail() {
		String val = getString("sendtovoicemail");
		return val != null ? Integer.parseInt(val) : 0;
	}

	public String getDisplayName() {
		return getString("displayname");
	}

	public String getFirstName() {
		return getString("firstname");
	}

	public String getLastName() {
		return getString("lastname");
	}

	public String getMiddleName() {
		return getString("middlename");
	}

	public String getPhoneticFirstName() {
		return getString("phonetic.firstname");
	}

	public String getPhoneticLastName() {
		return getString("phonetic.lastname");
	}

	public String getPhoneticMiddleName() {
		return getString("phonetic.middlename");
	}

	public JSONArray getNicknames() {
		return getJsonArray("nickname");
	}

	public JSONArray getEmails() {
		return getJsonArray("email");
	}

	public JSONArray getPhones() {
		JSONArray phones = getJsonArray("phone");
		/*
		 * Rewrite each phone's value through the field reader
		 */
		for (int i = 0; phones != null && i < phones.length(); i++) {
			// An entry that is not an object or lacks a string "value" throws here, is skipped by
			// the empty catch and stays as it was. The loop edits and returns the same array
			// getJsonArray handed back, and an absent key returns null.
			try {
				JSONObject phone = phones.getJSONObject(i);
				String value = phone.getString("value");
				phone.put("value", JsonFieldReader.normalizeString(value));
				phones.put(i, phone);
			} catch (JSONException e) {
			}
		}
		return phones;
	}

	public JSONArray getAddresses() {
		return getJsonArray("address");
	}

	public JSONArray getNotes() {
		return getJsonArray("note");
	}

	public JSONArray getEvents() {
		return getJsonArray("event");
	}

	public JSONArray getGroups() {
		return getJsonArray("group");
	}

	public JSONArray getCompanies() {
		return getJsonArray("company");
	}

	public JSONArray getWebs() {
		return getJsonArray("web");
	}

	public JSONArray getImsAndProfiles() {
		// Entries from "im" come first, then "socialprofile": two IMs and one profile give a
		// three-entry array. With both keys absent the result is an empty array, not null.
		return mergeArrays(getJsonArray("im"), getJsonArray("socialprofile"));
	}

	public JSONArray getSipAddresses() {
		return getJsonArray("sip");
	}

	public JSONArray getRelations() {
		return getJsonArray("relation");
	}

	public Bitmap getAvatar() {
		Bitmap avatar = null;
		String encodedAvatar = getString("icon.avatar");
		if (encodedAvatar != null) {
			// NO_WRAP decodes a single-line Base64 string. BitmapFactory yields null when the
			// bytes are not a decodable image, so the result is null both when the key is absent
			// and when the data can't be decoded.
			byte[] avatarBytes = Base64.decode(encodedAvatar, Base64.NO_WRAP);
			avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
		}
		return avatar;
	}

	public String getPrefix() {
		return getString("prefix");
	}

	public String getSuffix() {
		return getString("suffix");
	}

	public String getRingtoneUri() {
		return getString("ringtone.uri");
	}

	public void setRingtoneUri(String ringtoneUri) {
		putString("ringtone.uri", ringtoneUri);
	}

	public String getLastTimeContacted() {
		return getString("lasttimecontacted");
	}

	private JSONArray mergeArrays(JSONArray... arrays) {
		JSONArray result = new JSONArray();
		for (JSONArray array : arrays) {
			// A null array contributes no entries, so getJsonArray results for absent keys can be
			// passed in directly.
			int count = array == null ? 0 : array.length();
			for (int i = 0; i < count; i++) {
				try {
					result.put(array.get(i));
				} catch (JSONException e) {
					logger.error("JioContactObject", "problem parsing json: " + e.toString());
				}
			}
		}
		return result;
	}
}
