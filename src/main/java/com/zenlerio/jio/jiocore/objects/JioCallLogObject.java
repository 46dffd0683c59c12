package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Call Log according to JIO Core
 * standards: an extension of an Object Transfer Object.
 */
public class JioCallLogObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioCallLogObject(JSONObject details) {
		super(details, 9);
	}

	public String getCachedName() {
		return getString("cached_name");
	}

	public String getCachedNumberLabel() {
		return getString("cached_number_label");
	}

	public String getCachedNumberType() {
		return getString("cached_number_type");
	}

	public Long getDate() {
		String val = getString("date");
		// Stored as a string. Absent gives -1 boxed as a Long; a non-numeric value throws
		// NumberFormatException.
		return val != null ? Long.parseLong(val) : -1;
	}

	public Long getDuration() {
		String val = getString("duration");
		return val != null ? Long.parseLong(val) : -1;
	}

	public String getNumber() {
		return getString("number");
	}

	public int getNewFlag() {
		String val = getString("new");
		// Absent gives -1; a non-numeric value throws NumberFormatException.
		return val != null ? Integer.parseInt(val) : -1;
	}

	public int getType() {
		String val = getString("type");
		return val != null ? Integer.parseInt(val) : -1;
	}

}
