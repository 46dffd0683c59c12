/*
 * Wraps an offer's JSON details and reads fields by key: text getters strip HTML, and date getters
 * accept epoch milliseconds or a UTC date string. The JSON crosses Java serialization as a string
 * written after the default fields, and crosses Parcel transfer as a single string, so both paths
 * rebuild the same object.
 */
package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.utils.Logger;

/**
 * This is a container for holding details of an Offer according to JIO Core
 * standards.
 */
public class JioOfferObject implements Parcelable, Serializable, Comparable {
	private static final Logger logger = Logger.getInstance();
	/**
	 * One formatter is shared by every instance; getDate sets its time zone to UTC before each
	 * parse.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public int compareTo(Object another) {
		return compareOffers((JioOfferObject) another);
	}

	public static final Parcelable.Creator<JioOfferObject> CREATOR = new JioOfferObjectCreator();

	/**
	 * Transient, so default serialization skips it; writeObject and readObject carry it as a
	 * string instead.
	 */
	private transient JSONObject json;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(json != null ? json.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads in the same order writeObject wrote. A null string gives a null json, and text
		// that fails to parse aborts deserialization with InvalidObjectException.
		String str = (String) in.readObject();
		try {
			json = str != null ? new JSONObject(str) : null;
		} catch (JSONException e) {
			throw new InvalidObjectException(e.toString());
		}
	}

	/** Full constructor - create object from JSON */
	public JioOfferObject(JSONObject details) {
		json = details;
	}

	public int getOfferId() {
		return getInt("offerId", -1);
	}
	
	public int getAppId() {
		return getInt("appId", -1);
	}
	
	public String getShortDescription() {
		String shortDesc = getString("offerShortDesc");
		// Html.fromHtml turns markup into plain text, so "<b>10%</b> off" becomes "10% off";
		// absent keys stay null.
		return shortDesc != null ? Html.fromHtml(shortDesc).toString() : shortDesc;
	}

	public String getDescription() {
		String desc = getString("offerDescription");
		return desc != null ? Html.fromHtml(desc).toString() : desc;
	}

	public String getCode() {
		String code = getString("offerCode");
		return code != null ? Html.fromHtml(code).toString() : code;
	}

	public String getStartDate(String format) {
		Date startDate = getDate("offerStartDate");
		
		logger.info("JioOfferObject", "getOfferStartDate startDate:" + startDate);

		// With no parsable start date the literal "now" is returned; format is a SimpleDateFormat
		// pattern applied to the date's millisecond value.
		return (startDate != null ? new SimpleDateFormat(format).format(startDate.getTime()) : "now");
	}

	public String getEndDate(String format) {
		Date end = getDate("offerEndDate");
		
		logger.info("JioOfferObject", "getOfferEndDate end:" + end);
		
		// An absent or unparsable end date yields "unlimited".
		return (end != null ? new SimpleDateFormat(format).format(end) : "unlimited");
	}
	
	@Override
	public String toString() {
		return json.toString();
	}

	private String getString(String name) {
		String result = null;
		try {
			// A missing key returns null without throwing; a JSONException from getString is
			// logged and also gives null.
			if (json.has(name)) {
				result = json.getString(name);
			}
		} catch (JSONException e) {
			logger.info("JioOfferObject", "cannot parse JSON for String: " + e.toString());
		}
		return result;
	}
	
	private int getInt(String name, int def) {
		int result = def;
		try {
			String val = getString(name);
			if (val != null) {
				// For example, "42" gives 42, while "4.2" or "abc" logs and returns def, such as
				// -1 for getOfferId.
				result = Integer.parseInt(val);
			}
		} catch (NumberFormatException e) {
			logger.info("JioOfferObject", "cannot parse JSON for int: " + e.toString());
		}
		return result;
	}

	public Date getDate(String name) {
		Date date = null;
		String dateStr = getString(name);
		/*
		 * Now parse the date: epoch millis first, else a UTC date string
		 */
		if (dateStr != null) {
			logger.error("JioOfferObject", "getDateFromJSON(" + name + ")=" + dateStr);
			try {
				// A numeric string is read as epoch milliseconds, so "1500" means 1.5 seconds
				// after the epoch. Anything else falls to the formatted parse, and a failure there
				// returns null.
				long millis = Long.parseLong(dateStr);
				date = new Date(millis);
			} catch (NumberFormatException e) {
				try {
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					date = dateFormat.parse(dateStr);
				} catch (ParseException e1) {
					logger.info("JioOfferObject", "cannot parse date from string \"" + dateStr + "\": " + e1.toString());
				}
			}
		}
		return date;
	}

	public int compareOffers(JioOfferObject other) {
		return 0;
	}
	
	public String toJsonString() {
		return json.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json.toString());
	}

	protected JioOfferObject(Parcel in) {
		try {
			// Reads the single string writeToParcel wrote; if it fails to parse, the stack trace
			// is printed and json stays null.
			json = new JSONObject(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
