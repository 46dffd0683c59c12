package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Calendar according to JIO Core
 * standards: an extension of an Object Transfer Object.
 */
public class JioCalendarObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioCalendarObject(JSONObject details) {
		// Calendars pass class id 20; every field here is a plain string lookup by key.
		super(details, 20);
	}

	public String getDisplayName() {
		return getString("displayName");
	}

	public String getAccountName() {
		return getString("accountName");
	}

	public String getAccountType() {
		return getString("accountType");
	}

	public String getName() {
		return getString("name");
	}

	public String getOwnerAccount() {
		return getString("ownerAccount");
	}
}
