/*
 * Collects user actions as JSON objects, keeping one object for each activity type. The types are
 * notification clicks, installs, offer views, offer activations and offline activations. The
 * record methods create or extend the action for their type, and collectActions wraps each
 * existing action in a payload that also carries device and profile fields. After a payload string
 * is sent, clearLoggedAction reads its activityType back out and drops the matching action.
 * Offline activations are also stored in a string preference, so they outlive this object until
 * they are cleared.
 */
package com.zenlerio.jio.switchapp.model;

import android.text.TextUtils;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.DeviceInfoEncoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActionLogger {
    private static final Logger logger = Logger.getInstance();
    /**
     * Profile values are read from preferences when the object is built and read again when the
     * first install action is recorded.
     */
    private String ageGroup;
    private JSONObject installAction;
    private JSONObject activationAction;
    private JSONObject notificationAction;
    private String destImei;
    /**
     * The second IMEI is added to payloads only when it is non-empty.
     */
    private String destImei2;
    private String gender;
    private String visitorId;
    private JSONObject viewAction;
    /**
     * This is a cached copy of the offline action. collectActions and recordOfflineActivation
     * reload it from the preference rather than trusting this field.
     */
    private JSONObject offlineActivation;

    public UserActionLogger() {
        // An empty string is the default when the preference is unset, so payloads carry "" rather
        // than dropping the key.
        ageGroup = JioSwitchApplication.getStringPreference(
                        "com.zenlerio.jio.jioswitch.age_group", "");
        gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "");

        // The visitor id is computed once for each instance and reused in every payload.
        visitorId = createVisitorId();

        loadDeviceImeis();
    }

    /**
     * Takes the first device IMEI, and the second one when the array has two or more entries. A
     * null array leaves both fields null.
     */
    private void loadDeviceImeis() {
        String[] devices = JioSwitchApplication.getDeviceImeis();
        if (devices != null) {
            destImei = devices[0];
            if (devices.length > 1) {
                destImei2 = devices[1];
            }
        }
    }

    /**
     * The list is ordered notification, install, view, activation, then offline, with one action
     * per payload string. Actions stay in memory after this call; only clearLoggedAction removes
     * them.
     */
    public ArrayList<String> collectActions() {
        ArrayList<String> actionJson = new ArrayList<String>(5);
        if (notificationAction != null) {
            actionJson.add(buildPayload(notificationAction));
        }
        if (installAction != null) {
            actionJson.add(buildPayload(installAction));
        }
        if (viewAction != null) {
            actionJson.add(buildPayload(viewAction));
        }
        if (activationAction != null) {
            actionJson.add(buildPayload(activationAction));
        }
        // The offline action is read from preferences, not from the field, so an action saved by
        // an earlier instance is still sent.
        if(loadOfflineActivation() != null)
        {
            offlineActivation = loadOfflineActivation();
            actionJson.add(buildPayload(offlineActivation));
        }
        logger.info("UserActionLog", "there are " + actionJson.size() + " actions available");
        return actionJson;
    }

    /**
     * Expects a string produced by collectActions, whose type code picks which action to drop. An
     * unknown code clears nothing. For "O" the preference is removed as well; otherwise the next
     * collectActions would reload it.
     */
    public void clearLoggedAction(String actionJson) {
        String type = getActivityType(actionJson);
        logger.debug("UserActionLog", "action type: \"" + type + "\" logged to server");
        if (type.equals("N")) {
            notificationAction = null;
        } else if (type.equals("V")) {
            viewAction = null;
        } else if (type.equals("I")) {
            installAction = null;
        } else if (type.equals("A")) {
            activationAction = null;
        } else if (type.equals("O")) {
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA");
            offlineActivation = null;
        }

    }

    /**
     * Wraps one action in a single-element userActions array next to the device and profile
     * fields. The ad id and Wi-Fi MAC are fetched at call time. A JSONException is only logged, so
     * a partly filled object is still returned.
     */
    private String buildPayload(JSONObject action) {
        JSONObject payload = new JSONObject();
        try {
            if (!TextUtils.isEmpty(destImei2)) {
                payload.put("destIMEI2", destImei2);
            }
            payload.put("destIMEI", destImei);
            payload.put("ageGroup", ageGroup);
            payload.put("gender", gender);
            payload.put("destGoogleAdId", JioSwitchApplication.getGoogleAdId());
            payload.put("destMacId", JioSwitchApplication.getWifiMacAddress());
            payload.put("vId", visitorId);
            payload.put("userActions", new JSONArray().put(action));
        } catch (JSONException e) {
            logger.warn("UserActionLog", "problem creating json string: " + e.toString());
        }
        return payload.toString();
    }

    /**
     * Repeated clicks overwrite the same object, so only the latest timestamp is kept.
     */
    public void recordNotificationClick() {
        logger.warn("UserActionLog", "recordNotificationClickAction");
        try {
            if (notificationAction == null) {
                notificationAction = new JSONObject();
            }
            notificationAction.put("activityType", "N");
            notificationAction.put("actionTimestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            logger.warn("UserActionLog", "problem adding notification action: " + e.toString());
        }
    }

    /**
     * The first call creates the action and copies the profile preferences into both the action
     * and this object's fields. Later calls only append an app entry.
     */
    public void recordInstall(int appId, int offerId) {
        try {
            if (installAction == null) {
                installAction = new JSONObject();
                installAction.put("activityType", "I");
                ageGroup = JioSwitchApplication.getStringPreference(
                                "com.zenlerio.jio.jioswitch.age_group", "");
                gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "");
                installAction.put("ageGroup", ageGroup);
                installAction.put("gender", gender);
                installAction.put("apps", new JSONArray());
            }
            JSONObject info = new JSONObject();
            info.put("appId", appId);
            info.put("capId", offerId);
            info.put("installTimestamp", System.currentTimeMillis());
            // Because apps already holds a JSONArray, accumulate appends to it. For example, two
            // installs give a two-element array.
            installAction.accumulate("apps", info);
        } catch (JSONException e) {
            logger.warn("UserActionLog", "problem adding installation action: " + e.toString());
        }
    }

    /**
     * Follows the install pattern: the action is created once and each call appends an entry to
     * offersActivation.
     */
    public void recordOfferActivation(int appId, int offerId) {
        try {
            if (activationAction == null) {
                activationAction = new JSONObject();
                activationAction.put("activityType", "A");
                activationAction.put("offersActivation", new JSONArray());
            }
            JSONObject info = new JSONObject();
            info.put("appId", appId);
            info.put("offerId", offerId);
            info.put("activationTimestamp", System.currentTimeMillis());
            activationAction.accumulate("offersActivation", info);
        } catch (JSONException e) {
            logger.warn("UserActionLog", "problem adding activation action: " + e.toString());
        }
    }

    /**
     * Follows the same pattern: the action is created once and each call appends an entry to
     * offersView.
     */
    public void recordOfferView(int appId, int offerId) {
        try {
            if (viewAction == null) {
                viewAction = new JSONObject();
                viewAction.put("activityType", "V");
                viewAction.put("offersView", new JSONArray());
            }
            JSONObject info = new JSONObject();
            info.put("appId", appId);
            info.put("offerId", offerId);
            info.put("viewTimestamp", System.currentTimeMillis());
            viewAction.accumulate("offersView", info);
        } catch (JSONException e) {
            logger.warn("UserActionLog", "problem adding view action: " + e.toString());
        }
    }
    
    /**
     * Starts from the persisted action, appends the new entry and writes the whole object back.
     * This lets entries from earlier instances accumulate until clearLoggedAction("O") removes the
     * preference.
     */
    public void recordOfflineActivation(int appId, String mode) {
        try {
            offlineActivation =  loadOfflineActivation();
            if (offlineActivation == null) {
                offlineActivation = new JSONObject();
                offlineActivation.put("activityType", "O");
                offlineActivation.put("activation", new JSONArray());
            }
            JSONObject info = new JSONObject();
            info.put("appId", appId);
            info.put("mode", mode);
            info.put("activationTimestamp", System.currentTimeMillis());
            offlineActivation.accumulate("activation", info);
            saveOfflineActivation(offlineActivation.toString());
        } catch (JSONException e) {
            logger.warn("UserActionLog", "problem adding activation action: " + e.toString());
        }
    }

    /**
     * Reads activityType from the first userActions element. Input not shaped like a buildPayload
     * result gives null after the stack trace is printed.
     */
    public String getActivityType(String json) {
        String activity = null;
        try {
            activity = new JSONObject(json).getJSONArray("userActions").getJSONObject(0)
                    .getString("activityType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activity;
    }

    /**
     * Resets the static version and seed fields, which every encoder shares, before building the
     * writer. The result of generateEncodedInfo becomes the visitor id.
     */
    private String createVisitorId() {
        DeviceInfoEncoder.version = 7;
        DeviceInfoEncoder.seed = 42;
        IndentedJsonWriter enc = new IndentedJsonWriter(this);
        return enc.generateEncodedInfo();
    }
    /**
     * Stores the offlineActivation field's JSON under the offline-activation preference key.
     */
    private void saveOfflineActivation(String actionJson) {
        JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA",
                offlineActivation.toString());
    }

    /**
     * Returns null when the preference is missing, empty or not valid JSON, and callers treat that
     * as no offline action.
     */
    private JSONObject loadOfflineActivation() {
        String offline = JioSwitchApplication.getStringPreference(
                        "com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA",null);
        if (!TextUtils.isEmpty(offline)) {
            try {
                JSONObject offlineActivation = new JSONObject(offline);
                return offlineActivation;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
