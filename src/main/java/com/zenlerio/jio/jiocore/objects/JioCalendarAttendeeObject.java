package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Calendar Attendee according to JIO Core
 * standards: an extension of an Object Transfer Object.
 */
public class JioCalendarAttendeeObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioCalendarAttendeeObject(JSONObject details) {
		// Calendar attendees pass class id 22 to the base object.
		super(details, 22);
	}
}
