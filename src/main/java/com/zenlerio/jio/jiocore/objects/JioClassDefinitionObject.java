package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Class Definition according to
 * JIO Core standards: an extension of an Object Transfer Object.
 */
public class JioClassDefinitionObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioClassDefinitionObject(JSONObject details) {
		super(details, 100);
	}

	public String getLabel() {
		return getString("class.data.label");
	}

	/**
	 * Replaces the base data type with the stored class.data.type, -1 when absent.
	 */
	@Override
	public int getDataType() {
		return getInt("class.data.type", -1);
	}

	public boolean isSupported() {
		return getBoolean("class.data.supported", false);
	}

	public boolean isPermitted() {
		// Defaults to permitted, while isSupported defaults to false.
		return getBoolean("class.data.permitted", true);
	}

}
