/*
 * Runs as an Android service that owns up to two transports, an AllJoyn manager and a discovery
 * service, started from the bit flags of each start intent. Most outgoing calls go to the
 * discovery service when it reports connected devices, and otherwise to the AllJoyn manager if one
 * exists, so the hasConnectedDevices test picks the path. Incoming events arrive through the
 * public didReceive methods and are forwarded to the ReplicationControl delegate given to
 * setDelegate. Received JSON is first turned into typed transfer objects by its numeric data type.
 * cleanUp runs on unbind and on destroy and releases both transports and the delegate. A static
 * local device, shared by every instance, backs the static name and label helpers.
 */
package com.zenlerio.jio.jiocore;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zenlerio.jio.jiocore.alljoyn.AllJoynManager;
import com.zenlerio.jio.jiocore.discovery.JioDiscoveryService;
import com.zenlerio.jio.jiocore.objects.JioAccountObject;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.objects.JioAudioObject;
import com.zenlerio.jio.jiocore.objects.JioAudioPlaylistObject;
import com.zenlerio.jio.jiocore.objects.JioCalendarEventObject;
import com.zenlerio.jio.jiocore.objects.JioCalendarObject;
import com.zenlerio.jio.jiocore.objects.JioCallLogObject;
import com.zenlerio.jio.jiocore.objects.JioContactGroupObject;
import com.zenlerio.jio.jiocore.objects.JioContactObject;
import com.zenlerio.jio.jiocore.objects.JioContactRingtoneObject;
import com.zenlerio.jio.jiocore.objects.JioDocumentObject;
import com.zenlerio.jio.jiocore.objects.JioMessageObject;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioPhotoObject;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.objects.JioReminderObject;
import com.zenlerio.jio.jiocore.objects.JioSettingObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.objects.JioVideoObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioReplicationEngine extends Service {
    private static final Logger logger = Logger.getInstance();
    /**
     * Created once when the class loads, from the build's manufacturer and model plus a session
     * id. The label helpers replace its uuid when asked for a new name, and error code 100 sets
     * its advertised level to 0.
     */
    private static final JioPeerDevice localDevice = new JioPeerDevice(Build.MANUFACTURER, Build.MODEL, JioSwitchApplication.generateSessionId());

    /**
     * Receives every incoming event. It is null until setDelegate is called and is set back to
     * null by cleanUp; each forward checks for null, so events are dropped while it is unset.
     */
    private ReplicationControl delegate;

    private JioDiscoveryService discoveryService;
    private AllJoynManager allJoynManager;
    /**
     * True once cleanUp has released the transports; only a start intent that is not null sets it
     * back to false.
     */
    private boolean isCleaned;
    /**
     * Handed out by onBind to every client; it is constructed with this service.
     */
    private final IBinder binder = new EngineBinder(this);

    public JioReplicationEngine() {
        logger.debug("JioReplicationEngine", "JioReplicationEngine");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("JioReplicationEngine", "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("JioReplicationEngine", "onDestroy()");
        // cleanUp does nothing here if onUnbind already ran it and no start intent has arrived
        // since.
        cleanUp();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.warn("JioReplicationEngine", "onStartCommand: intent="+intent);
        // With a null intent no transport is started and isCleaned is left as it was, yet the
        // replication client below is still started.
        if (intent != null){
            isCleaned = false;
            // Bit mask read with isFlagSet: bit 1 starts AllJoyn and bit 2 starts discovery, so 3
            // starts both and the default 0 starts neither.
            int servicesToStart = intent.getIntExtra("SERVICES_TO_START", 0);
            // Both options default to true when the extra is missing.
            boolean startSecure = intent.getBooleanExtra("START_SECURE", true);
            boolean startWifiMonitor = intent.getBooleanExtra("START_WIFIMONITOR", true);
            logger.info("JioReplicationEngine", "onStartCommand: servicesToStart="+servicesToStart+", startSecure? "+
                    startSecure+", startWifiMonitor="+startWifiMonitor);
            if (isFlagSet(servicesToStart, 1)){
                startAllJoyn();
            }
            if (isFlagSet(servicesToStart, 2)){
                try {
                    startDiscoveryService(startSecure, startWifiMonitor);
                } catch (IOException e) {
                    // The failure is only logged; AllJoyn, if it was started above, keeps running
                    // and the method still returns normally.
                    logger.warn("JioReplicationEngine", "PROBLEM STARTING DISCOVERY SERVICE: "+e.toString());
                }
            }
        }
        //start the replication client
        JioReplicationClient.getInstance().start();
        logger.info("JioReplicationEngine", "onStartCommand: replication client started?");

        // Tells the system not to recreate the service after killing it unless a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    private boolean isFlagSet(int flags, int flagToCheck) {
        // Every bit of flagToCheck must be set. For example, flags 3 and check 2 give 3 & 2 = 2,
        // which is true; flags 1 and check 2 give 0, which is false.
        return (flags & flagToCheck) == flagToCheck;
    }

    private void startAllJoyn() {
        logger.debug("JioReplicationEngine", "startAllJoyn: EXISTING mAllJoynManager:"+allJoynManager);
        // A manager from an earlier start is disconnected and dropped first, so only the newest
        // one is held.
        if (allJoynManager != null){
            logger.warn("JioReplicationEngine", "startAllJoyn: SHOULD WE DISCONNECT THE EXIST ONE?");
            allJoynManager.disconnect();
            allJoynManager = null;
        }
        allJoynManager = new AllJoynManager(this);
        allJoynManager.startReplication();
        logger.debug("JioReplicationEngine", "startAllJoyn: STARTED mAllJoynManager:"+allJoynManager);

    }

    /**
     * An IOException from start reaches the caller, while a RuntimeException is printed and
     * swallowed. If start throws, discoveryService still holds the new instance; if the
     * constructor throws, it stays null.
     */
    private void startDiscoveryService(boolean startSecure, boolean startWifiMonitor) throws IOException {
        logger.debug("JioReplicationEngine", "startDiscoveryService("+startSecure+","+startWifiMonitor+")");
        logger.debug("JioReplicationEngine", "startDiscoveryService: EXISTING mDiscoveryService:"+discoveryService);
        // Same replacement rule as startAllJoyn: the old service is stopped before a new one is
        // made.
        if (discoveryService != null){
            logger.warn("JioReplicationEngine", "startDiscoveryService: SHOULD WE DISCONNECT THE EXIST ONE?");
            logger.warn("JioReplicationEngine", "startDiscoveryService: connectedDeviceCount="+discoveryService.getConnectedDeviceCount());
            discoveryService.stop();
            discoveryService = null;
        }
        logger.debug("JioReplicationEngine", "startDiscoveryService: START mDiscoveryService:"+discoveryService);
        try {
            discoveryService = new JioDiscoveryService(this);
            discoveryService.start(startSecure, startWifiMonitor);
            logger.debug("JioReplicationEngine", "startDiscoveryService: STARTED mDiscoveryService:"+discoveryService);
        } catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("JioReplicationEngine", "onBind()");
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("JioReplicationEngine", "onUnbind("+intent+") DISCOVERY");
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        cleanUp();
        return true;
    }
    /**
     * The guard lets cleanup run at most once per start, because onStartCommand resets isCleaned.
     * Managers started after that are released by the next cleanup.
     */
    private void cleanUp() {
        logger.warn("JioReplicationEngine", "cleanUp() mIsCleaned? "+isCleaned);
        logger.warn("JioReplicationEngine", "cleanUp() clean mAllJoynManager="+allJoynManager);
        logger.warn("JioReplicationEngine", "cleanUp() clean mDiscoveryService="+discoveryService);
        if (!isCleaned) {
            // With the delegate gone, later events are dropped until setDelegate is called again.
            this.delegate = null;
            if (this.allJoynManager != null) {
                this.allJoynManager.disconnect();
                this.allJoynManager = null;
            }
            if (this.discoveryService != null) {
                this.discoveryService.stop();
                this.discoveryService = null;
            }
            this.isCleaned = true;
            logger.warn("JioReplicationEngine", "cleanUp() cleaned mAllJoynManager="+allJoynManager);
            logger.warn("JioReplicationEngine", "cleanUp() cleaned mDiscoveryService="+discoveryService);
            logger.warn("JioReplicationEngine", "cleanUp() DONE");
        }
    }

    public void setDelegate(ReplicationControl delegate) {
        this.delegate = delegate;
    }

    /**
     * Discovery wins whenever it exists, even with no connected devices. The AllJoyn hosted groups
     * are used only when there is no discovery service, and null comes back when neither exists.
     */
    public ArrayList<JioPeerDevice> getConnectedDevices() {
        ArrayList<JioPeerDevice> connectedDevices = null;
        if (discoveryService != null){
            connectedDevices = discoveryService.getConnectedDevices();
        } else if (allJoynManager != null){
            connectedDevices = allJoynManager.hostedGroups();
        }

        return connectedDevices;
    }

    /**
     * Only transports that exist at call time get the listener, so a transport made by a later
     * start has none; a null listener is ignored.
     */
    public void addPeerDeviceListener(PeerDeviceListener listener) {
        if(listener != null) {
            if (discoveryService != null){
                discoveryService.setDeviceDiscoveryListener(listener);
            }
            if(allJoynManager != null) {
                allJoynManager.setDeviceDiscoveryListener(listener);
            }
        }
    }

    /**
     * Unlike adding, no null check is made here, so a null listener is passed to both transports.
     */
    public void removePeerDeviceListener(PeerDeviceListener listener) {
        if(discoveryService != null) {
            discoveryService.removeDeviceDiscoveryListener(listener);
        }
        if(allJoynManager != null) {
            allJoynManager.unsetDeviceDiscoveryListener(listener);
        }
    }

    /**
     * AllJoyn connections never count here; only a discovery service with at least one connected
     * device makes this true.
     */
    public boolean hasConnectedDevices() {
        int count = 0;
        if (discoveryService != null){
            count = discoveryService.getConnectedDeviceCount();
        }
        return (discoveryService != null && count > 0);
    }

    public boolean sendTransfer(JioTransferObject transferObject) {
        if (hasConnectedDevices()){
            return discoveryService.sendTransferObject(transferObject);
        }
        // When the test is false, AllJoyn is used if it exists.
        return allJoynManager != null && allJoynManager.pingTransferObject(transferObject);
    }

    public boolean sendJsonMessage(JSONObject jsonObject) {
        // Discovery only, with no AllJoyn fallback; false when no discovery service exists or its
        // send returns false.
        return discoveryService != null && discoveryService.sendObject(jsonObject);
    }

    public void createFileTransferManager() {
        // On the discovery path no file transfer manager is made, so one is created only on the
        // AllJoyn path.
        if (hasConnectedDevices()){
            logger.debug("JioReplicationEngine", "createFTM: using Discovery Service - DON'T CREATE FTM");
        }
        else if (allJoynManager != null) {
            allJoynManager.createFtm();
        }
    }

    public void sendFilePaths(ArrayList<String> deviceList) {
        if (hasConnectedDevices()){
            discoveryService.sendAnnounceFiles(deviceList);
        }
        else if (allJoynManager != null) {
            allJoynManager.announceFiles(deviceList);
        }
    }

    /**
     * Only AllJoyn is told; the discovery service is not involved.
     */
    public void updateFilePaths(ArrayList<String> deviceList) {
        if (allJoynManager != null){
            allJoynManager.stopAnnounceFiles(deviceList);
        }
    }

    /**
     * True whenever an AllJoyn manager exists, whatever hostSession does.
     */
    public boolean refreshAllJoyn() {
        boolean didRefresh = false;
        if (allJoynManager != null){
            allJoynManager.hostSession();
            didRefresh = true;
        }
        return didRefresh;
    }

    public void clearPendingTransfer(String notificationText) {
        if (hasConnectedDevices()){
            discoveryService.sendClassDefinitions();
        }
        else if (allJoynManager != null) {
            allJoynManager.sendClassDefinitions(notificationText);
        }
    }

    public JSONObject processJsonRequest(JSONObject dataObjects) {
        JioClassDefinitions defs = JioClassDefinitions.getInstance();
        // A true result tells the delegate that the class definitions arrived, when one is set.
        // The local definitions are returned either way.
        if (defs.loadRemoteDefinitions(dataObjects) && delegate != null){
            delegate.didReceiveExchangeClassDefinitions();
        }
        return defs.supportedLocalDefinitionsToJSONObject();
    }

    public boolean hasStorageFor(String sessionId, long objectCount) {
        // Always false, whatever the session and count.
        return false;
    }

    public void connectWithDevice(JioPeerDevice connectedDevice) {
        // A null device is logged and otherwise ignored.
        if (connectedDevice == null){
            logger.warn("JioReplicationEngine", "connectWithDevice ... CANNOT CONNECT WITH NULL PEER DEVICE");
        } else {
            logger.info("JioReplicationEngine", "connectWithDevice: sMyDevice="+localDevice);
            String groupName = connectedDevice.getGroupName();
            boolean receivedAllJoyn = connectedDevice.isAllJoynUsable();
            boolean hasAllJoyn = localDevice.isAllJoynUsable();
            logger.info("JioReplicationEngine", "connectWithDevice: groupName="+groupName+", supports allJoyn? "+receivedAllJoyn+", groupName="+groupName+
                    ", mAllJoynManager="+allJoynManager);
            // AllJoyn is used only when both sides support it and a manager exists. Discovery is
            // then stopped, but its reference is kept.
            if (receivedAllJoyn && hasAllJoyn && allJoynManager != null) {
                allJoynManager.joinGroup(groupName);
                // Discovery is stopped after the join is queued.
                stopDiscovery();
            } else if (discoveryService != null) {
                // Used when either side lacks AllJoyn or no AllJoyn manager exists; if there is no
                // discovery service either, nothing happens.
                discoveryService.connectAsync(groupName);
            }
        }
    }

    public String getAllJoynGroupName() {
        return allJoynManager == null ? null : allJoynManager.getGroupName();
    }

    public void prepareDeviceConnection (JioPeerDevice connectedDevice) {
        String groupName = null;
        // A null device leaves groupName null, and that null is passed to createGroup and
        // startAdvertising.
        if (connectedDevice != null) {
            groupName = connectedDevice.getGroupName();
        }
        if (allJoynManager != null) {
            // A group is created only when AllJoyn sees none available; advertising starts either
            // way.
            boolean weForm = allJoynManager.availableGroups().isEmpty();
            if (weForm) {
                allJoynManager.createGroup(groupName);
            }
            allJoynManager.startAdvertising(groupName);
        }
    }

    /**
     * The reference is kept, so hasConnectedDevices still asks the stopped service for its count,
     * and cleanUp later calls stop on it again.
     */
    private void stopDiscovery() {
        if (discoveryService != null){
            discoveryService.stop();
        }
    }

    /**
     * Same choice as the other senders: discovery when it has connected devices, else AllJoyn if
     * present, else the call does nothing.
     */
    public void setTransferState(int state) {
        if (hasConnectedDevices()){
            discoveryService.sendShowScreen(state);
        }
        else if(allJoynManager != null) {
            allJoynManager.sendCode(state);
        }
    }

    public void cancelDeviceTransfer(String deviceMac) {
        if (hasConnectedDevices()){
            discoveryService.sendTransferManifest(deviceMac);
        }
        else if(allJoynManager != null) {
            allJoynManager.sendTransferBegin(deviceMac);
        }
    }

    public void pauseTransfer() {
        if (hasConnectedDevices()){
            discoveryService.cancelFileTransfers();
        }
        else if(allJoynManager != null) {
            allJoynManager.cancelFileRequests();
        }
    }

    public void sendTransferCancel() {
        if (hasConnectedDevices()) {
            // The result is only logged; callers get no confirmation.
            boolean didConfirm = discoveryService.sendCancelTransfer();
            logger.warn("JioReplicationEngine", "sendTransferCancel: confirmed? "+ didConfirm);
        } 
        else if (allJoynManager != null) {
            allJoynManager.sendTransferCancel();
        }
    }

    public void sendTransferComplete() {
        logger.debug("JioReplicationEngine", "sendTransferComplete");
        if (hasConnectedDevices()){
           discoveryService.sendTransferComplete();
        }
        else if (allJoynManager != null){
            allJoynManager.sendTransferEnd();
        }
    }

    /**
     * Discovery's connected devices are appended to the list AllJoyn returns, or to a new empty
     * list; duplicates are not removed.
     */
    public ArrayList<JioPeerDevice> getPeerDevices() {
        ArrayList<JioPeerDevice> peerDevices;
        if(allJoynManager != null) {
            peerDevices = this.allJoynManager.getPeerDevices();
        } else {
            peerDevices = new ArrayList<>();
        }
        if(discoveryService != null) {
            peerDevices.addAll(discoveryService.getConnectedDevices());
        }
        return peerDevices;
    }

    /**
     * Same merge as getPeerDevices, using AllJoyn's available groups and discovery's advertised
     * devices.
     */
    public ArrayList<JioPeerDevice> getDiscoveredDevices() {
        ArrayList<JioPeerDevice> discoveredDevices;
        if(allJoynManager != null) {
            discoveredDevices = this.allJoynManager.availableGroups();
        } else {
            discoveredDevices = new ArrayList<>();
        }
        if(discoveryService != null) {
            discoveredDevices.addAll(discoveryService.getAdvertisedDevices());
        }

        return discoveredDevices;
    }

    public void restartDiscovery() {
        // Acts only when discovery has connected devices; there is no AllJoyn branch.
        if (hasConnectedDevices()){
            discoveryService.completePicturePairingFromDevice();
        }
    }

    public void startTransferToDevice(String deviceMac, int tcpPort) {
        if (hasConnectedDevices()){
            discoveryService.sendStartPicturePairing(deviceMac, tcpPort);
        }
        else if (allJoynManager != null){
            // Discovery is stopped only on this AllJoyn path, after the message is sent.
            allJoynManager.sendPictureMatchToDevice(deviceMac, tcpPort);
            stopDiscovery();
        }
    }

    public void completeConnectionToDevice(String deviceMac, int tcpPort) {
        logger.warn("JioReplicationEngine", "completeConnectionToDevice: " + deviceMac + "," + tcpPort);
        if (hasConnectedDevices()){
            discoveryService.sendCompletePicturePairing(deviceMac, tcpPort);
        }
        else if (allJoynManager != null){
            allJoynManager.completeConnectionToDevice(deviceMac, tcpPort);
            stopDiscovery();
        }
    }

    /**
     * Bad JSON or a missing data.type is printed and swallowed. Only type 101 becomes a progress
     * setup object, and it reaches the delegate only when one is set.
     */
    public void didReceivePrepareToReceive(String jSON) {
        try {
            JSONObject jsonObject = new JSONObject(jSON);
            int dataType = jsonObject.getInt("data.type");
            if (dataType == 101) {
                JioProgressSetupObject progressObject = new JioProgressSetupObject(jsonObject);
                if(delegate != null) {
                    delegate.didReceivePrepareToReceive(progressObject);
                }
            } else {
                logger.warn("JioReplicationEngine", "didReceivePrepareToReceive("+jSON+") unknown data type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void didReceiveShowScreen(int screenId) {
        if (delegate != null) {
            delegate.didReceiveShowScreen(screenId);
        }
    }

    /**
     * A missing data.type throws to the caller. When data.array is present, each of its elements
     * is handled under the outer type.
     */
    public void didReceiveData(JSONObject jsonObject) throws JSONException {
        int dataType = jsonObject.getInt("data.type");
        if (jsonObject.has("data.array")) {
            handleDataArray(dataType, jsonObject);
        } else {
            handleDataObject(dataType, jsonObject);
        }
    }

    private void handleDataArray(int dataType, JSONObject jsonObject)
            throws JSONException {
        // For example, a data.type of 3 with a data.array holding two objects builds two
        // JioContactObject values and calls the delegate twice.
        JSONArray dataArray = jsonObject.getJSONArray("data.array");
        int size = dataArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject dataObject = dataArray.getJSONObject(i);
            handleDataObject(dataType, dataObject);
        }
    }

    private void handleDataObject(int dataType, JSONObject jsonObject) {
        JioTransferObject transferObject = null;
        // A type not listed leaves transferObject null, and that null is still passed to the
        // delegate.
        switch (dataType) {
        case 1:
            transferObject = new JioAccountObject(jsonObject);
            break;
        case 11:
            transferObject = new JioAppObject(jsonObject);
            break;
        case 12:
            transferObject = new JioAudioObject(jsonObject);
            break;
        case 30:
            transferObject = new JioAudioPlaylistObject(jsonObject);
            break;
        case 20:
            transferObject = new JioCalendarObject(jsonObject);
            break;
        case 6:
            logger.warn("JioReplicationEngine", "handleData: DATATYPE_CALENDAR_EVENT");
            transferObject = new JioCalendarEventObject(jsonObject);
            break;
        case 9:
            transferObject = new JioCallLogObject(jsonObject);
            break;
        case 3:
            transferObject = new JioContactObject(jsonObject);
            break;
        case 2:
            transferObject = new JioContactGroupObject(jsonObject);
            break;
        case 4:
            transferObject = new JioContactRingtoneObject(jsonObject);
            break;
        case 7:
            transferObject = new JioDocumentObject(jsonObject);
            break;
        case 8:
            transferObject = new JioMessageObject(jsonObject);
            break;
        case 13:
            transferObject = new JioPhotoObject(jsonObject);
            break;
        case 5:
            transferObject = new JioReminderObject(jsonObject);
            break;
        case 10:
            transferObject = new JioSettingObject(jsonObject);
            break;
        case 14:
            transferObject = new JioVideoObject(jsonObject);
            break;
        }
        // Without a delegate the built object is discarded.
        if (delegate != null) {
            delegate.didReceiveObject(transferObject);
        }
    }

    public void didReceiveTransferError(int errorCode) {
        // Code 100 also marks the shared local device inactive. Every code, 100 included, is
        // still forwarded as a transfer error.
        if (errorCode == 100) {
            // this.localDevice reads the static field, so the change is seen by every instance and
            // by the static helpers.
            this.localDevice.setAdvertisedLevel(0);
        } 
        
        if (delegate != null) {
            delegate.handleTransferError(errorCode);
        }
    }

    public void didReceiveTransferCancel() {
        logger.info("JioReplicationEngine", "didReceiveTransferCancel: mDelegate="+delegate);
        if(delegate != null) {
            delegate.didReceiveTransferCancel();
        }
    }

    public void didReceiveTransferComplete() {
        logger.info("JioReplicationEngine", "didReceiveTransferComplete: mDelegate="+delegate);
        if(delegate != null) {
            delegate.didReceiveTransferComplete();
        }
    }

    public void didReceiveFileInfo(String fileName, long fileLength) {
        // The file name and length are forwarded as a confirmed file.
        if (delegate != null) {
            delegate.handleFileConfirmed(fileName, fileLength);
        }
    }

    public void didReceiveByteCount(long byteCount) {
        if (delegate != null) {
            delegate.setTransferredBytes(byteCount);
        }
    }

    public File createReceiveFile(String fileName, byte[] fileId, long fileSize, int transferStatus) {
        // Returns the delegate's file, or null when there is no delegate.
        if (delegate != null) {
            return delegate.handleFileReceived(fileName, fileId, fileSize, transferStatus);
        }
        return null;
    }

    public void didReceivePictureMatchingStart(String peerId) {
        if (delegate != null) {
            delegate.receivedPictureMatchingStart(peerId);
        }
    }
    
    public void didReceivePictureMatchingSelection(String peerId, int pictureIndex) {
        if (delegate != null) {
            delegate.receivedPictureMatchingSelection(peerId, pictureIndex);
        }
    }
    
    public void didReceiveConfirmedConnection(String peerId, int pictureIndex) {
        if (delegate != null) {
            delegate.receivedConfirmedConnection(peerId, pictureIndex);
        }
    }
    /**
     * These static helpers read the shared local device and need no running service.
     */
    public static JioPeerDevice getLocalDevice() {
        return localDevice;
    }
    public static String getLocalDeviceName() {
        return localDevice.getDisplayName();
    }
    public static String getLocalDeviceDisplayName() {
        return localDevice.getDescription(true);
    }
    public static String getLocalGroupName() {
        return localDevice.getGroupName();
    }
    public static String getSnwLabel(boolean createNewName) {
        // A new session id replaces the uuid, which then shows in every later label and in
        // getLocalDevice; the result is "SNW - " followed by the uuid.
        if (createNewName) {
            localDevice.setUuid(JioSwitchApplication.generateSessionId());
        }
        String label = String.format("SNW - %s", localDevice.getUuid());
        return label;
    }
    
    public static String getShareSnwLabel(boolean createNewName) {
        // Works like getSnwLabel but with the prefix SHARESNW; both read and change the same uuid.
        if (createNewName) {
            localDevice.setUuid(JioSwitchApplication.generateSessionId());
        }
        String label = String.format("SHARESNW - %s", localDevice.getUuid());
        return label;
    }
}
