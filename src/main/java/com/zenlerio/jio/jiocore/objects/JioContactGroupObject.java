/*
 * Holds a contact group's JSON details and exposes its identifiers, title, owning account,
 * visibility and notes as strings read by key, each null when the key is absent.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Contact Group.
 */
public class JioContactGroupObject extends JioTransferObject {
	public JioContactGroupObject(JSONObject details) {
		super(details, 2);
	}

	public String getId() {
		return getString("group.id");
	}

	public String getSourceId() {
		return getString("group.sourceid");
	}

	public String getTitle() {
		return getString("group.title");
	}

	public String getAccountName() {
		return getString("group.account.name");
	}

	public String getAccountType() {
		return getString("group.account.type");
	}

	/**
	 * Visibility comes back as the raw stored string, not a boolean.
	 */
	public String getVisible() {
		return getString("group.visible");
	}

	public String getNotes() {
		return getString("group.notes");
	}

}
