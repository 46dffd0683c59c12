/*
 * Wraps a calendar event's JSON details and reads each field by key. Absent text gives null,
 * absent start or end times give -1, and absent integer flags give 0; getDescription builds a
 * fallback text from the link and notes.
 */
package com.zenlerio.jio.jiocore.objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a container for holding details of a Calendar Event according to JIO
 * Core standards: an extension of an Object Transfer Object.
 */
public class JioCalendarEventObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioCalendarEventObject(JSONObject details) {
		super(details, 6);
	}

	public String getEventId() {
		return getString("eventID");
	}

	public String getTitle() {
		return getString("title");
	}

	public String getLocation() {
		return getString("location");
	}

	public String getDescription() {
		String desc = getString("description");
		// Without a description, a text is assembled from URL and notes. URL "u" and notes "n"
		// give "url: u\nnotes: n", notes alone give "notes: n", and neither leaves null.
		if (desc == null) { // Fallback
			String url = getString("URL");
			if (url != null) {
				desc = "url: " + url;
			}
			String note = getString("notes");
			if (note != null) {
				desc = (desc == null ? "" : desc + "\n") + "notes: " + note;
			}
		}
		return desc;
	}

	public long getStartDate() {
		// The time is stored as a decimal string; an absent key gives -1, and a non-numeric value
		// throws NumberFormatException.
		String val = getString("startDate");
		return val != null ? Long.parseLong(val) : -1;
	}

	public long getEndDate() {
		String val = getString("endDate");
		return val != null ? Long.parseLong(val) : -1;
	}

	public String getRrule() {
		return getString("rrule");
	}

	public String getRdate() {
		return getString("rdate");
	}

	public String getDuration() {
		return getString("duration");
	}

	public String getTimeZone() {
		return getString("timeZone");
	}

	public int getAllDay() {
		return getInt("allDay", 0);
	}

	public int getHasAlarm() {
		return getInt("hasAlarm", 0);
	}

	public int getAttendees() {
		return getInt("attendees", 0);
	}

	public JSONArray getAlarms() {
		return getJsonArray("alarms");
	}

}
