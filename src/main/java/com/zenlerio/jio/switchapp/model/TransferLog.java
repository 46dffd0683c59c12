/*
 * Builds one transfer report as a JSON object that is filled in step by step and later turned into
 * bytes. Top-level keys hold device sections (one per label), a transferDetails section with start
 * and end stamps and fields taken from preferences, a dataTransferDetails section with
 * per-category source and destination counts and a running comment, and arrays of installed and
 * pre-installed apps. open stamps the start, close stamps the end, assignVId stores an id, isValid
 * checks the required sections, and stripAppData removes the app lists and some personal fields.
 * Writes go through helpers that create a missing section and log JSON errors instead of throwing
 * them.
 */
package com.zenlerio.jio.switchapp.model;

import android.text.TextUtils;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.DeviceInfoEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferLog {
    private static final Logger LOG = Logger.getInstance();
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    /**
     * This flag is kept outside the JSON, so it never appears in toBytes or toString output; only
     * isValid reads it.
     */
    private boolean finished = false;
    private JSONObject jsonLog;
    /**
     * Cached id. assignVId also writes it into the log under vId, while getVId only caches it.
     */
    private String vId;

    public TransferLog() {
        this.jsonLog = new JSONObject();
    }

    public TransferLog(JSONObject importedJson) {
        // The given object is used directly, so later additions modify the caller's JSONObject.
        this.jsonLog = importedJson;
    }

    public void markFinished() {
        this.finished = true;
    }

    public void markIncomplete() {
        this.finished = false;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isValid(boolean complete) {
        boolean valid = false;
        LOG.info("TransferLog", "isValid");
        if (this.jsonLog != null && this.jsonLog.has("destinationDevice")) {
            // A valid log needs a destinationDevice entry plus at least one of these: the finished
            // state when complete is requested, transfer counts, or either app list. For example,
            // a log with only destinationDevice and appsInstalled is valid even when complete is
            // false, while destinationDevice alone is valid only when complete is passed and
            // markFinished was called.
            if ((complete && this.finished) || this.jsonLog.has("dataTransferDetails") || this.jsonLog.has("appsInstalled") || this.jsonLog.has("preInstalledApps")) {
                valid = true;
            } else {
                valid = false;
            }
        }
        LOG.debug("TransferLog", "isValid: " + (valid ? "YES" : "NO"));
        if (!valid) {
            LOG.error("TransferLog", "isValid: mTransferLog=" + this.jsonLog);
            LOG.debug("TransferLog", "isValid: has receiver? " + this.jsonLog.has("destinationDevice"));
            LOG.debug("TransferLog", "isValid: has transfer details? " + this.jsonLog.has("dataTransferDetails"));
            LOG.debug("TransferLog", "isValid: has recommended apps? " + this.jsonLog.has("appsInstalled"));
            LOG.debug("TransferLog", "isValid: has pre-installed apps? " + this.jsonLog.has("preInstalledApps"));
        }
        return valid;
    }

    // returns true only when app lists were removed
    public boolean stripAppData() {
        // Besides the two app arrays, this drops gender and ageGroup from transferDetails and
        // destDeviceBrand from destinationDevice. destDeviceBrand is the key createDeviceObject
        // builds for the prefix dest. The field removals do not affect the return value.
        LOG.debug("TransferLog", "stripAppData");
        boolean appsRemoved = removeFromLog("appsInstalled");
        boolean preInstalledRemoved = removeFromLog("preInstalledApps");
        removeFromSection("transferDetails", "gender");
        removeFromSection("transferDetails", "ageGroup");
        removeFromSection("destinationDevice", "destDeviceBrand");
        return appsRemoved || preInstalledRemoved;
    }

    public byte[] toBytes() {
        byte[] arr;
        try {
            // The full JSON text is encoded as UTF-8. On any failure the result is null, so
            // callers must check it before use.
            arr = this.jsonLog.toString().getBytes("UTF-8");
        } catch (Exception e) {
            arr = null;
            LOG.error("TransferLog", "Problem converting contents to byte array");
        }
        return arr;
    }

    public void open() {
        LOG.info("TransferLog", "open()");
        // isNull is true when the section is absent or JSON null, so the start stamp is written
        // only while transferDetails does not yet exist. Once close or another write creates the
        // section, calling open again changes nothing.
        if (this.jsonLog.isNull("transferDetails")) {
            addValueToSection("transferDetails", "transStartDate", currentTimestamp());
        }
    }

    public synchronized void close() {
        // The store id stays -1 unless the in-store preference is set. It then comes from the
        // stored id, which must parse as an integer for the check below.
        String storeId = "-1";
        if (JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.instore_customer", false)) {
            storeId = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", "-1");
        }
        String ageGroup = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", "");
        String gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", "");
        String transEndDateStr = currentTimestamp();
        addValueToSection("transferDetails", "appStoreId", storeId);
        // A positive id marks the report H and anything else marks it D; for example, 57 gives H,
        // while -1 or 0 gives D.
        if (Integer.valueOf(storeId).intValue() > 0) {
            addValueToSection("transferDetails", "apiOriginator", "H");
        } else {
            addValueToSection("transferDetails", "apiOriginator", "D");
        }
        addValueToSection("transferDetails", "stbBoxId", "1");
        addValueToSection("transferDetails", "ageGroup", ageGroup);
        addValueToSection("transferDetails", "gender", gender);
        addValueToSection("transferDetails", "transEndDate", transEndDateStr);
        LOG.info("TransferLog", "close() mTransferLog=" + this.jsonLog);
    }

    public synchronized void assignVId() {
        // A new id is generated on every call and written into the log, replacing any earlier vId.
        // The method shares the instance lock with close, so the two never run at the same time on
        // one log.
        this.vId = generateVId();
        addStringToLog("vId", this.vId);
    }

    public String getVId() {
        // The id is generated lazily and cached without being written to the log. A later
        // assignVId replaces the cached value with a newly generated one.
        if (this.vId == null) {
            this.vId = generateVId();
        }
        return this.vId;
    }

    public void addDevice(JioPeerDevice dev, String prefix, String label) {
        if (dev == null) {
            LOG.error("TransferLog", "addDevice() device is NULL for " + prefix + "," + label);
        } else {
            JSONObject deviceDetails = createDeviceObject(dev, prefix);
            // Only the first device for a label is kept; later calls with the same label are
            // ignored, even for a different device.
            if (this.jsonLog.isNull(label)) {
                addObjectToLog(label, deviceDetails);
            }
        }
    }

    public void addSourceCount(int categoryType, int numFiles) {
        // Unknown category types map to null and are dropped. For example, type 13 with 40 files
        // sets dataTransferDetails.srcPhotoCnt to 40.
        String category = categoryLabel(categoryType);
        if (category != null) {
            addValueToSection("dataTransferDetails", "src" + category, Integer.valueOf(numFiles));
        }
    }

    public void addDestCount(int categoryType, int numFiles) {
        // The same mapping with a dest prefix, so both sides of a category sit together, for
        // example srcMsgCnt and destMsgCnt.
        String category = categoryLabel(categoryType);
        if (category != null) {
            addValueToSection("dataTransferDetails", "dest" + category, Integer.valueOf(numFiles));
        }
    }

    public void addInstalledApp(int appId, String name, int capId) {
        try {
            JSONObject appObject = new JSONObject();
            appObject.put("id", appId);
            appObject.put("name", name);
            appObject.put("capId", capId);
            // optJSONArray returns null when the key is missing or holds something other than an
            // array, and a new array then replaces it. Entries are appended in call order, with no
            // check for duplicates.
            JSONArray appArray = this.jsonLog.optJSONArray("appsInstalled");
            if (appArray == null) {
                appArray = new JSONArray();
            }
            appArray.put(appObject);
            this.jsonLog.put("appsInstalled", appArray);
        } catch (JSONException je) {
            LOG.error("TransferLog", "addInstalledApp(); problem adding app \"" + appId + "\", \"" + name + "\": " + je.toString());
        }
    }

    public void addPreInstalledApp(int appId, String name, String packageName) {
        try {
            JSONObject appObject = new JSONObject();
            appObject.put("id", appId);
            appObject.put("name", name);
            appObject.put("package", packageName);
            // This follows the same append pattern as addInstalledApp, but each entry records the
            // package name instead of a cap id.
            JSONArray appArray = this.jsonLog.optJSONArray("preInstalledApps");
            if (appArray == null) {
                appArray = new JSONArray();
            }
            appArray.put(appObject);
            this.jsonLog.put("preInstalledApps", appArray);
        } catch (JSONException je) {
            LOG.error("TransferLog", "addInstalledApp(); problem adding preInstalled app \"" + appId + "\", \"" + packageName + "\": " + je.toString());
        }
    }

    public void addComment(String comment) {
        try {
            StringBuilder existingComment = new StringBuilder();
            // An earlier comment is kept and the new text is appended after a space; for example,
            // an existing retry plus timeout stores retry timeout.
            if (this.jsonLog.has("dataTransferDetails")) {
                JSONObject section = this.jsonLog.getJSONObject("dataTransferDetails");
                if (section.has("comment")) {
                    existingComment.append(section.getString("comment"));
                    existingComment.append(" ");
                    LOG.info("TransferLog", "addComment() existingComment=" + existingComment.toString());
                }
            }
            addValueToSection("dataTransferDetails", "comment", existingComment.append(comment).toString());
        } catch (JSONException je) {
            LOG.error("TransferLog", "addComment(); problem adding comment \"" + comment + "\": " + je.toString());
        }
    }

    @Override
    public String toString() {
        return this.jsonLog.toString();
    }

    private String categoryLabel(int contentClass) {
        String category;
        switch (contentClass) {
            // Only these content types have report keys. Each label is used with a src or dest
            // prefix inside dataTransferDetails.
            case 3:
                category = "ContactCnt";
                break;
            case 6:
                category = "CalCnt";
                break;
            case 8:
                category = "MsgCnt";
                break;
            case 9:
                category = "CallLogCnt";
                break;
            case 11:
                category = "AppListCnt";
                break;
            case 12:
                category = "MusicCnt";
                break;
            case 13:
                category = "PhotoCnt";
                break;
            case 14:
                category = "VideoCnt";
                break;
            default:
                category = null;
                break;
        }
        return category;
    }

    private void addStringToLog(String key, String value) {
        try {
            this.jsonLog.put(key, value);
        } catch (JSONException je) {
            LOG.error("TransferLog", "addToLog(); problem adding [" + key + "=" + value + "]: " + je.toString());
        }
    }

    private void addObjectToLog(String key, JSONObject object) {
        try {
            this.jsonLog.put(key, object);
        } catch (JSONException je) {
            LOG.error("TransferLog", "addToLog(); problem adding [" + key + "=" + object + "]: " + je.toString());
        }
    }

    private void addValueToSection(String section, String key, Object value) {
        JSONObject sectionObj = null;
        try {
            if (this.jsonLog.has(section)) {
                // An existing section value must be a JSON object. Any other type fails the cast,
                // which is not a JSONException and so is not caught here.
                sectionObj = (JSONObject) this.jsonLog.get(section);
            }
            if (sectionObj == null) {
                sectionObj = new JSONObject();
            }
            sectionObj.put(key, value);
            // Storing the section back is what creates it in the log the first time; for an
            // existing section it stores the same object again.
            this.jsonLog.put(section, sectionObj);
        } catch (JSONException je) {
            LOG.error("TransferLog", "addToLog(); problem adding to " + section + " [" + key + "=" + value + "]: " + je.toString());
        }
    }

    private boolean removeFromLog(String key) {
        Object removed = null;
        if (this.jsonLog.has(key)) {
            removed = this.jsonLog.remove(key);
        }
        // The result is true only when the key existed and remove returned its value.
        return removed != null;
    }

    private boolean removeFromSection(String section, String key) {
        Object removed = null;
        try {
            if (this.jsonLog.has(section)) {
                JSONObject sectionObj = (JSONObject) this.jsonLog.get(section);
                // A missing key inside a present section gives null from remove and so a false
                // result; a missing section is skipped entirely.
                removed = sectionObj.remove(key);
                this.jsonLog.put(section, sectionObj);
            }
        } catch (JSONException je) {
            LOG.error("TransferLog", "removeFromLog: problem removing from " + section + " [" + key + "]: " + je.toString());
        }
        return removed != null;
    }

    private JSONObject createDeviceObject(JioPeerDevice dev, String prefix) {
        JSONObject object = new JSONObject();
        try {
            String os = dev.getOs();
            object.put(prefix + "ModelName", dev.getDisplayName());
            object.put(prefix + "OS", os);
            object.put(prefix + "OSVersion", dev.getOsVersion());
            object.put(prefix + "IMEINo", dev.getImeiAt(0));
            // The extra fields are added only for the destination side running Android. The OS
            // test is a case-sensitive substring match, and the second IMEI is skipped when it is
            // empty or null. For example, the prefix src yields only srcModelName, srcOS,
            // srcOSVersion, srcIMEINo and srcDeviceBrand.
            if (prefix.equals("dest")) {
                if (os != null && os.contains("Android")) {
                    if (!TextUtils.isEmpty(dev.getImeiAt(1))) {
                        object.put(prefix + "IMEINo2", dev.getImeiAt(1));
                    }
                    object.put(prefix + "DeviceLifespan", dev.getCacheA());
                    object.put(prefix + "GoogleAdId", dev.getCacheB());
                    object.put(prefix + "MacId", dev.getCacheC());
                }
            }
            object.put(prefix + "DeviceBrand", dev.getManufacturer());
        } catch (JSONException e) {
            LOG.error("TransferLog", "createDeviceObject() " + e.toString());
        }
        return object;
    }

    public static String currentTimestamp() {
        // The zone is set on each call on the shared static formatter, so the output is always UTC
        // with the offset written as +0000.
        timestampFormat.setTimeZone(utcZone);
        return timestampFormat.format(new Date());
    }

    private String generateVId() {
        // The shared static version and seed are reset before each generation.
        // VIdGenerator.appendJsonField advances version once per field, so every id starts from
        // the same counter value.
        DeviceInfoEncoder.version = 7;
        DeviceInfoEncoder.seed = 42;
        return new VIdGenerator(this).generateEncodedInfo();
    }
}
