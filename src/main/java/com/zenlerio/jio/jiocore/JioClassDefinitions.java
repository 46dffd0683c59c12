/*
 * Builds and keeps the capability tables that two devices swap before a transfer. On the local
 * side it keeps a JSON array with one entry per data manager (label, type, version, supported,
 * permitted) plus a JSON description of this device. On the peer side it keeps the same shapes,
 * read back from a received message. A mode flag picks one of two fixed sets of managers and also
 * the JSON key used when exporting and when loading, so both ends must run in the same mode.
 * Construction fills the local side, and loadRemoteDefinitions fills the static peer fields that
 * the lookup methods then scan by data type.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.managers.CalendarTransferManager;
import com.zenlerio.jio.jiocore.managers.CallLogManager;
import com.zenlerio.jio.jiocore.managers.ContactTransferManager;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.managers.DocumentDataManager;
import com.zenlerio.jio.jiocore.managers.JioAppManager;
import com.zenlerio.jio.jiocore.managers.JioAudioManager;
import com.zenlerio.jio.jiocore.managers.JioMessageManager;
import com.zenlerio.jio.jiocore.managers.JioPhotoManager;
import com.zenlerio.jio.jiocore.managers.ReminderManager;
import com.zenlerio.jio.jiocore.managers.VideoManager;
import com.zenlerio.jio.jiocore.objects.JioClassDefinitionObject;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.model.DataClassInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This type is used to group className, classType, classVersion, supported, permitted.
 * It also holds the device definition.
 * 
 * mLocalClassDefinitions is 
 * 	a JSON array, representing the data classes of the current device. 
 * 	Each entry corresponds to a Manager class and holds its label, data type, version,
 * 	and whether it is supported and permitted.
 * mLocalDeviceDefinition is
 * 	the current device definition
 * mRemoteDeviceDefinition is 
 * 	the remote device (peer) definition
 * mRemoteClassDefinitions is 
 * 	a JSON array, representing all the data classes exported by the remote peer device. 
 */
public class JioClassDefinitions {

	private static final Logger logger = Logger.getInstance();

	/**
	 * Current singleton. newInstance replaces it outright, and getInstance creates it lazily in
	 * light mode.
	 */
	private static JioClassDefinitions INSTANCE = null;
	
	/**
	 * Chooses which managers are listed and which JSON key is written and read.
	 */
	private boolean light;
	
	public JSONArray localClassDefinitions;
	public JSONObject localDeviceDefinition;
	/**
	 * The remote fields are static, so every instance shares them and they survive newInstance. A
	 * new instance starts with whatever peer data the last load stored.
	 */
	public static JSONObject remoteDeviceDefinition;
	public static JSONArray remoteClassDefinitions;
	
	
	
	/**
	 * Both steps run before the instance is handed out. The local class array and the local device
	 * JSON are rebuilt from scratch on every construction, while the static peer fields are left
	 * untouched.
	 */
	private JioClassDefinitions (boolean isLight) {
		logger.debug("JioClassDefinitions", "JioClassDefinitions(" + (isLight ? "LIGHT" : "HEAVY") + ")");
		
		this.light = isLight;
		
		initLocalClassDefinitions();
		initRemoteClassDefinitions();
	}
	
	
	
	/**
	 * Always builds a fresh instance in the requested mode and makes it the singleton. Earlier
	 * references keep their old local data but still share the same static peer fields.
	 */
	public static JioClassDefinitions newInstance(boolean isLight)
	{
		logger.debug("JioClassDefinitions", "newInstance(" + (isLight ? "LIGHT" : "HEAVY") + ") start INSTANCE=" + INSTANCE);
		
		if (INSTANCE != null)
		{
			INSTANCE = null;
		}
		
		INSTANCE = new JioClassDefinitions(isLight);
		
		logger.debug("JioClassDefinitions", "newInstance(" + (isLight ? "LIGHT" : "HEAVY") + ") done INSTANCE=" + INSTANCE);
		
		return INSTANCE;
	}
	
	
	
	/**
	 * Returns the existing singleton whatever its mode. Only when none exists does it build one,
	 * and then always in light mode.
	 */
	public static JioClassDefinitions getInstance()
	{
		logger.debug("JioClassDefinitions", "getInstance() start INSTANCE=" + INSTANCE);
		
		if (INSTANCE == null)
		{
			INSTANCE = new JioClassDefinitions(true);
		}
		
		logger.debug("JioClassDefinitions", "getInstance() done INSTANCE=" + INSTANCE);
		
		return INSTANCE;
	}
	
	
	
	public boolean isLight() {
		return light;
	}
	
	/**
	 * Wraps the stored peer device JSON in a new JioPeerDevice on each call. Returns null until a
	 * loaded message has carried device information.
	 */
	public JioPeerDevice getRemotePeerDevice()
	{
		logger.warn("JioClassDefinitions", "getRemotePeerDevice: "+remoteDeviceDefinition);
		return (remoteDeviceDefinition != null ? new JioPeerDevice(remoteDeviceDefinition) : null);
	}
	
	
	
	/**
	 * True only when the peer device JSON has an "os" value equal to ANDROID, ignoring case. The
	 * result is false when no peer JSON is stored, and also when the JSON lacks an "os" key,
	 * because getString then throws a JSONException that is caught.
	 */
	public boolean isPeerAndroid()
	{
		boolean isAndroid = false;
		try
		{
			String remoteDeviceOS = (remoteDeviceDefinition == null ? null : remoteDeviceDefinition.getString("os"));

			if (remoteDeviceOS != null)
			{
				isAndroid = remoteDeviceOS.equalsIgnoreCase("ANDROID");
			}
			
			logger.info("JioClassDefinitions", "isPeerAndroid: remoteDeviceOS=" + remoteDeviceOS + ", isAndroid? " + isAndroid);
		}
		catch (org.json.JSONException e)
		{
			isAndroid = false;
		}
		
		return isAndroid;
	}
	
	

	/**
	 * Creates a JSONArray with all the definitions for supported local classes.
	 */
	private void initLocalClassDefinitions() {
		logger.debug("JioClassDefinitions", "initLocalClassDefinitions");
		
		// Starts a new array on each call, so entries never accumulate across constructions.
		localClassDefinitions = new JSONArray();
		if (light) {
			// compose light class definitions
			logger.debug("JioClassDefinitions", "initLocalClassDefinitions: light, remote device is " + remoteDeviceDefinition);
			
			// Light mode lists ContactTransferManager, CalendarTransferManager, CallLogManager and
			// JioMessageManager as supported and ReminderManager as unsupported. Each entry's
			// permitted flag comes from that manager's own permission check at construction time.
			ContactTransferManager contactManager = new ContactTransferManager();
			addLocalDefinition(contactManager, true, contactManager.isPermissionGranted());
			
			CalendarTransferManager calendarManager = new CalendarTransferManager();
			addLocalDefinition(calendarManager, true, calendarManager.isPermissionGranted());
			
			CallLogManager callLogManager = new CallLogManager();
			addLocalDefinition(callLogManager, true, callLogManager.isPermissionGranted());
			
			JioMessageManager messageManager = new JioMessageManager();
			addLocalDefinition(messageManager, true, messageManager.isPermissionGranted());
			
			ReminderManager reminderManager = new ReminderManager();
			addLocalDefinition(reminderManager, false, reminderManager.isPermissionGranted());
			
		} else {
			// compose heavy class definitions
			logger.debug("JioClassDefinitions", "initLocalClassDefinitions: heavy, remote device is " + remoteDeviceDefinition);
			
			// Heavy mode lists JioPhotoManager, JioAudioManager, VideoManager and JioAppManager as
			// supported and DocumentDataManager as unsupported. Unsupported entries are still
			// exported, so the peer sees the type with supported set to false.
			JioPhotoManager photoManager = new JioPhotoManager();
			addLocalDefinition(photoManager, true, photoManager.isPermissionGranted());
			
			JioAudioManager audioManager = new JioAudioManager();
			addLocalDefinition(audioManager, true, audioManager.isPermissionGranted());
			
			VideoManager videoManager = new VideoManager();
			addLocalDefinition(videoManager, true, videoManager.isPermissionGranted());
			
			JioAppManager appManager = new JioAppManager();
			addLocalDefinition(appManager, true, appManager.isPermissionGranted());
			
			DocumentDataManager documentManager = new DocumentDataManager();
			addLocalDefinition(documentManager, false, documentManager.isPermissionGranted());
		}

	}

	/**
	 * Fills localDeviceDefinition, through setRemoteDevice, from the engine's local device. The
	 * peer fields are set only in loadRemoteDefinitions.
	 */
	private void initRemoteClassDefinitions() {
		logger.debug("JioClassDefinitions", "initLocalClassDefinitions");
		
		JioPeerDevice engineDevice = JioReplicationEngine.getLocalDevice();
		setRemoteDevice(engineDevice);
	}

	/**
	 * A JSONException on either put is only printed, and the object is returned with whatever was
	 * put before the failure.
	 */
	public JSONObject supportedLocalDefinitionsToJSONObject()
	{
		logger.debug("JioClassDefinitions", "supportedLocalDefinitionsToJSONObject: mLocalClassDefinitions=" + localClassDefinitions);
		
		logger.debug("JioClassDefinitions", "supportedLocalDefinitionsToJSONObject: mLocalDeviceDefinition=" + localDeviceDefinition);

		JSONObject jsonObject = new JSONObject();

		try {
			// The key depends on the mode, and loadRemoteDefinitions on the peer reads only the
			// key of its own mode. Both sides must be in the same mode for the classes to be
			// found.
			jsonObject.put(light ? "class.definition.key.local.light" : "class.definition.key.local.heavy",
					localClassDefinitions);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			jsonObject.put("class.definition.key.device.information", localDeviceDefinition);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	
	
	/**
	 * Returns 0 when no local array exists; otherwise the entry count, which is five in either
	 * mode given the managers added during construction.
	 */
	public int getLocalDefinitionCount()
	{
		return (localClassDefinitions == null ? 0: localClassDefinitions.length());
	}
	
	
	
	/**
	 * Device information is optional: when it is absent, the previously stored peer device JSON is
	 * kept. The return value is true only when the array for this instance's mode key is present,
	 * so a heavy instance reading a light-only message returns false and keeps the old class
	 * array. If the mode key holds something other than an array, getJSONArray throws, the error
	 * is logged and false is returned, even though the device JSON may already have been replaced.
	 */
	public boolean loadRemoteDefinitions(JSONObject jsonObject)
	{
		boolean status = false;
		logger.debug("JioClassDefinitions", "loadRemoteDefinitions() remoteDefinitions=" + jsonObject);

		if (jsonObject != null) {

			try {

				if (jsonObject.has("class.definition.key.device.information")) {
					remoteDeviceDefinition = jsonObject.getJSONObject("class.definition.key.device.information");
					
					logger.debug("JioClassDefinitions", "loadRemoteDefinitions() mRemoteDeviceDefinition=" + remoteDeviceDefinition);
				}

				String lastKey = (light ? "class.definition.key.local.light" : "class.definition.key.local.heavy");
				if (jsonObject.has(lastKey)) {
					remoteClassDefinitions = jsonObject.getJSONArray(lastKey);

					if (remoteClassDefinitions != null) {
						status = true;
					}
				}
			} catch (JSONException error) {
				logger.warn("JioClassDefinitions", "loadRemoteDefinitions() "
						+ error.getLocalizedMessage());
			}

		}

		return status;
	}
	

	
	/**
	 * Returns null for a negative or too-large index, when no array exists, or when the entry is
	 * not a JSON object.
	 */
	public JioClassDefinitionObject getLocalDefinition(int index)
	{
		JioClassDefinitionObject localClassInfo = null;
		if (localClassDefinitions != null && index >= 0 && index < localClassDefinitions.length()) {
			try {
				JSONObject jsonObject = localClassDefinitions.getJSONObject(index);
				localClassInfo = new JioClassDefinitionObject(jsonObject);
			} catch (JSONException error) {
				logger.warn("JioClassDefinitions", "problem getting local data class definition for " + index);
			}
		}
		
		return localClassInfo;
	}
	
	
	
	/**
	 * Applies the same bounds rules as getLocalDefinition to the static peer array.
	 */
	public JioClassDefinitionObject getRemoteDefinition(int index)
	{
		JioClassDefinitionObject remoteClassInfo = null;
		if (remoteClassDefinitions != null && index >= 0 && index < remoteClassDefinitions.length()) {
			try {
				JSONObject jsonObject = remoteClassDefinitions.getJSONObject(index);
				remoteClassInfo = new JioClassDefinitionObject(jsonObject);
			} catch (JSONException error) {
				logger.warn("JioClassDefinitions", "problem getting remote data class definition for " + index);
			}
		}
		
		return remoteClassInfo;
	}
	
	
	/**
	 * Scans the peer array linearly for the first entry whose data type equals the given info's
	 * type, skipping unreadable entries. Returns false when nothing is loaded or nothing matches,
	 * and otherwise that entry's supported flag. Example: with peer entries of types 1 and 3, a
	 * query for type 3 returns the second entry's flag, and a query for type 2 returns false.
	 */
	public boolean isSupportedRemotely(DataClassInfo dataClassInfo) {
		boolean supported = false;

		if (remoteClassDefinitions != null) {

			// stays null when no remote definition has the data type
			JioClassDefinitionObject remoteClassInfo = null;
			for (int i = 0; i < remoteClassDefinitions.length(); i++) {
				JioClassDefinitionObject candidate = getRemoteDefinition(i);

				if (candidate != null) {
					if (candidate.getDataType() == dataClassInfo.getType()) {

						logger.debug(
								"JioClassDefinitions",
								"isSupportedRemotely:" + " remoteClassInfo.dataType()="
										+ candidate.getDataType() + ","
										+ " remoteClassInfo.isSupported? "
										+ candidate.isSupported());
						remoteClassInfo = candidate;
						break;
					}
				}
			}

			supported = (remoteClassInfo == null ? false
					: remoteClassInfo.isSupported());
		}

		return supported;
	}
	
	
	/**
	 * Uses the same search as isSupportedRemotely but returns the permitted flag of the first
	 * match. Only the first entry of a type counts, even if later entries of that type differ.
	 */
	public boolean isPermittedRemotely(DataClassInfo dataClassInfo) {
		boolean permitted = false;

		if (remoteClassDefinitions != null) {

			// stays null when no remote definition has the data type
			JioClassDefinitionObject remoteClassInfo = null;
			for (int i = 0; i < remoteClassDefinitions.length(); i++) {
				JioClassDefinitionObject candidate = getRemoteDefinition(i);

				if (candidate != null) {
					if (candidate.getDataType() == dataClassInfo.getType()) {
						remoteClassInfo = candidate;
						break;
					}
				}
			}

			permitted = (remoteClassInfo == null ? false
					: remoteClassInfo.isPermitted());
		}

		return permitted;
	}
	
	

	/**
	 * Passes the manager's priority as the class version and its getName2 result as the label.
	 */
	private void addLocalDefinition(DataManager manager, boolean isSupported,
			boolean isPermitted) {
		JSONObject jsonobject = buildDefinitionJson(manager.getDataType(),
				manager.getPriority(),
				manager.getName2(), isSupported, isPermitted);
		if (jsonobject != null) {
			localClassDefinitions.put(jsonobject);
		}
	}
	
	
	private void setRemoteDevice(JioPeerDevice jioPeerDevice) {

		localDeviceDefinition = buildDeviceJson(
				jioPeerDevice.getDisplayName(), jioPeerDevice.getOs(),
				jioPeerDevice.getOsVersion(), jioPeerDevice.getImeiAt(0));
	}

	/**
	 * Every value is stored as a string: dataType 4, version 2 and supported true become "4", "2"
	 * and "true". The object is created before any put, so on a JSONException a partly filled
	 * object is returned, never null.
	 */
	private JSONObject buildDefinitionJson(int dataType,
			int classVersion, String className, boolean isSupported,
			boolean isPermitted) {
		JSONObject jsonobject = null;
		try {
			jsonobject = new JSONObject();
			jsonobject.put("class.data.label", className);
			jsonobject
					.put("class.data.type", String.valueOf(dataType));
			jsonobject.put("class.data.version",
					String.valueOf(classVersion));
			jsonobject.put("class.data.supported",
					String.valueOf(isSupported));
			jsonobject.put("class.data.permitted",
					String.valueOf(isPermitted));
		} catch (JSONException error) {
			error.printStackTrace();
		}
		return jsonobject;
	}

	/**
	 * Stores device name, OS, OS version and first IMEI under fixed keys. isPeerAndroid reads the
	 * "os" key of the device JSON loaded from the peer.
	 */
	private JSONObject buildDeviceJson(String deviceName, String os,
			String osVersion, String imei) {
		JSONObject jsonobject = null;
		try {
			jsonobject = new JSONObject();
			jsonobject.put("device", deviceName);
			jsonobject.put("os", os);
			jsonobject.put("os.version", osVersion);
			jsonobject.put("imei", imei);
		} catch (JSONException error) {
			error.printStackTrace();
		}
		return jsonobject;
	}
}
