package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Message according to JIO
 * Core standards: an extension of an Object Transfer Object.
 */
public class JioMessageObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioMessageObject(JSONObject details) {
		super(details, 8);
	}

	public String getBody() {
		return getString("bodyText");
	}

	public Long getDate() {
		String val = getString("date");
		// Stored as a string. Absent gives -1 boxed as a Long; a non-numeric value throws
		// NumberFormatException.
		return val != null ? Long.parseLong(val) : -1;
	}
	
	public Long getDateSent() {
		String val = getString("date_sent");
		return val != null ? Long.parseLong(val) : -1;
	}
	
	public String getThreadId() {
		return getString("thread_id");
	}
	
	public String getRecipient() {
		// Reads the key exactly as spelled, "receipient".
		return getString("receipient");
	}
	
	public String getPerson() {
		return getString("person");
	}
	
	public String getRead() {
		return getString("read");
	}
	
	public String getStatus() {
		return getString("status");
	}
	
	public String getType() {
		return getString("type");
	}
	
	public String getSubject() {
		return getString("subject");
	}
	
	public String getSeen() {
		return getString("seen");
	}
	
	public String getProtocol() {
		return getString("protocol");
	}
}
