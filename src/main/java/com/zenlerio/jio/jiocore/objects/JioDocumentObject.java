package com.zenlerio.jio.jiocore.objects;

import org.json.JSONObject;

/**
 * This is a container for holding details of a Document according to JIO Core
 * standards: an extension of an Object Transfer Object.
 */
public class JioDocumentObject extends JioTransferObject {

	/** Full constructor - create object from JSON */
	public JioDocumentObject(JSONObject details) {
		// Documents pass class id 7 to the base object.
		super(details, 7);
	}
}
