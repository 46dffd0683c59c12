package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Reminder according to JIO Core
 * standards: an extension of an Object Transfer Object.
 */
public class JioReminderObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioReminderObject(JSONObject details) {
		// Reminders pass class id 5 to the base object.
		super(details, 5);
	}
}
