/*
 * Manages application packages for a device-to-device transfer, and also the partner app
 * catalogue. On the sending side, countItems scans installed non-system packages into
 * AppDescription records. startTransfer then sorts them, wraps each in a JioAppObject, hands it to
 * replicateObject and, in heavy mode, announces the queued files. On the receiving side,
 * startTransfer(JioTransferObject) records each incoming app in receivedApps and saves it to a
 * private JSON-lines file, and writeChunkToFile checks delivered files inside
 * BusHandler.transferDirectory. loadReceivedApps later reconciles that list with what is now
 * installed. Partner apps are fetched from a box or a server through NetworkManager callbacks,
 * kept in partnerApps under a lock on that map, saved to a second JSON-lines file and enriched
 * with offers.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.JsonFieldReader;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.network.AppsUrls;
import com.zenlerio.jio.jiocore.utils.network.NetworkManager;
import com.zenlerio.jio.jiocore.utils.network.NetworkRequest;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.DeviceInfoEncoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioAppManager extends MediaDataManager {

    static final transient Logger logger = Logger.getInstance();

    /**
     * Single chunk index returned by getChunkIndexes. 11 is also the data type code this manager
     * passes to every listener and superclass call, so the two values must stay in step.
     */
    private static final int[] typeCodes = new int[]{11};
    final transient NetworkManager networkManager = NetworkManager.getInstance();
    /**
     * Encoded device identifier, built once in the constructor and sent as the X-VID header on
     * offer and offer-code requests.
     */
    String vid;
    /**
     * Packages offered for sending. countItems clears and refills it, or setAppDescriptions
     * replaces it wholesale, and startTransfer sorts it in place by package name.
     */
    ArrayList<AppDescription> appDescriptions = new ArrayList<AppDescription>();
    /**
     * Apps received from the other device, keyed by package name, so a repeated package replaces
     * the earlier entry. It is null until loadReceivedApps first runs, which the receive path
     * triggers lazily.
     */
    transient LinkedHashMap<String, JioAppObject> receivedApps;
    /**
     * Partner catalogue keyed by package name. Methods here lock on the map itself before reading
     * or changing it, and other code touching it should take the same lock.
     */
    transient LinkedHashMap<String, JioAppObject> partnerApps = new LinkedHashMap<String, JioAppObject>();
    /**
     * Sorted snapshot of receivedApps, taken at the end of loadReceivedApps. It is not refreshed
     * when receivedApps changes afterwards, so getTransferredApps reflects the last load.
     */
    transient ArrayList<JioAppObject> sortedTransferredApps;
    /**
     * Set to true whenever a catalogue or offer request is issued. refreshAppsFromBox and
     * refreshAppsFromServer refuse to start while it is true. The request callbacks receive this
     * manager, and within this class the flag is only ever set to true.
     */
    boolean loading;

    /**
     * Makes sure the shared transfer directory exists but only logs a warning when it cannot be
     * created or written, so construction never fails on storage. The vendor id is computed
     * afterwards, once per instance.
     */
    public JioAppManager() {
        if ((!BusHandler.transferDirectory.exists() && !BusHandler.transferDirectory.mkdirs()) || !BusHandler.transferDirectory.canWrite()) {
            logger.warn("JioAppManager", "no writable storage available @ " + BusHandler.transferDirectory.getAbsolutePath());
        }
        vid = generateVendorId();
    }

    @Override
    public void setAppDescriptions(ArrayList<AppDescription> appDescriptions) {
        // Replaces the list reference rather than copying it, so the caller's list is later sorted
        // by startTransfer and cleared by countItems.
        this.appDescriptions = appDescriptions;
    }

    @Override
    public ArrayList getAppList() {
        return appDescriptions;
    }

    /**
     * Sets the static version and seed on DeviceInfoEncoder before encoding. Because those fields
     * are static, the values stay in effect for any other user of that encoder afterwards.
     */
    private String generateVendorId() {
        DeviceInfoEncoder.version = 7;
        DeviceInfoEncoder.seed = 42;
        JsonFieldWriter fieldWriter = new JsonFieldWriter(this);
        return fieldWriter.generateEncodedInfo();
    }

    /**
     * Static, so the light or heavy choice is shared by every instance and lasts until the next
     * setLightTransfer call. Light mode only replicates app records, while heavy mode also
     * announces the package files.
     */
    static boolean lightTransfer = false;

    public void setLightTransfer(boolean light) {
        lightTransfer = light;
        logger.info("JioAppManager", "transferring as " + (lightTransfer ? "LIGHT" : "HEAVY"));
    }

    /**
     * Maps an app record to a file inside the transfer directory. An absolute path already under
     * the directory is used as is, any other path is taken as relative to the directory, and a
     * missing path falls back to the file name. Example: a path of ../../x.apk resolves outside,
     * so the result becomes x.apk directly in the directory.
     */
    public File resolveAppFile(JioAppObject obj) {
        // Recreated here because the directory may have been removed since construction; the
        // result of mkdirs is not checked.
        if (!BusHandler.transferDirectory.exists()) {
            BusHandler.transferDirectory.mkdirs();
        }

        String path = obj.getFilePath();
        File file;

        if (path != null) {
            // Only a text prefix test; the canonical check below is what confines the result,
            // including paths that start with the directory but contain .. segments.
            if (path.startsWith(BusHandler.transferDirectory.getAbsolutePath())) {
                file = new File(path);
            } else {
                file = new File(BusHandler.transferDirectory, path);
            }
        } else {
            file = new File(BusHandler.transferDirectory, obj.getFileName());
        }

        // Keeping only the last name segment puts a file whose canonical path escapes back into
        // the directory itself.
        if (!isInsideDownloadDir(file)) {
            file = new File(BusHandler.transferDirectory, file.getName());
        }

        return file;
    }

    /**
     * True when the canonical path equals the directory or lies beneath it. Canonical paths
     * resolve .. segments and symbolic links first. The separator is appended to the base, so
     * /a/dir2/f is not taken as a child of /a/dir. Any IOException while resolving counts as
     * outside.
     */
    private static boolean isInsideDownloadDir(File file) {
        try {
            String base = BusHandler.transferDirectory.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the file resolveAppFile picks, which has already passed the containment check. A
     * missing file is silently ignored.
     */
    public void clearAppDownload(JioAppObject obj) {
        File file = resolveAppFile(obj);
        if (file.exists()) {
            logger.info("JioAppManager", "clearAppDownload: " + file.getAbsolutePath() + " deleted? " + file.delete());
        }
    }

    /**
     * Returns a previously downloaded package only if its length equals the recorded file size,
     * else null. A stored path is tried as given first, then relative to the transfer directory.
     * With no path, only the file name inside the directory is tried. Example: a 10 MB record
     * whose file holds 4 MB counts as not downloaded. No containment check is applied to the
     * result here.
     */
    public File findExistingFile(JioAppObject obj) {
        String path = obj.getFilePath();
        File file;

        if (path != null) {
            file = new File(path);
            // The as-given path failed on existence or size, so the same path is tried once more
            // under the transfer directory.
            if (!file.exists() || file.length() != obj.getFileSize()) {
                //LETS check the other folder
                file = new File(BusHandler.transferDirectory, path);
                if (!file.exists() || file.length() != obj.getFileSize()) {
                    file = null;
                }
            }
        } else {
            file = new File(BusHandler.transferDirectory, obj.getFileName());

            if (!file.exists() || file.length() != obj.getFileSize()) {
                file = null;
            }
        }

        return file;
    }

    @Override
    public int[] getChunkIndexes() {
        return typeCodes;
    }

    /**
     * Data type code 11, matching typeCodes and every listener call in this class.
     */
    @Override
    public int getDataType() {
        return 11;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String getName2() {
        return "Applications";
    }

    /**
     * No scan completion listener is supplied for this data type.
     */
    @Override
    protected MediaScannerConnection.OnScanCompletedListener createScanCompletedListener(final JioTransferObject newArrived) {
        return null;
    }

    @Override
    public String getStatusString() {

        return super.getStatusSummary("Applications");
    }

    /**
     * Rebuilds appDescriptions from the installed packages and reports the item count and byte
     * total to the counter. The byte sum is kept in bytesProcessed, which this method resets
     * first. Example: two eligible apps of 5 MB and 3 MB report 2 items and 8 MB. If an exception
     * occurs, the partial totals reached so far are still reported.
     */
    @Override
    public void countItems(TransferProgressListener counter) {
        logger.debug("JioAppManager", "initItemCount: mInstalledApps=" + appDescriptions);
        Context context = JioSwitchApplication.getAppContext();
        try
        {
            bytesProcessed = 0;
            classItemsTotal = 0;
            // Cleared so that repeated counts do not duplicate entries.
            appDescriptions.clear();

            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            logger.info("JioAppManager", "initItemCount: mInstalledApps=" + appDescriptions);
            for (ApplicationInfo packageInfo : packages) {
                // FLAG_SYSTEM has the bit value 1, so the first test passes only for packages
                // without the system flag. This manager's own package is always excluded.
                if (((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM)) != 1
                        && ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 1
                        && !packageInfo.packageName.equals(context.getPackageName()))
                {

                    logger.debug("JioAppManager", "initItemCount: app name: " + packageInfo.name + ", package name: " + packageInfo.packageName);
                    File file = new File(packageInfo.sourceDir);
                    // A package whose APK is missing, unreadable or over the superclass size limit
                    // is left out of both the list and the totals.
                    if (file.exists() && file.canRead() && !exceedsFileSizeLimit(file.length()))
                    {
                        // Building the description also loads and Base64-encodes the icon through
                        // encodeIcon.
                        AppDescription appDescription = new AppDescription(this, pm, packageInfo);
                        appDescriptions.add(appDescription);
                        ++classItemsTotal;
                        bytesProcessed += file.length();
                    } else {
                        logger.warn("JioAppManager", "initItemCount: App has no accessible file, or it's too large - ignore it: " + packageInfo);
                    }
                }
            }
            counter.initItemCount(11, classItemsTotal, bytesProcessed);
        } catch (Exception e) {
            e.printStackTrace();
            counter.initItemCount(11, classItemsTotal, bytesProcessed);
        }
        logger.info("JioAppManager", "initItemCount done: mInstalledApps=" + appDescriptions);
    }

    @Override
    public void startTransfer() {
        long start = System.nanoTime();
        logger.debug("JioAppManager", "startTransfer: mInstalledApps=" + appDescriptions);
        // Sorts by package name through AppDescription.compareTo, so apps are replicated in a
        // stable order.
        Collections.sort(appDescriptions);
        logger.debug("JioAppManager", "startTransfer: mInstalledApps=" + appDescriptions);
        logger.debug("JioAppManager", "startTransfer: mFilesTransferred=" + filesTransferred);
        logger.debug("JioAppManager", "startTransfer: mFilesToTransfer=" + filesToTransfer);
        // 0 while running. The loop below stops if the value becomes 3, which it logs as a cancel,
        // and an exception in the outer block sets 4.
        transferStatus = 0;
        String osTag = "android";
        try {
            classItemsTotal = appDescriptions.size();
            logger.info("JioAppManager", "startTransfer: there are " + classItemsTotal + " class items, which we will transfer as " + (lightTransfer ? "LIGHT" : "HEAVY"));
            // Nothing is sent when the list is empty, but the finally block still reports
            // completion in light mode.
            if (classItemsTotal > 0) {
                // Heavy mode empties the announcement queue and shows an initial 0 of N progress
                // text before replicating.
                if (!lightTransfer) {
                    filesToTransfer.clear();
                    if (listener != null) {
                        listener.transferInfo(11, "REPLICATING 0/" + classItemsTotal);
                    }
                }

                for (AppDescription app : appDescriptions) {
                    if (transferStatus == 3) {
                        logger.info("JioAppManager", "startTransfer: cancel at 0");
                        break;

                    }
                    try {
                        String path = app.filePath;

                        // skip files which have already been transferred
                        if (filesTransferred.contains(path))
                        {
                            logger.info("JioAppManager", "startTransfer: " + path + " has been transferred already");
                            continue;
                        }

                        File file = new File(path);
                        // Checked again because a package may have been uninstalled or moved
                        // between counting and sending.
                        if (!file.exists() || !file.canRead())
                        {
                            logger.info("JioAppManager", "startTransfer: will NOT announce file at " + file.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
                            continue;
                        }

                        long filesize = file.length();

                        // The size limit is rechecked against the current length for the same
                        // reason.
                        if (exceedsFileSizeLimit(filesize)) {
                            logger.info("JioAppManager", "startTransfer: will NOT announce file at " + file.getAbsolutePath() + ", size:" + filesize);
                            continue;
                        }

                        // These keys are what the JioAppObject constructor is given, so they must
                        // match the names that class reads. majorVersion carries the target SDK,
                        // and appFileSize carries the length measured just above.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("media.filepath", path);
                        jsonObject.put("appName", app.appName);
                        jsonObject.put("appPackage", app.packageName);
                        jsonObject.put("appOSName", osTag);
                        jsonObject.put("key.app.icon", app.icon);
                        jsonObject.put("appDescription", app.description);
                        jsonObject.put("key.app.installer", app.installer);
                        jsonObject.put("appFileSize", filesize);
                        jsonObject.put("majorVersion", app.targetSdk);
                        JioAppObject appObject = new JioAppObject(jsonObject);

                        replicateObject(appObject);
                        // In light mode each replicated record counts as transferred at once. In
                        // heavy mode nothing is counted here, and the progress text shows the
                        // queue size against the total.
                        if (lightTransfer)
                        {
                            itemsTransferred++;
                            if (listener != null) {
                                listener.transferClassItemProgress(11, itemsTransferred);
                            }
                        } else {
                            if (listener != null) {
                                listener.transferInfo(11, "REPLICATING " + filesToTransfer.size()
                                        + "/" + classItemsTotal);
                            }
                        }
                        logger.info("JioAppManager", "startTransfer: " + itemsTransferred + " apps replicated, there are now " + filesToTransfer.size() + " files to transfer");


                    } catch (Exception e) {
                        // A failure on one app is only logged, and the loop continues with the
                        // next app.
                        logger.warn("JioAppManager", "problem transferring application: " + app);
                    }
                }
                logger.info("JioAppManager", "startTransfer: replication done, now transfer files? mTransferStatus=" + transferStatus);
                logger.debug("JioAppManager", "startTransfer: mFilesToTransfer=" + filesToTransfer);
                logger.debug("JioAppManager", "startTransfer: there are " + filesToTransfer.size() + " items");
                logger.debug("JioAppManager", "startTransfer: isTransferAsLight?" + lightTransfer);

                // Heavy mode announces the queued files only while the status is still 0, so a
                // cancelled run announces nothing. The queue is sorted first, and the announcement
                // message embeds the current time in milliseconds.
                if (!lightTransfer) {
                    logger.info("JioAppManager", "startTransfer: replication done, now transfer files? mTransferStatus=" + transferStatus);
                    if (transferStatus == 0) {
                        //Now we need to send files
                        Collections.sort(filesToTransfer);
                        logger.info("JioAppManager", "startTransfer: after sorting announceFiles " + filesToTransfer);
                        String message = "APP REPLICATION " + System.currentTimeMillis();
                        announceFiles3(message);
                    }
                    logger.info("JioAppManager", "startTransfer: announcement done. mDataManagerInterface=" + listener);
                }
            }
        } catch (Exception e) {
            logger.warn("JioAppManager", "startTransfer: problem replicating apps " + e.toString());
            transferStatus = 4;
        } finally {
            // Light mode has no later file phase, so completion is reported here even after an
            // exception, with status 4 in that case. The sent count is stored as a preference only
            // when it is nonzero. Heavy mode leaves completion to the file confirmation callbacks.
            if (lightTransfer) {
                listener.transferCompleteForDataClass(11, transferStatus);
                if (itemsTransferred > 0) {
                    JioSwitchApplication.setLongPreference("com.zenlerio.jio.jioswitch.local_apps_sent", itemsTransferred);
                }
            }
        }
        // Nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000,000 ns is
        // logged as 2500 mS.
        long time = System.nanoTime() - start;
        logger.info("JioAppManager", "startTransfer: DONE time taken: " + time / 1000000 + "mS, mTransferStatus is " + transferStatus);
    }

    /**
     * Received records are handled one at a time in startTransfer(JioTransferObject), so there is
     * no batch step here.
     */
    @Override
    public void processReceivedObjects() {
        //nothing to do
    }

    /**
     * Receiving side: stores one incoming app record. Synchronized, so concurrent arrivals cannot
     * interleave the load, insert and save steps. If the permission check fails, the record is
     * dropped with only a warning.
     */
    @Override
    public synchronized void startTransfer(final JioTransferObject transferObject) {
        if (!isPermissionGranted()) {
            logger.warn("JioAppManager", "Permission is required");
        } else {
            if (listener != null) {
                listener.transferInfo(11, "REPLICATING");
            }
            // The cast requires that only JioAppObject records reach this manager; any other type
            // throws ClassCastException.
            JioAppObject appObject = (JioAppObject) transferObject;
            logger.info("JioAppManager", "handleObjectReceived: " + appObject.getAppName() + ", " + appObject.getPackageName());
            logger.info("JioAppManager", "handleObjectReceived: filename: " + appObject.getFileName() + ", filepath: " + appObject.getFilePath() + ", size: " + appObject.getFileSize());
            logger.info("JioAppManager", "handleObjectReceived: there " + (receivedApps == null ? "-" : receivedApps.size()) + " received apps already");
            logger.debug("JioAppManager", "handleObjectReceived: " + (receivedApps == null ? "-" : receivedApps.keySet()));
            // Loads the stored list first, so the save below keeps apps received earlier instead
            // of overwriting the file with just this one.
            if (receivedApps == null) loadReceivedApps(null);
            // Keyed by package, so the same app arriving twice keeps only the latest record.
            receivedApps.put(appObject.getPackageName(), appObject);
            logger.info("JioAppManager", "handleObjectReceived: now there " + (receivedApps == null ? "-" : receivedApps.size()) + " received apps already");
            logger.debug("JioAppManager", "handleObjectReceived: " + (receivedApps == null ? "-" : receivedApps.keySet()));
            // Saved after each record, so the file stays current even if the transfer stops
            // partway.
            saveReceivedApps();
            logger.info("JioAppManager", "handleObjectReceived: done");
        }
    }

    @Override
    public void setTransferredBytes(long bytes) {
        // Forwards byte progress to the superclass under data type 11.
        super.handleFileProgress(11, bytes);
    }

    @Override
    public void onFileStarted(String filename, long fileSize) {
        logger.info("JioAppManager", "handleFileConfirmed:" + filename);
        // The superclass is told about the file first; the current itemsTransferred value is then
        // stored as the sent-apps preference.
        super.handleFileConfirmed2(11, filename, fileSize);
        logger.info("JioAppManager", "handleFileConfirmed:" + filename + " there are now " + itemsTransferred + " transferred apps");
        JioSwitchApplication.setLongPreference("com.zenlerio.jio.jioswitch.local_apps_sent", itemsTransferred);
    }

    @Override
    public void cancelTransfer() {
        logger.info("JioAppManager", "handleFilesCancelled()");
        // The cancel message embeds the current time in milliseconds, like the other replication
        // messages.
        super.handleFilesCancelled2(11,
                "APP REPLICATION " + System.currentTimeMillis());
    }

    @Override
    public void onTransferComplete() {
        logger.info("JioAppManager", "handleFilesConfirmed()");
        String message = "APP REPLICATION " + System.currentTimeMillis();
        super.handleFilesConfirmed2(11, message);
    }

    /**
     * Receiving-side check of a delivered package. Status 12 skips all checks and counting and
     * returns null. Otherwise the name is resolved inside the transfer directory, and a name that
     * escapes it is rejected with a null result. Every call with another status counts as
     * processed, and once the processed count reaches classItemsTotal the whole class is reported
     * complete. Example: with 3 expected files and one short file, the third call reports
     * completion with 2 transferred.
     */
    @Override
    public File writeChunkToFile(String file, byte[] chunkData, long declareSizeOfData, int transferStatusCode) {

        File targetFile = null;
        logger.debug("JioAppManager", "handleFileReceived(" + file + ") declared filesize=" + declareSizeOfData + ", status=" + transferStatusCode);

        if (transferStatusCode != 12) {
            targetFile = new File(BusHandler.transferDirectory, file);
            if (!isInsideDownloadDir(targetFile)) {
                logger.warn("JioAppManager", "app file name outside download folder: " + file);
                targetFile = null;
            } else if (targetFile.exists()) {
                logger.debug("JioAppManager", "handleFileReceived: downloaded " + targetFile.length() + " bytes to " + targetFile.getAbsolutePath());
                // Length equality is the only integrity test. A file of the wrong length is
                // neither confirmed nor deleted.
                if (targetFile.length() == declareSizeOfData) {
                    logger.debug("JioAppManager", "handleFileReceived: confirm download to mDataManagerInterface=" + listener);
                    itemsTransferred++;
                    if (listener != null) {
                        listener.transferClassItemProgress(11, itemsTransferred);
                        listener.transferCompleteForFile(11, declareSizeOfData);
                    }
                }
            } else {
                logger.warn("JioAppManager", "app file failed to transfer! check " + targetFile.getAbsolutePath());
            }

            itemsProcessed++;
            logger.debug("JioAppManager", "handleFileReceived: this file was #" + itemsTransferred + " of " + itemsProcessed + " processed out of " + classItemsTotal + " expected");
            // Uses equality, so calls made after the total has been reached do not report
            // completion again.
            if (itemsProcessed == classItemsTotal) {
                if (listener != null) {
                    logger.debug("JioAppManager", "handleFileReceived data class completed");
                    listener.transferInfo(11, null);
                    listener.transferCompleteForDataClass(11, transferStatus);
                }
            }
        }
        return targetFile;
    }

    public String selectAppSource(JioAppObject app) {
        String source = app.getFilePath();

        if (source == null) {
            String installer = app.getInstaller();
            if (installer == null) {
                source = app.getAppFile();

            } else {

                String pkg = app.getPackageName();
                if (pkg != null && pkg.length() > 0) {

                    if (installer.equals("com.android.vending")) {
                        source = String.format("market://details?id=%s", pkg);
                        // The whole link is lowercased, including the app name in the search form.
                        source = source.toLowerCase(Locale.US);
                    }
                } else {
                    source = String.format("market://search?q=%s&c=apps", app.getAppName());
                    source = source.toLowerCase(Locale.US);
                }

            }
        }
        logger.info("JioAppManager", "selected app source: " + source);
        return source;
    }

    /**
     * Writes receivedApps to the private file as one JSON object per line, skipping apps that are
     * already installed. With no received apps, the available-apps preference is removed but the
     * file is left as it is. The preference is set to the total count, installed apps included, so
     * it can exceed the number of lines written.
     */
    public void saveReceivedApps() {
        if (receivedApps == null || receivedApps.size() == 0) {
            logger.info("JioAppManager", "saveTransferredAppListToFile: there no received apps");
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_available");
        } else {
            BufferedWriter bw = null;
            FileOutputStream fos = null;
            FileWriter fwr = null;
            try {
                // MODE_PRIVATE truncates instead of appending, so each save rewrites the full
                // list.
                fos = JioSwitchApplication.getAppContext().openFileOutput("received_apps.json", Context.MODE_PRIVATE);
                fwr = new FileWriter(fos.getFD());
                bw = new BufferedWriter(fwr);

                logger.info("JioAppManager", "saveTransferredAppListToFile: there were " + receivedApps.size() + " apps transferred from old phone");
                for (JioAppObject app : receivedApps.values()) {
                    logger.info("JioAppManager", "saveTransferredAppListToFile: " + app.getAppName() + " was installed? " + app.isInstalled());
                    // only apps not installed yet are written
                    if (!app.isInstalled()) {
                        bw.write(app.toJsonString());
                        bw.newLine();
                    }
                }
                bw.flush();
                JioSwitchApplication.setLongPreference("com.zenlerio.jio.jioswitch.local_apps_available", receivedApps.size());

            } catch (IOException e) {
                logger.warn("JioAppManager", "saveTransferredAppListToFile: problem writing received apps to file: " + e.toString());
                e.printStackTrace();
            } catch (RuntimeException e) {
                // Runtime failures are only logged, the same as I/O failures, so neither reaches
                // the caller.
                logger.warn("JioAppManager", "saveTransferredAppListToFile: need permission? " + e.toString());
            } finally {
                // Closing the BufferedWriter also closes the FileWriter beneath it. The later
                // closes are repeats, and their exceptions are swallowed.
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }

                if (fwr != null) {
                    try {
                        fwr.close();
                    } catch (IOException e) {
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public ArrayList<JioAppObject> getTransferredApps() {
        // Returns the sorted snapshot from the last loadReceivedApps, or null when that snapshot
        // is missing or empty. This method never reads the file itself.
        logger.info("JioAppManager", "getTransferredAppList there are " + (receivedApps == null ? "no" : receivedApps.size()) + " mTransferredApps");
        if (sortedTransferredApps == null || sortedTransferredApps.isEmpty()) return null;
        logger.info("JioAppManager", "getTransferredAppList there are " + (sortedTransferredApps == null ? "no" : sortedTransferredApps.size()) + " mTransferredApps SORTED");
        return sortedTransferredApps;
    }

    /**
     * Reads the received-apps file, refreshes each record's state against the device and merges
     * usable records into receivedApps by package. Existing entries are kept, not cleared, and a
     * file entry for the same package replaces them. Afterwards it rebuilds the sorted snapshot
     * and tells the callback whether any apps are known. It then either rewrites the file, when a
     * still-pending app changed state, or removes the file and the preference, when no app is
     * pending.
     */
    public void loadReceivedApps(ResultCallback callback) {
        if (receivedApps == null) receivedApps = new LinkedHashMap<>();

        logger.warn("JioAppManager", "getTransferredAppListFromFile: there are " + (receivedApps == null ? "-" : receivedApps.size()) + " apps transferred");
        FileInputStream fis = null;
        FileReader frr = null;
        BufferedReader br = null;
        // Counts usable apps that are still not installed. Zero, including the case where the file
        // is missing, leads to deleting the file and the preference below.
        int saveStateOfTransferApp = 0;
        boolean stateChanged = false;
        try {
            fis = JioSwitchApplication.getAppContext().openFileInput("received_apps.json");

            frr = new FileReader(fis.getFD());
            br = new BufferedReader(frr);

            String line;
            // Each line is parsed on its own, so a malformed line is skipped without losing the
            // rest.
            while ((line = br.readLine()) != null)
                try {
                    JSONObject json = new JSONObject(line);
                    JioAppObject app = new JioAppObject(json);
                    if (app != null) {
                        logger.warn("JioAppManager", "getTransferredAppListFromFile: " + app.getPackageName() + " check current app state");
                        // Recomputes the state from the package manager and any downloaded file
                        // before the usable and installed checks read it.
                        app = updateToCurrentAppState(app);

                        if (app.isUsable()) {
                            receivedApps.put(app.getPackageName(), app);
                            if (app.isInstalled()) {
                                logger.warn("JioAppManager", "getTransferredAppListFromFile: app has been installed already");
                                File file = findExistingFile(app);
                                // Once an app is installed, its downloaded package is deleted.
                                // findExistingFile does not confine its result, so the containment
                                // check is applied here before deleting.
                                if (file != null && isInsideDownloadDir(file)) file.delete();
                            } else {
                                ++saveStateOfTransferApp;
                            }

                            // Any record whose state changed marks the list for rewriting.
                            if (app.isStateChanged()) stateChanged = true;
                        }
                    }
                } catch (JSONException e) {
                    logger.warn("JioAppManager", "getTransferredAppListFromFile: problem parsing apps from file: " + e.toString());
                    e.printStackTrace();
                }

        } catch (IOException e) {
            // A missing file arrives here as an IOException and leaves both counters at their
            // starting values.
            logger.warn("JioAppManager", "getTransferredAppListFromFile: problem reading received apps from file: " + e.toString());
            e.printStackTrace();
        } catch (RuntimeException e) {
            logger.warn("JioAppManager", "getTransferredAppListFromFile() need permission? " + e.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }

            if (frr != null) {
                try {
                    frr.close();
                } catch (IOException e) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        logger.info("JioAppManager", "getTransferredAppListFromFile: state changed save app list ?");
        // The snapshot is replaced only when the map is non-empty, so an empty map leaves the
        // previous snapshot in place.
        if (!receivedApps.isEmpty()) {
            Collection<JioAppObject> al = receivedApps.values();
            sortedTransferredApps = new ArrayList<>(al);
            logger.info("JioAppManager", "getTransferredAppListFromFile: SORT the apps");
            Collections.sort(sortedTransferredApps);
        }

        // The callback runs before the file is rewritten or deleted.
        if (callback != null) {
            callback.onResult(!receivedApps.isEmpty());
        }

        logger.info("JioAppManager", "getTransferredAppListFromFile: notInstalledCount=" + saveStateOfTransferApp + ", stateChanged? " + stateChanged);
        // A rewrite happens only when some app is pending and a state changed. With nothing
        // pending, the list counts as finished and its file and preference are removed.
        if (saveStateOfTransferApp > 0) {
            if (stateChanged) {
                logger.info("JioAppManager", "getTransferredAppListFromFile: stateChanged - save file");
                saveReceivedApps();
            }
        } else {
            logger.info("JioAppManager", "getTransferredAppListFromFile: all transferred apps installed");
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.local_apps_available");

            boolean deleted = JioSwitchApplication.getAppContext().deleteFile("received_apps.json");
            logger.warn("JioAppManager", "getTransferredAppListFromFile: file was deleted? " + deleted);
        }
        logger.warn("JioAppManager", "getTransferredAppListFromFile: DONE: there are " + (receivedApps == null ? "-" : receivedApps.size()) + " transferred apps");
    }

    /**
     * Saves the whole partner map as JSON lines under the map lock. An empty map deletes the file
     * instead, so loadPartnerApps later finds no apps.
     */
    public void savePartnerApps() {
        logger.info("JioAppManager", "savePartnerAppsListToFile: there are " + partnerApps.size() + " partner apps");

        if (isPartnerAppsEmpty()) {
            JioSwitchApplication.getAppContext().deleteFile("recommended_apps.json");
        } else {
            BufferedWriter bw = null;
            FileOutputStream fos = null;
            FileWriter fwr = null;
            try {
                fos = JioSwitchApplication.getAppContext().openFileOutput("recommended_apps.json", Context.MODE_PRIVATE);
                fwr = new FileWriter(fos.getFD());
                bw = new BufferedWriter(fwr);
                synchronized (partnerApps) {
                    for (Map.Entry<String, JioAppObject> entry : partnerApps.entrySet()) {
                        JioAppObject app = entry.getValue();
                        bw.write(app.toJsonString());
                        bw.newLine();
                    }
                }
                bw.flush();
            } catch (IOException e) {
                logger.warn("JioAppManager", "savePartnerAppsListToFile() problem writing apps to file: " + e.toString());
                e.printStackTrace();
            } catch (RuntimeException e) {
                logger.warn("JioAppManager", "savePartnerAppsListToFile: need permission? " + e.toString());
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }

                if (fwr != null) {
                    try {
                        fwr.close();
                    } catch (IOException e) {
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            logger.debug("JioAppManager", "crash savePartnerAppsListToFile DONE");
        }
    }

    /**
     * Derives a state number for a record from the device. If the package manager knows the
     * package, the result is 6, or stays 7 if it already was 7. Otherwise it starts from 0 if the
     * record says installed, else from its current value. A downloaded file of the right size then
     * gives 4. Failing that, a usable record becomes 1 when downloading or enabled, and 0 if not.
     * Example: state 3, not on the device, no file, usable, neither downloading nor enabled, ends
     * at 0.
     */
    private int computeAppState(JioAppObject newApp) {
        String appPkg = newApp.getPackageName();
        int appState = newApp.getState();
        logger.debug("JioAppManager", " Jira crash testAppState packageName=" + appPkg + ", existingAppState=" + appState);
        try {
            // Only the success or the NameNotFoundException of this lookup matters; the returned
            // info is ignored.
            JioSwitchApplication.getAppContext().getPackageManager().getApplicationInfo(appPkg, PackageManager.GET_META_DATA);
            appState = (appState == 7 ? 7 : 6);
        } catch (PackageManager.NameNotFoundException e) {
            appState = (newApp.isInstalled()) ? 0 : appState;
            if (findExistingFile(newApp) != null) {//already downloaded
                appState = 4;
            } else if (newApp.isUsable()) {
                appState = newApp.isDownloading() || newApp.isEnabled() ? 1 : 0;
            }
        }
        return appState;
    }

    /**
     * Asks the box for the minimal catalogue level. The box address comes from the application,
     * and the local device is described in the X-SNW-DEVICE header. The response goes to
     * AppsSummaryCallback through requestAppsList.
     */
    public void fetchPartnerApps(ResultCallback callback) {
        String boxPath = JioSwitchApplication.getBoxUrl();
        logger.debug("JioAppManager", "getFullPartnerAppsList boxPath: " + boxPath);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Connection", "close");
        headers.put("X-SNW-DEVICE", JioReplicationEngine.getLocalDevice().toHeaderString());

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("lvl", "min");

        requestAppsList(boxPath, headers, parameters, callback);
    }


    /**
     * Reloads the partner catalogue from its file and replaces whatever partnerApps held in
     * memory. It returns the apps sorted, with unusable apps removed unless includeAll is true.
     * Returns null when the file yields no apps. The file is read outside the lock, and only the
     * swap happens under it.
     */
    public ArrayList<JioAppObject> getFilteredPartnerApps(boolean includeAll) {
        logger.debug("JioAppManager", "getFilteredPartnerAppsList(" + includeAll + ")");
        long start = System.nanoTime();

        LinkedHashMap<String, JioAppObject> loaded = loadPartnerApps();
        synchronized (partnerApps) {
            partnerApps.clear();
            partnerApps.putAll(loaded);
        }
        ArrayList<JioAppObject> apps;

        if (isPartnerAppsEmpty()) {
            logger.debug("JioAppManager", "getFilteredPartnerAppsList THERE ARE NONE, took " + (System.nanoTime() - start) / 1000000 + "mS");
            apps = null;
        } else {
            logger.debug("JioAppManager", "getFilteredPartnerAppsList filter usable apps");
            apps = getPartnerAppList(includeAll);
            logger.debug("JioAppManager", "getFilteredPartnerAppsList sort apps");
            Collections.sort(apps);
            logger.debug("JioAppManager", "getFilteredPartnerAppsList DONE, took " + (System.nanoTime() - start) / 1000000 + "mS");
        }

        return apps;
    }

    /**
     * Reads the partner file into a new map without touching partnerApps. Each record's state is
     * recomputed against the device. Records in the category named below are excluded, ignoring
     * case. A missing file yields an empty map.
     */
    public LinkedHashMap<String, JioAppObject> loadPartnerApps() {
        logger.debug("JioAppManager", "getPartnerAppsListFromFile");
        long start = System.nanoTime();
        FileInputStream fis = null;
        FileReader frr = null;
        BufferedReader br = null;
        LinkedHashMap<String, JioAppObject> applications = new LinkedHashMap<>();
        // Presence is tested by searching the text form of the file list for the file name, so a
        // name that merely contains it also matches.
        int index = Arrays.deepToString(JioSwitchApplication.getAppContext().fileList()).indexOf("recommended_apps.json");
        logger.debug("JioAppManager", "getPartnerAppsListFromFile() found partner app list file? " + (index >= 0 ? "YES" : "NO"));
        if (index >= 0) {
            try {
                fis = JioSwitchApplication.getAppContext().openFileInput("recommended_apps.json");

                frr = new FileReader(fis.getFD());
                br = new BufferedReader(frr);

                String line;
                while ((line = br.readLine()) != null) {
                    try {
                        JSONObject json = new JSONObject(line);
                        JioAppObject app = new JioAppObject(json);
                        if (app != null) {
                            logger.warn("queued getPartnerAppsListFromFile", app.getAppName() + app.getState());
                            app = updateToCurrentAppState(app);
                            logger.warn("queued after getPartnerAppsListFromFile", app.getAppName() + app.getState());
                            if (!"System Apps".equalsIgnoreCase(app.getCategoryName())) {
                                applications.put(app.getPackageName(), app);
                            }
                        }
                    } catch (JSONException e) {
                        logger.warn("JioAppManager", "getPartnerAppsListFromFile() problem parsing apps from file: " + e.toString());
                    }
                }
            } catch (IOException e) {
                logger.warn("JioAppManager", "getPartnerAppsListFromFile() problem reading received apps from file: " + e.toString());
            } catch (RuntimeException e) {
                logger.warn("JioAppManager", "getPartnerAppsListFromFile() need permission? " + e.toString());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }

                if (frr != null) {
                    try {
                        frr.close();
                    } catch (IOException e) {
                    }
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }

            logger.debug("JioAppManager", "getPartnerAppsListFromFile() current list read, took: " + (System.nanoTime() - start) / 1000000 + "mS");
        }
        return applications;
    }

    /**
     * Requests the full catalogue level from the box. If a request is still marked loading,
     * nothing happens and the callback is not called. The lvl entry is added to the caller's own
     * map.
     */
    public void refreshAppsFromBox(HashMap<String, String> postData, ResultCallback callback) {
        if (loading) {
            logger.warn("JioAppManager", "refreshAppsFromBox something loading already - should wait?");
        } else {
            String path = JioSwitchApplication.getBoxUrl();
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            headers.put("Connection", "close");
            headers.put("X-SNW-DEVICE", JioReplicationEngine.getLocalDevice().toHeaderString());

            postData.put("lvl", "full");
            requestAppsFromBox(path, headers, postData, callback);
        }
    }

    /**
     * Posts the caller's parameters to the server's eligible-apps endpoint, with the same loading
     * guard as refreshAppsFromBox.
     */
    public void refreshAppsFromServer(HashMap<String, String> postData, ResultCallback callback) {
        if (loading) {
            logger.warn("JioAppManager", "refreshAppsFromServer something loading already - should wait?");
        } else {
            String path = String.format("%s/snw/mob/eligibleapp", JioSwitchApplication.getServerUrl());
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            headers.put("Connection", "close");
            headers.put("Content-Type", "application/json");
            JioReplicationEngine.getLocalDevice();

            requestAppsFromServer(path, headers, postData, callback);
        }
    }

    /**
     * Builds the body {storeId, apps:[{appId, appPackage}]} from the partner apps and returns null
     * when there are none. The store id sent is the literal -1.
     */
    String getCurrentAppsJson() {
        JSONArray jsonArray = getCurrentApps();
        logger.info("JioAppManager", "current apps: " + jsonArray);
        if (jsonArray.length() == 0) return null;
        JSONObject jsonObject = new JSONObject();
        String storeId = "-1";
        logger.info("JioAppManager", "store id: " + storeId);
        jsonObject = JsonFieldReader.putValue(jsonObject, "storeId", storeId);
        jsonObject = JsonFieldReader.putValue(jsonObject, "apps", jsonArray);
        return jsonObject.toString();
    }

    /**
     * Store id saved by parseStoreId, or -1 when none has been saved.
     */
    private String getStoreId() {
        return JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", "-1");
    }

    /**
     * getPartnerAppList(true) includes every partner app regardless of its state, so nothing is
     * filtered by download status here.
     */
    private JSONArray getCurrentApps() {
        JSONArray jsonArray = new JSONArray();
        logger.debug("JioAppManager", "getCurrentApps - which apps are at least downloaded");
        ArrayList<JioAppObject> apps = getPartnerAppList(true);
        if (apps != null) {
            for (JioAppObject app : apps) {
                JSONObject appObject = new JSONObject();
                appObject = JsonFieldReader.putValue(appObject, "appId", app.getAppIdRaw());
                appObject = JsonFieldReader.putValue(appObject, "appPackage", app.getPackageName());
                jsonArray.put(appObject);
            }
        }
        return jsonArray;
    }

    /**
     * Sets loading and then issues a GET for the catalogue with up to 3 retries on network type 2.
     * Both placeholders after the box url are filled with 1. The response goes to
     * AppsSummaryCallback, along with the box url and the caller's callback.
     */
    private void requestAppsList(String appsBoxUrl, HashMap<String, String> headers, HashMap<String, String> params, ResultCallback callback) {
        loading = true;

        String appsUrl = String.format(AppsUrls.APPS_URL_FORMAT, appsBoxUrl, "1", "1");

        NetworkRequest nr = new NetworkRequest(appsUrl, null, headers, "GET APPS LIST", new AppsSummaryCallback(this, appsBoxUrl, callback));
        nr.setMaxRetries(3);
        nr.setNetworkType(2);
        nr.setMethod("GET");
        nr.setParams(params);
        logger.info("JioAppManager", "getApps: " + nr.toString());
        networkManager.doGet(nr);

    }

    /**
     * Sets loading and POSTs the given params to the server url. No retry count or network type is
     * set here. AppsFromServerCallback receives the url and the callback.
     */
    private void requestAppsFromServer(String appsServerUrl, HashMap<String, String> header, HashMap<String, String> params, ResultCallback callback) {
        loading = true;

        String appsUrl = appsServerUrl;
        NetworkRequest nr = new NetworkRequest(appsUrl, null, header, "GET APPS LIST", new AppsFromServerCallback(this, appsUrl, callback));
        nr.setMethod("POST");
        nr.setParams(params);
        logger.info("JioAppManager", "getAppsFromServer: " + nr.toString());
        networkManager.doPost(nr);
    }

    /**
     * Like requestAppsList, but with no retry count and with AppsSyncCallback, which also receives
     * the headers.
     */
    private void requestAppsFromBox(String appsBoxUrl, HashMap<String, String> headers, HashMap<String, String> params, ResultCallback callback) {
        loading = true;

        String appsUrl = String.format(AppsUrls.APPS_URL_FORMAT, appsBoxUrl, "1", "1");
        logger.debug("JioAppManager", "getAppsFromServer appsBoxUrl: " + appsUrl);
        NetworkRequest nr = new NetworkRequest(appsUrl, null, headers, "GET APPS LIST", new AppsSyncCallback(this, appsBoxUrl, headers, callback));
        nr.setNetworkType(2);
        nr.setMethod("GET");
        nr.setParams(params);
        networkManager.doGet(nr);

    }

    /**
     * Stores the X-SNW-PID response header as the store id when it is present and non-empty;
     * otherwise the previous value is kept.
     */
    protected void parseStoreId(NetworkResponse result) {
        String storeId = result.getHeader("X-SNW-PID");
        logger.warn("JioAppManager", "parseForStoreId: storeId=" + storeId);
        if (storeId != null && storeId.length() > 0) {
            JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.store_id", storeId);
        }
    }

    /**
     * Fetches offers for the current partner apps from the box. With no partner apps it answers
     * false at once, without a request. The url names store 1 and appends buildIdsQuery; for
     * example, <box>/snw/stores/1/offers?ids=12,34.
     */
    void requestOffersFromBox(String offersBoxUrl, HashMap<String, String> headers, ResultCallback callback) {
        if (isPartnerAppsEmpty()) {
            callback.onResult(false);
        } else {
            loading = true;

            String offersUrl = String.format("%s/snw/stores/%s/offers%s", offersBoxUrl, "1", buildIdsQuery());
            logger.debug("JioAppManager", "getOffers offersUrl: " + offersUrl);
            NetworkRequest nr = new NetworkRequest(offersUrl, null, headers, "GET OFFERS LIST", new OffersFromBoxCallback(this, callback));
            nr.setNetworkType(2);
            logger.info("JioAppManager", "getOffersFromBox: " + nr.toString());
            networkManager.doGet(nr);
        }
    }

    /**
     * Posts the given body to the server offers endpoint, and a null body answers false at once.
     * The headers carry the device IMEIs, the second only when it is non-empty, and the vendor id.
     * In this class server requests use network type 1, while box requests use type 2.
     */
    void requestOffersFromServer(String postData, ResultCallback callback) {
        if (postData == null) {
            logger.warn("JioAppManager", "getOffersFromServer: requestBody is NULL");
            callback.onResult(false);
        } else {
            logger.warn("JioAppManager", "getOffersFromServer: requestBody=" + postData);
            loading = true;
            String offersServerUrl = String.format("%s/snw/mob/offers", JioSwitchApplication.getServerUrl());
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            headers.put("Connection", "close");
            JioPeerDevice localDevice = JioReplicationEngine.getLocalDevice();
            headers.put("X-IMEI", localDevice.getImeiAt(0));
            if (!TextUtils.isEmpty(localDevice.getImeiAt(1))) {
                headers.put("X-IMEI2", localDevice.getImeiAt(1));
            }
            headers.put("X-VID", vid);
            NetworkRequest nr = new NetworkRequest(offersServerUrl, null, headers, "GET OFFERS LIST", new OffersFromServerCallback(this, callback));
            nr.setNetworkType(1);
            nr.setMaxRetries(3);
            nr.setBody(postData);
            logger.debug("JioAppManager", "getOffersFromServer: " + nr.toString());
            networkManager.doPost(nr);
        }
    }

    /**
     * The flags are passed inverted, as "no internet" and "no box network", to
     * NetworkManager.interruptRequests.
     */
    public void handleNetworkUpdate(boolean networkEnabled, boolean hasInternet) {
        logger.debug("JioAppManager", "handleNetworkUpdate: onBoxNetwork?" + networkEnabled + ", onOpenNetwork?" + hasInternet);
        networkManager.interruptRequests(!hasInternet, !networkEnabled);
    }

    /**
     * Posts {appId, offerId} to the offer-code endpoint with device, store and vendor headers, and
     * OfferCallback is given both ids. Unlike the catalogue refreshes, it does not check loading
     * before sending.
     */
    public void requestOfferCode(int offerId, int appId, ResultCallback callback) {
        loading = true;
        String offerServerUrl = String.format("%s/snw/mob/offers/getoffercode", JioSwitchApplication.getServerUrl());
        logger.debug("JioAppManager", "getOfferFromServer offerUrl: " + offerServerUrl);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Connection", "close");
        JioPeerDevice localDevice = JioReplicationEngine.getLocalDevice();
        headers.put("X-IMEI", localDevice.getImeiAt(0));
        if (!TextUtils.isEmpty(localDevice.getImeiAt(1))) {
            headers.put("X-IMEI2", localDevice.getImeiAt(1));
        }
        headers.put("X-STOREID", getStoreId());
        headers.put("X-VID", vid);
        NetworkRequest nr = new NetworkRequest(offerServerUrl, null, headers, "GET OFFER CODE", new OfferCallback(this, callback, offerId, appId));
        nr.setMaxRetries(3);
        nr.setNetworkType(1);
        logger.info("JioAppManager", "getOfferFromServer: " + nr.toString());
        JSONObject object = new JSONObject();
        try {
            object.put("appId", appId);
            object.put("offerId", offerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nr.setBody(object.toString());
        nr.setMethod("POST");
        networkManager.doPost(nr);
    }

    /**
     * Adds or replaces a record by package name under the map lock.
     */
    public void putPartnerApp(JioAppObject app) {
        synchronized (partnerApps) {
            partnerApps.put(app.getPackageName(), app);
        }
    }

    boolean isPartnerAppsEmpty() {
        synchronized (partnerApps) {
            return partnerApps.isEmpty();
        }
    }

    void clearPartnerApps() {
        synchronized (partnerApps) {
            partnerApps.clear();
        }
    }

    /**
     * Builds ?ids= followed by comma-separated raw app ids. The prefix is 5 characters long, so a
     * comma is added before every id after the first. Ids 12 and 34 give ?ids=12,34, and no apps
     * give just ?ids=.
     */
    String buildIdsQuery() {
        StringBuilder sb = new StringBuilder("?ids=");
        synchronized (partnerApps) {
            for (JioAppObject app : partnerApps.values()) {
                if (sb.length() > 5) sb.append(',');
                sb.append(app.getAppIdRaw());
            }
        }
        return sb.toString();
    }

    /**
     * Returns a new list the caller may change freely. When all is false, unusable apps are
     * removed from the copy while the live values are iterated. This is allowed because only the
     * copy changes.
     */
    ArrayList<JioAppObject> getPartnerAppList(boolean all) {
        synchronized (partnerApps) {
            Collection<JioAppObject> apps = partnerApps.values();
            ArrayList<JioAppObject> aapInfos = new ArrayList<JioAppObject>(apps);
            if (!all) {
                for (JioAppObject appObject : apps) {
                    if (!appObject.isUsable()) {
                        aapInfos.remove(appObject);
                    }
                }
            }
            return aapInfos;
        }
    }

    /**
     * Sets the state in whichever of partnerApps and receivedApps hold the package. If both hold
     * it, the returned flag is the result for receivedApps.
     */
    public boolean updateAppState(String packageName, int newState) {
        //update the state of a known partner or received app
        boolean updated = false;
        synchronized (partnerApps) {
            if (partnerApps.containsKey(packageName)) {
                updated = updateAppStateIn(partnerApps, packageName, newState);
            }
        }

        if (receivedApps != null && receivedApps.containsKey(packageName)) {
            updated = updateAppStateIn(receivedApps, packageName, newState);
        }

        return updated;
    }

    /**
     * Sets the state and then reads the record back to confirm it. Returns false when the package
     * is absent or the state did not stick.
     */
    private boolean updateAppStateIn(LinkedHashMap<String, JioAppObject> applications, String packageName, int newState) {
        boolean updated = false;
        JioAppObject app = applications.get(packageName);
        if (app != null) {
            app.setState(newState);
            app = applications.get(packageName);
            if (app != null && app.getState() == newState) {
                updated = true;
            }
        }
        logger.info("JioAppManager", "updateAppState() app state updated to " + newState + " ? " + (updated ? "YES" : "NO"));

        return updated;
    }

    /**
     * Same confirm-by-reading-back approach as updateAppStateIn, but for the offline state and for
     * partner apps only, under the map lock.
     */
    public boolean updatePartnerAppState(String packageName, int newState) {
        boolean updated = false;
        synchronized (partnerApps) {
            if (partnerApps.containsKey(packageName)) {
                JioAppObject app = partnerApps.get(packageName);
                if (app != null) {
                    app.setOfflineState(newState);
                    app = partnerApps.get(packageName);
                    if (app != null && app.getOfflineState() == newState) {
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Recomputes the state through computeAppState and writes it onto the same object, which is
     * also returned.
     */
    JioAppObject updateToCurrentAppState(JioAppObject app) {
        logger.warn("queued before updateToCurrentAppState", app.getAppName() + app.getState());
        int state = computeAppState(app);
        logger.warn("queued updateToCurrentAppState", app.getAppName() + state);
        app.setState(state);
        app.setOfflineState(app.getOfflineState());
        return app;
    }

    /**
     * Carries state over to a freshly fetched partner record. If the package is already known, its
     * state, offer status and offline state are copied onto newApp. Otherwise the state is
     * computed from the device. newApp itself is not inserted into partnerApps here.
     */
    void restoreAppState(JioAppObject newApp) {

        synchronized (partnerApps) {
            logger.debug("JioAppManager", "getAppsFull: there are " + partnerApps.size() + " existing partner apps");
            String packageName = newApp.getPackageName();
            if (partnerApps.containsKey(packageName)) {
                // Removing the old entry means mergeExistingPartnerApps, when run afterwards, sees
                // only apps that were absent from the new batch.
                JioAppObject existingApp = partnerApps.remove(packageName);
                int existingState = existingApp.getState();
                int existingOffer = existingApp.getOfferStatus();
                int existingOfficialState = existingApp.getOfflineState();
                logger.warn("JioAppManager", "crash getAppsFull: SET STATE preserve state of " + packageName + " as " + existingState);
                newApp.setState(existingState);
                newApp.setOfferStatus(existingOffer);
                newApp.setOfflineState(existingOfficialState);
            } else {
                newApp = updateToCurrentAppState(newApp);

            }
        }
    }

    /**
     * Adds each previously known app that is installed to the given map, which changes the
     * caller's map. That map then becomes the new content of partnerApps. An installed old app
     * with the same key as a new one replaces the new one.
     */
    void mergeExistingPartnerApps(LinkedHashMap<String, JioAppObject> applications) {
        synchronized (partnerApps) {
            logger.debug("JioAppManager", "mergeExistingPartnerApps: there are " + partnerApps.size() + " existing partner apps which did not come from the box this time");
            for (String packageName : partnerApps.keySet()) {
                JioAppObject app = partnerApps.get(packageName);

                logger.debug("JioAppManager", "mergeExistingPartnerApps: " + packageName + ": installed? " + app.isInstalled());
                if (app.isInstalled()) {
                    //keep installed apps from the previous list
                    applications.put(packageName, app);
                }
            }

            partnerApps.clear();
            partnerApps.putAll(applications);
        }
    }

    /**
     * Gives each partner app the offer whose app id matches, or null. Apps without a match lose
     * any earlier offer, and a null map clears every offer. Putting an existing key back does not
     * change the structure of the LinkedHashMap, so iterating its values meanwhile does not throw.
     */
    void updatePartnerOffers(LinkedHashMap<Integer, JioOfferObject> newOffers) {

        synchronized (partnerApps) {
            for (JioAppObject app : partnerApps.values()) {
                int appId = app.getAppIdRaw();
                JioOfferObject newOffer = newOffers != null && newOffers.containsKey(appId) ? newOffers.get(appId) : null;
                logger.info("JioAppManager", "updatePartnerOffers: " + (newOffer == null ? "no" : "adding") + " offer " + (newOffer == null ? "for " : newOffer + " to ") + "[" + app.getAppId() + "] " + app.getPackageName());
                app.setOffer(newOffer);
                partnerApps.put(app.getPackageName(), app);
            }
        }
    }

    /**
     * Removes the offer from the first partner app that matches both ids, then stops.
     */
    void clearOfferForApp(int offerID, int appID) {
        synchronized (partnerApps) {
            for (Map.Entry<String, JioAppObject> entry : partnerApps.entrySet()) {

                JioAppObject appObject = entry.getValue();
                if (appObject.getAppIdRaw() == appID && appObject.getOffer().getOfferId() == offerID) {
                    appObject.setOffer(null);
                    partnerApps.put(entry.getKey(), appObject);
                    break;
                }
            }
        }

    }


    /**
     * Parses a category list shaped as [{category:{categoryId, categoryName, sortingSeq?},
     * applications:[...]}] into apps keyed by package. Each app gets its category fields copied in
     * before it is constructed. A malformed app or category is skipped. A malformed top level
     * gives an empty map, and null or empty input gives null.
     */
    LinkedHashMap<String, JioAppObject> parseCategories(String jsonData, String offerCheck) {

        LinkedHashMap<String, JioAppObject> apps = null;

        if (jsonData != null && jsonData.length() != 0) {

            apps = new LinkedHashMap<String, JioAppObject>(50);

            try {
                JSONArray categoryList = new JSONArray(jsonData);
                int numCategories = categoryList.length();


                for (int i = 0; i < numCategories; ++i) {
                    try {
                        JSONObject categoryWrapper = categoryList.getJSONObject(i);
                        JSONObject category = categoryWrapper.getJSONObject("category");
                        JSONArray appList = categoryWrapper.getJSONArray("applications");
                        int numApps = appList.length();
                        for (int j = 0; j < numApps; ++j) {
                            try {
                                JSONObject app = appList.getJSONObject(j);
                                app.put("categoryId", category.getInt("categoryId"));
                                app.put("categoryName", category.getString("categoryName"));
                                if (category.has("sortingSeq")) {
                                    app.put("sortingSeq", category.getInt("sortingSeq"));
                                }
                                JioAppObject newApp = new JioAppObject(app);

                                JioAppObject selectedApp = newApp;
                                String key = newApp.getPackageName();
                                if (apps.containsKey(key)) {
                                    JioAppObject existingApp = apps.get(key);
                                    // When isNewerThan is false, including for equal versions, the
                                    // later record replaces the earlier one.
                                    if (existingApp.isNewerThan(newApp)) {
                                        //we have a better version of this app already - keep it
                                        selectedApp = existingApp;
                                    }
                                }
                                apps.put(selectedApp.getPackageName(), selectedApp);

                                logger.debug("JioAppManager", "retrieveIconForApps" + offerCheck);
                                // Starts an icon download for the kept record if it still has no
                                // icon.
                                retrieveIcon(selectedApp, offerCheck);


                            } catch (JSONException e) {
                                logger.debug("JioAppManager", "problem reading app from JSON: " + e.toString());
                            }
                        }
                    } catch (JSONException e) {
                        logger.info("JioAppManager", "problem reading category from JSON: " + e.toString());
                    }
                }
            } catch (JSONException e) {
                logger.info("JioAppManager", "problem reading categeory list from JSON: " + e.toString());
            }
        }
        return apps;
    }

    /**
     * Parses an offer array into a map keyed by app id, so a later offer for the same app replaces
     * an earlier one. Bad entries are skipped, a bad array gives an empty map, and null or empty
     * input gives null.
     */
    LinkedHashMap<Integer, JioOfferObject> parseOffers(String jsonData) {

        LinkedHashMap<Integer, JioOfferObject> offers = null;

        if (jsonData != null && jsonData.length() != 0) {

            offers = new LinkedHashMap<Integer, JioOfferObject>(50);

            try {
                JSONArray jsonObject = new JSONArray(jsonData);
                int len = jsonObject.length();

                for (int i = 0; i < len; i++) {
                    try {
                        JSONObject offerJSON = jsonObject.getJSONObject(i);
                        JioOfferObject offerObject = new JioOfferObject(offerJSON);

                        logger.info("JioAppManager", "JioOfferObject: " + offerObject.toString());
                        offers.put(offerObject.getAppId(), offerObject);
                    } catch (JSONException e) {
                        logger.debug("JioAppManager", "problem reading offer from JSON: " + e.toString());
                    }
                }

            } catch (JSONException e) {
                logger.warn("JioAppManager", "cannot parse offers: " + e.toString());
            }
        }
        return offers;
    }

    /**
     * Parses one offer object. Returns null for empty input or bad JSON.
     */
    JioOfferObject parseOffer(String jsonData) {

        JioOfferObject offerObject = null;

        if (jsonData != null && jsonData.length() != 0) {
            try {
                JSONObject offerJSON = new JSONObject(jsonData);
                offerObject = new JioOfferObject(offerJSON);
                logger.info("JioAppManager", "parseOfferObjectFromJSON: offer:" + offerObject.toString());
            } catch (JSONException e) {
                logger.warn("JioAppManager", "parseOfferObjectFromJSON problem: " + e.toString());
            }
        }
        return offerObject;
    }

    /**
     * When the record lacks an icon and has a logo url, starts a new thread per app running
     * IconRetriever. There is no limit on how many of these run at once.
     */
    void retrieveIcon(JioAppObject app, String offerCheck) {

        Bitmap icon = app.getIcon();
        logger.debug("JioAppManager", "retrieveIconForApps icon " + icon);
        if (icon == null) {
            String imagePath = app.getLogoUrl();
            logger.debug("JioAppManager", "retrieveIconForApps iconpath" + imagePath);

            if (imagePath != null) {
                Runnable run = new IconRetriever(this, offerCheck, imagePath, app);
                new Thread(run).start();
            }
        }
    }

    /**
     * Turns an icon into Base64 PNG text. The first encoding is at full size. While the text
     * exceeds 100000 characters, the original PNG is decoded again with a doubled sample size,
     * scaled to 144 pixels wide with the same aspect ratio, and re-encoded. Base64 uses 4
     * characters per 3 bytes, so the limit is about 75000 PNG bytes. Example: a 192x96 icon gives
     * a scale of 0.75 and a 144x72 target.
     */
    String encodeIcon(Drawable icon) {
        logger.debug("JioAppManager", "icon is " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight());

        final float BASE_WIDTH = 144.0f;
        float scaledW = BASE_WIDTH;
        float scaleFactor = BASE_WIDTH / icon.getIntrinsicWidth();
        float scaledH = icon.getIntrinsicHeight() * scaleFactor;

        // Adaptive icons (API 26+) are not BitmapDrawables, so they are drawn into a bitmap.
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            // Other drawables are rendered at their intrinsic size onto an ARGB_8888 bitmap.
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] imgBytes = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();

        String imgData = Base64.encodeToString(imgBytes, Base64.NO_WRAP);
        options.inSampleSize = 1;
        // downsample until the encoded icon is small enough
        while (imgData.length() > 100000) {
            options.inSampleSize *= 2;

            Bitmap tempBmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
            // The target size is fixed, so the sample size only changes how much source detail
            // remains before scaling.
            tempBmp = Bitmap.createScaledBitmap(tempBmp, (int) scaledW, (int) scaledH, true);

            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            tempBmp.compress(Bitmap.CompressFormat.PNG, 100, baos2);
            imgData = Base64.encodeToString(baos2.toByteArray(), Base64.NO_WRAP);
        }
        return imgData;
    }

    /**
     * Sendable description of one installed package, built in countItems and read in
     * startTransfer. Ordering uses the package name only. writeToParcel writes nothing.
     */
    public static class AppDescription implements Parcelable, Serializable, Comparable{

        String appName;
        String packageName;
        String filePath;
        CharSequence description;
        int targetSdk;
        String icon;
        String installer;
        /**
         * Back-reference used only to encode the icon in the constructor.
         */
        final JioAppManager manager;

        public String getAppName() {
            return appName;
        }
        public String getIcon() {
            return icon;
        }
        public String getFilePath() {
            return filePath;
        }

        /**
         * Loads the label, icon, installer, APK path, description and target SDK from the package
         * manager. The icon is encoded to Base64 text immediately.
         */
        public AppDescription(JioAppManager manager, PackageManager pm, ApplicationInfo packageInfo) {
            this.manager = manager;
            appName = packageInfo.loadLabel(pm).toString();
            packageName = packageInfo.packageName;
            icon = manager.encodeIcon(packageInfo.loadIcon(pm));
            installer = pm.getInstallerPackageName(packageInfo.packageName);
            filePath = packageInfo.sourceDir;
            description = packageInfo.loadDescription(pm);
            targetSdk = packageInfo.targetSdkVersion;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // The value printed under the label minSDK is targetSdk.
            return "[" + appName + "," + packageName + "," + filePath + ", minSDK:" + targetSdk + ", icon:" + (icon != null) + "]";
        }

        public int compareByPackage(AppDescription another) {
            return packageName.compareTo(another.packageName);
        }

        /**
         * Casts to AppDescription, so comparing with any other type throws ClassCastException.
         */
        @Override
        public int compareTo(Object another) {
            return  compareByPackage((AppDescription) another);
        }
    }
}
