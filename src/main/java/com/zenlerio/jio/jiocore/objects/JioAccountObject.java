package com.zenlerio.jio.jiocore.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * This is a container for holding details of an Account according to JIO Core
 * standards: an extension of an Object Transfer Object.
 */
public class JioAccountObject extends JioTransferObject {
	/**
	 * Creator Android uses to rebuild an account object from a Parcel.
	 */
	public static final Parcelable.Creator<JioAccountObject> CREATOR = new JioAccountObjectCreator();

	/** Full constructor - create object from JSON */
	public JioAccountObject(JSONObject details) {
		// Accounts pass class id 1 to the base object.
		super(details, 1);
	}

	protected JioAccountObject(Parcel in) {
		super(in);
	}
}
