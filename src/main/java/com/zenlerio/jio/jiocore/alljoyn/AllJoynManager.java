/*
 * Connects the replication engine to an AllJoyn peer group manager through a BusHandler that runs
 * on its own HandlerThread. Outgoing requests (advertising, joining, announcing files, transfer
 * control, picture matching) become numbered messages queued to that handler. The one exception is
 * pingTransferObject, which calls the handler directly on the caller's thread. Incoming peer group
 * callbacks keep a shared list of peer devices and forward changes to an optional discovery
 * listener. Transfer events coming back from the bus are passed straight to the replication
 * engine. startReplication must run before any method that touches busHandler, because until then
 * the field is null and those calls throw NullPointerException.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.PeerDeviceListener;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AllJoynManager implements AllJoynCallback {
    private static final Logger logger = Logger.getInstance();
    /**
     * Discovered and joined peers, one entry per JioPeerDevice equality. Found and peer-added
     * callbacks replace an equal entry instead of appending a second one. getPeerDevices hands out
     * this same list.
     */
    private ArrayList<JioPeerDevice> peerDevices = new ArrayList<>();

    /**
     * Replaced on every startReplication. Every public method other than the engine delegates
     * reads it without a null check.
     */
    private BusHandler busHandler;
    private PeerDeviceListener deviceDiscoveryListener;

    private JioReplicationEngine replicationEngine;
    /**
     * Counts bus timeouts since the last successful synchronous ping. createErrorMessageCode
     * increments it, and both it and pingTransferObject reset it.
     */
    private int timeoutCount;

    public AllJoynManager(JioReplicationEngine engine) {
        logger.debug("JioAllJoynManager", "Replication JioAllJoynManager(" + engine + ")");
        this.replicationEngine = engine;
    }

    /**
     * Quitting the previous looper ends the old handler thread and discards its pending messages.
     * A second start therefore does not leave two handlers processing the same bus. Message 100 is
     * queued first, so it runs before any request queued later on the new handler.
     */
    public void startReplication() {
        logger.info("JioAllJoynManager", "Start Replication: this=" + this + ", EXISTING mBusHandler=" + this.busHandler);
        if (this.busHandler != null) {
            this.busHandler.getLooper().quit();
        }
        HandlerThread busThread = new HandlerThread("BusHandler");
        busThread.start();
        this.busHandler = new BusHandler(busThread.getLooper(), this);
        this.busHandler.sendEmptyMessage(100);
        logger.info("JioAllJoynManager", "Start Replication: this=" + this + ", NEW mBusHandler=" + this.busHandler);
    }

    /**
     * Only drops queued transfer cancel (141), transfer end (142) and disconnect (119) messages
     * from the current handler; it starts nothing new. Each hasMessages check before and after
     * removal exists only for logging. A message already being handled is not affected.
     */
    public void restartReplication() {
        logger.info("JioAllJoynManager", "Restart Replication: this=" + this + ", EXISTING mBusHandler=" + this.busHandler);
        boolean present = this.busHandler.hasMessages(141);
        logger.info("JioAllJoynManager", "Restart Replication: handler has messages for SEND_TRANSFER_CANCEL 141? " + present);
        this.busHandler.removeMessages(141);
        boolean gone = this.busHandler.hasMessages(141);
        logger.info("JioAllJoynManager", "Restart Replication: handler now has messages for SEND_TRANSFER_CANCEL 141? " + gone);
        present = this.busHandler.hasMessages(142);
        logger.info("JioAllJoynManager", "Restart Replication: handler has messages for SEND_TRANSFER_END 142? " + present);
        this.busHandler.removeMessages(142);
        gone = this.busHandler.hasMessages(142);
        logger.info("JioAllJoynManager", "Restart Replication: handler now has messages for SEND_TRANSFER_END 142? " + gone);
        present = this.busHandler.hasMessages(119);
        logger.info("JioAllJoynManager", "Restart Replication: handler has messages for DISCONNECT 119? " + present);
        this.busHandler.removeMessages(119);
        gone = this.busHandler.hasMessages(119);
        logger.info("JioAllJoynManager", "Restart Replication: handler now has messages for DISCONNECT 119? " + gone);
    }

    public ArrayList<JioPeerDevice> getPeerDevices() {
        logger.debug("JioAllJoynManager", "getPeerDevices: mPeerDevices=" + peerDevices);
        // Returns the live internal list, not a copy, so callers that modify it change what the
        // callbacks below see.
        return peerDevices;
    }

    /**
     * Replays the peers already in the list to the newly set listener, so a listener registered
     * after discovery still learns of them. Devices with no peer id that are not advertised are
     * not reported. A null listener simply clears the field.
     */
    public void setDeviceDiscoveryListener(PeerDeviceListener listener) {
        logger.debug("JioAllJoynManager", "setDeviceDiscoveryListener(" + listener + ") currently mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
        logger.debug("JioAllJoynManager", "setDeviceDiscoveryListener(" + listener + ") mPeerDevices=" + peerDevices);
        this.deviceDiscoveryListener = listener;
        if (this.deviceDiscoveryListener != null && !peerDevices.isEmpty()) {
            logger.debug("JioAllJoynManager", "setDeviceDiscoveryListener(" + listener + ") there are " + peerDevices.size() + " peers registered");
            for (JioPeerDevice pd : peerDevices) {
                String peerId = pd.getPeerId();
                if (peerId != null) {
                    logger.debug("JioAllJoynManager", "setDeviceDiscoveryListener(" + listener + ") deviceConnectionUpdate(" + pd + ")");
                    this.deviceDiscoveryListener.onPeerDeviceRemoved(pd);
                } else if (pd.isAdvertised()) {
                    logger.debug("JioAllJoynManager", "setDeviceDiscoveryListener(" + listener + ") devicePresenceUpdate(" + pd + ")");
                    this.deviceDiscoveryListener.onPeerDeviceAdded(pd);
                }
            }
        }
    }

    public void unsetDeviceDiscoveryListener(PeerDeviceListener listener) {
        logger.debug("JioAllJoynManager", "unsetDeviceDiscoveryListener(" + listener + ") DISCOVERY currently mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
        // Clears only when the same instance is passed. An unregister coming from a listener that
        // has since been replaced therefore leaves the newer one in place.
        if (this.deviceDiscoveryListener == listener) {
            this.deviceDiscoveryListener = null;
            logger.debug("JioAllJoynManager", "unsetDeviceDiscoveryListener(" + listener + ") DISCOVERY now mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
        }
    }

    public void createFtm() {
        logger.debug("JioAllJoynManager", "Replication createFTM");
        this.busHandler.sendEmptyMessage(101);
    }

    /**
     * The group is named after the engine's local group name. foundAdvertisedName compares against
     * the same value to ignore this device's own advertisement.
     */
    public void hostSession() {
        String localGroupName = JioReplicationEngine.getLocalGroupName();
        logger.debug("JioAllJoynManager", "hostSession: DISCOVERY my advertised group name will be " + localGroupName);
        createGroup(localGroupName);
    }

    public void cancelFileRequests() {
        logger.info("JioAllJoynManager", "cancelFileRequests mBusHandler:" + this.busHandler);
        this.busHandler.sendEmptyMessage(133);
    }

    public void disconnect() {
        logger.info("JioAllJoynManager", "disconnect: mBusHandler=" + this.busHandler);
        this.busHandler.sendEmptyMessage(119);
    }

    public void createGroup(String advertisedGroupName) {
        logger.debug("JioAllJoynManager", "createGroup(" + advertisedGroupName + ") DISCOVERY mBusHandler=" + this.busHandler);
        // The group name travels as the message's obj. The handler thread creates the group later,
        // so a false "queued" result only means the message could not be posted.
        Message msg = this.busHandler.obtainMessage(110, advertisedGroupName);
        boolean queued = this.busHandler.sendMessage(msg);
        logger.debug("JioAllJoynManager", "createGroup(" + advertisedGroupName + ") DISCOVERY queued? " + queued);
    }

    public void joinGroup(String advertisedName) {
        Message msg = this.busHandler.obtainMessage(112, advertisedName);
        boolean queued = this.busHandler.sendMessage(msg);
        logger.debug("JioAllJoynManager", "joinGroup(" + advertisedName + ") queued? " + queued);
    }

    /**
     * A null name falls back to the handler's active group name at the time of the call, not when
     * the message is processed. The same applies in stopAdvertising.
     */
    public void startAdvertising(String advertisedName) {
        String name;
        if (advertisedName == null) {
            name = this.busHandler.getActiveGroupName();
        } else {
            name = advertisedName;
        }
        Message msg = this.busHandler.obtainMessage(111, name);
        this.busHandler.sendMessage(msg);
    }

    public void stopAdvertising(String groupName) {
        if (groupName == null) {
            groupName = this.busHandler.getActiveGroupName();
        }
        Message msg = this.busHandler.obtainMessage(113, groupName);
        this.busHandler.sendMessage(msg);
    }

    /**
     * Runs sendTransferObject synchronously on the calling thread instead of queueing it. Any
     * exception is logged and reported as false. A successful send resets timeoutCount, so the
     * next bus timeout starts counting from zero.
     */
    public boolean pingTransferObject(JioTransferObject jtObject) {
        boolean success = false;
        try {
            success = this.busHandler.sendTransferObject(jtObject);
            if (success) {
                this.timeoutCount = 0;
            }
        } catch (Exception e) {
            logger.info("JioAllJoynManager", "problem pinging transferObject synchronously: " + jtObject + ": " + e.toString());
            e.printStackTrace();
        }
        return success;
    }

    /**
     * The caller's list object is carried in the message and read later on the handler thread, so
     * it should not be modified after this call. A null list throws here on size(), unlike
     * stopAnnounceFiles, which accepts null.
     */
    public void announceFiles(ArrayList<String> filePaths) {
        logger.debug("JioAllJoynManager", "announceFiles() there are " + filePaths.size() + " files being announced");
        Message msg = this.busHandler.obtainMessage(131, filePaths);
        this.busHandler.sendMessage(msg);
    }

    public void stopAnnounceFiles(ArrayList<String> filePaths) {
        logger.debug("JioAllJoynManager", "stopAnnounceFiles: mBusHandler=" + this.busHandler + this.busHandler);
        logger.debug("JioAllJoynManager", "stopAnnounceFiles: there are " + (filePaths == null ? "-" : Integer.valueOf(filePaths.size())) + " filepaths");
        Message msg = this.busHandler.obtainMessage(132, filePaths);
        boolean queued = this.busHandler.sendMessage(msg);
        logger.debug("JioAllJoynManager", "stopAnnounceFiles: message sent? " + queued);
    }

    public void sendPictureMatchToDevice(String peerId, int imageNumber) {
        logger.info("JioAllJoynManager", "sendPictureMatchToDevice to " + peerId + ", my group is " + JioReplicationEngine.getLocalGroupName() + ", selected image: " + imageNumber);
        // Bundle keys are read back by the handler for message 143. This message also carries the
        // local group name; completeConnectionToDevice (144) sends only the peer id and image
        // number.
        Bundle bundle = new Bundle();
        bundle.putString("peer.group.name", JioReplicationEngine.getLocalGroupName());
        bundle.putString("alljoyn.group.peer.id", peerId);
        bundle.putInt("picture.selected", imageNumber);
        Message msg = this.busHandler.obtainMessage(143);
        msg.setData(bundle);
        this.busHandler.sendMessage(msg);
    }

    public void completeConnectionToDevice(String deviceId, int selectedImageNumber) {
        logger.debug("JioAllJoynManager", "completeConnectionToDevice to " + deviceId + " in group " + this.busHandler.getActiveGroupName() + " DISCOVERY");
        Bundle bundle = new Bundle();
        bundle.putString("alljoyn.group.peer.id", deviceId);
        bundle.putInt("picture.selected", selectedImageNumber);
        Message msg = this.busHandler.obtainMessage(144);
        msg.setData(bundle);
        this.busHandler.sendMessage(msg);
    }

    public void sendCode(int code) {
        // The code is boxed into obj because Message.obj is an Object.
        Message msg = this.busHandler.obtainMessage(146, Integer.valueOf(code));
        this.busHandler.sendMessage(msg);
    }

    public void updateTransferProgress(String filePath, long fileSize) {
        this.replicationEngine.didReceiveFileInfo(filePath, fileSize);
    }

    public void reportBusError(String name) {
        // A name that maps to no known code is still forwarded, as error 0.
        int errorMessage = createErrorMessageCode(name);
        this.replicationEngine.didReceiveTransferError(errorMessage);
    }

    // Maps an AllJoyn error name to a transfer status code; 0 when the error is not recognised
    private int createErrorMessageCode(String name) {
        // The timeout counter is 0 on entry, or was reset by a successful ping, so after the
        // increment it is 1. The branch therefore returns 99 and resets the counter. For example,
        // "org.alljoyn.Bus.Timeout" gives 99.
        if (name.equals("org.alljoyn.Bus.Timeout")) {
            this.timeoutCount++;
            logger.info("JioAllJoynManager", "createErrorMessageCode: mTimeoutCounts=" + this.timeoutCount + " of " + 0);
            if (this.timeoutCount > 0) {
                this.timeoutCount = 0;
                return 99;
            }
        } else if (name.contains("Unknown bus name")) {
            return 98;
        } else {
            if (name.contains("Unable to connect to other device")) {
                return 100;
            }
        }
        return 0;
    }

    public void sendTransferBegin(String groupName) {
        logger.info("JioAllJoynManager", "sendTransferBegin: mBusHandler=" + this.busHandler);
        Message msg = this.busHandler.obtainMessage(140, groupName);
        this.busHandler.sendMessage(msg);
    }

    public void sendTransferCancel() {
        logger.info("JioAllJoynManager", "sendTransferCancel: mBusHandler=" + this.busHandler);
        this.busHandler.sendEmptyMessage(141);
    }

    public void sendTransferEnd() {
        this.busHandler.sendEmptyMessage(142);
    }

    /**
     * Asks the handler for the group names it currently sees and wraps each in a new device with
     * advertised level 1, matching how foundAdvertisedName builds entries. The result is a fresh
     * list and does not touch peerDevices.
     */
    public ArrayList<JioPeerDevice> availableGroups() {
        logger.debug("JioAllJoynManager", "availableGroups mBusHandler=" + this.busHandler);
        ArrayList<String> groupNames = this.busHandler.listAvailableGroups();
        ArrayList<JioPeerDevice> devices = new ArrayList<>(groupNames.size());
        logger.debug("JioAllJoynManager", "availableGroups: devices=" + devices);
        for (String name : groupNames) {
            JioPeerDevice device = new JioPeerDevice(name);
            device.setAdvertisedLevel(1);
            devices.add(device);
        }
        return devices;
    }

    /**
     * Unlike availableGroups, these devices keep the default advertised level. The counter i and
     * the getParticipants lookup for each group only feed the log line.
     */
    public ArrayList<JioPeerDevice> hostedGroups() {
        logger.debug("JioAllJoynManager", "hostedGroups: DISCOVERY mBusHandler=" + this.busHandler);
        ArrayList<String> groupNames = this.busHandler.listHostedGroups();
        ArrayList<JioPeerDevice> devices = new ArrayList<>(groupNames.size());
        int i = 1;
        for (String advertisedGroupName : groupNames) {
            logger.debug("JioAllJoynManager", "hostedGroups: DISCOVERY #" + i + " advertisedGroupName=" + advertisedGroupName + ", participants=" + getParticipants(advertisedGroupName));
            devices.add(new JioPeerDevice(advertisedGroupName));
            i++;
        }
        return devices;
    }

    public String getPeerId() {
        return this.busHandler.getPeerId();
    }

    public String getGroupName() {
        return this.busHandler.getActiveGroupName();
    }

    // Advertised group found
    @Override
    public void foundAdvertisedName(String groupName, short transport) {
        logger.info("JioAllJoynManager", "PGM FOUND ADVERTISED NAME: groupName=" + groupName + ", transport=" + transport + ", we are " + JioReplicationEngine.getLocalGroupName());
        // Skipping our own advertised name keeps this device out of its own peer list.
        if (groupName.equals(JioReplicationEngine.getLocalGroupName())) {
            logger.info("JioAllJoynManager", "PGM foundAdvertisedName(" + groupName + "," + transport + ") we have found ourselves - IGNORE");
        } else {
            JioPeerDevice peerDevice = new JioPeerDevice(groupName);
            peerDevice.setAdvertisedLevel(1);
            logger.debug("JioAllJoynManager", "PGM foundAdvertisedName(" + groupName + "," + transport + ") new peerDevice=" + peerDevice);
            // indexOf uses JioPeerDevice.equals, so rediscovering an equal device swaps in the
            // fresh object rather than adding a duplicate. In that case "added" reports whether
            // the replaced entry equals the new one, not whether the list grew.
            int indexOf = peerDevices.indexOf(peerDevice);
            boolean added;
            if (indexOf == -1) {
                added = peerDevices.add(peerDevice);
            } else {
                JioPeerDevice oldDevice = peerDevices.set(indexOf, peerDevice);
                logger.debug("JioAllJoynManager", "PGM foundAdvertisedName(" + groupName + "," + transport + ") old peerDevice=" + oldDevice);
                added = peerDevice.equals(oldDevice);
            }
            logger.debug("JioAllJoynManager", "PGM foundAdvertisedName(" + groupName + "," + transport + ") added to list? " + added);
            logger.debug("JioAllJoynManager", "PGM foundAdvertisedName(" + groupName + "," + transport + ") mPeerDevices=" + peerDevices);
            logger.debug("JioAllJoynManager", "PGM foundAdvertisedName(" + groupName + "," + transport + ") mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
            if (this.deviceDiscoveryListener != null) {
                this.deviceDiscoveryListener.onPeerDeviceAdded(peerDevice);
            }
        }
    }

    // Advertised group lost
    @Override
    public void lostAdvertisedName(String groupName, short transport) {
        logger.info("JioAllJoynManager", "PGM ADVERTISED NAME LOST: group name=" + groupName + ", transport=" + transport + ", mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
        // Removal works on equality with a newly built device, so it succeeds only if
        // JioPeerDevice.equals matches on the group name alone. remove deletes just the first
        // equal entry.
        JioPeerDevice peerDevice = new JioPeerDevice(groupName);
        logger.debug("JioAllJoynManager", "PGM lostAdvertisedName(" + groupName + "," + transport + ") peerDevice " + peerDevice);
        boolean removed = peerDevices.remove(peerDevice);
        logger.debug("JioAllJoynManager", "PGM lostAdvertisedName(" + groupName + "," + transport + ") removed from list? " + removed);
        logger.debug("JioAllJoynManager", "PGM lostAdvertisedName(" + groupName + "," + transport + ") mPeerDevices " + peerDevices);
        if (this.deviceDiscoveryListener != null) {
            this.deviceDiscoveryListener.onPeerDeviceAdded(peerDevice);
        }
    }

    @Override
    public void groupLost(String groupName) {
        logger.info("JioAllJoynManager", "PGM GROUP LOST group name: " + groupName + " mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
        // A null group name is ignored entirely: no list change and no listener call.
        if (groupName != null) {
            JioPeerDevice peerDevice = new JioPeerDevice(groupName);
            logger.debug("JioAllJoynManager", "PGM groupLost(" + groupName + ") peerDevice " + peerDevice);
            boolean removed = peerDevices.remove(peerDevice);
            logger.debug("JioAllJoynManager", "PGM groupLost(" + groupName + ") removed from list? " + removed);
            if (this.deviceDiscoveryListener != null) {
                this.deviceDiscoveryListener.onPeerDeviceRemoved(peerDevice);
            }
        }
    }

    @Override
    public void peerAdded(String peerName, String groupName, int numberOfPeers) {
        logger.info("JioAllJoynManager", "PGM PEER ADDED peer id:" + peerName + ", group name: " + groupName + ", number of peers: " + numberOfPeers + " RESUME TRANSFER? mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
        logger.debug("JioAllJoynManager", "PGM peerAdded: group participant ids " + this.busHandler.getParticipants(groupName));
        logger.debug("JioAllJoynManager", "PGM peerAdded: my peer id " + this.busHandler.getPeerId());
        logger.debug("JioAllJoynManager", "PGM peerAdded: GUID: " + this.busHandler.getLocalPeerName());
        logger.debug("JioAllJoynManager", "PGM peerAdded: available groups: " + this.busHandler.listAvailableGroups());
        logger.debug("JioAllJoynManager", "PGM peerAdded: hosted groups: " + this.busHandler.listHostedGroups());
        logger.debug("JioAllJoynManager", "PGM peerAdded: joined groups: " + this.busHandler.listJoinedGroups());
        // The entry records which peer joined, with advertised level 1. An equal existing entry,
        // such as the one from foundAdvertisedName, is overwritten so the list keeps a single
        // entry.
        JioPeerDevice pd = new JioPeerDevice(groupName);
        pd.setAdvertisedLevel(1);
        pd.setPeerId(peerName);
        logger.debug("JioAllJoynManager", "PGM peerAdded(" + groupName + ") new peerDevice=" + pd);
        boolean added;
        int indexOf = peerDevices.indexOf(pd);
        if (indexOf == -1) {
            added = peerDevices.add(pd);
        } else {
            JioPeerDevice oldDevice = peerDevices.set(indexOf, pd);
            logger.debug("JioAllJoynManager", "PGM peerAdded(" + groupName + ") old peerDevice=" + oldDevice);
            added = pd.equals(oldDevice);
        }
        logger.debug("JioAllJoynManager", "PGM peerAdded(" + groupName + ") added to list? " + added);
        logger.debug("JioAllJoynManager", "PGM peerAdded(" + groupName + ") mPeerDevices=" + peerDevices);
        if (this.deviceDiscoveryListener != null) {
            this.deviceDiscoveryListener.onPeerDeviceRemoved(pd);
        }
    }

    @Override
    public void peerRemoved(String peerName, String groupName, int numberOfPeers) {
        logger.info("JioAllJoynManager", "PGM PEER REMOVED peer id:" + peerName + ", group name: " + groupName + ", number of peers: " + numberOfPeers + " STOP TRANSFER mDeviceDiscoveryListener=" + this.deviceDiscoveryListener);
        logger.debug("JioAllJoynManager", "PGM peerRemoved: peerId=" + this.busHandler.getLocalPeerName());
        // Removes the entry for the group, matched only by a device built from the group name;
        // peerName is used only in logs. The listener is not notified here, unlike groupLost.
        JioPeerDevice peerDevice = new JioPeerDevice(groupName);
        logger.debug("JioAllJoynManager", "PGM peerRemoved(" + peerName + "," + groupName + ") peerDevice " + peerDevice);
        boolean removed = peerDevices.remove(peerDevice);
        logger.debug("JioAllJoynManager", "PGM peerRemoved(" + peerName + "," + groupName + ") removed from list? " + removed);
    }

    public ArrayList<String> getParticipants(String advertisedName) {
        return this.busHandler.getParticipants(advertisedName);
    }

    /**
     * A payload that is not valid JSON is logged and dropped without reaching the engine. An
     * exception from the engine while handling valid JSON is caught and logged, so it never
     * reaches the caller.
     */
    public void handlePingMessage(String pingStr) {
        JSONObject pingObject;
        try {
            pingObject = new JSONObject(pingStr);
        } catch (JSONException e) {
            logger.info("JioAllJoynManager", "didReceivePingMessage: PROBLEM " + e.getLocalizedMessage());
            return;
        }
        System.nanoTime();
        try {
            this.replicationEngine.didReceiveData(pingObject);
        } catch (JSONException e2) {
            logger.info("JioAllJoynManager", "didReceivePingMessage: PROBLEM " + e2.getLocalizedMessage());
            e2.printStackTrace();
        }
    }

    public void sendClassDefinitions(String deviceId) {
        logger.debug("JioAllJoynManager", "sendClassDefinitions(" + deviceId + ") mBusHandler=" + this.busHandler);
        // With no device id, the message goes out without a bundle. Whatever handles message 145
        // must then cope with a missing peer id.
        if (deviceId == null) {
            this.busHandler.sendEmptyMessage(145);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("alljoyn.group.peer.id", deviceId);
        Message msg = this.busHandler.obtainMessage(145);
        logger.debug("JioAllJoynManager", "sendClassDefinitions(" + deviceId + ") msg=" + msg);
        msg.setData(bundle);
        boolean queued = this.busHandler.sendMessage(msg);
        logger.debug("JioAllJoynManager", "sendClassDefinitions(" + deviceId + ") queued? " + queued);
    }

    /**
     * A null or unparseable payload still reaches the engine, as a null request. The reply is the
     * engine's JSON as a string, or null when the engine returns null. For example, json "{}"
     * yields the engine's answer for an empty object.
     */
    public String exchangeClassDefinitions(String json) {
        JSONObject remoteDefs = null;
        if (json != null) {
            try {
                remoteDefs = new JSONObject(json);
            } catch (JSONException e) {
                logger.info("JioAllJoynManager", "problem parsing remote definitions: " + e.toString());
            }
        }
        JSONObject localDefs = this.replicationEngine.processJsonRequest(remoteDefs);
        logger.debug("JioAllJoynManager", "didReceiveExchangeClassDefinitions: localDefs " + localDefs);
        String localDefinitionsString = null;
        if (localDefs != null) {
            localDefinitionsString = localDefs.toString();
        }
        return localDefinitionsString;
    }

    public void handleTransferState(int transferState) {
        this.replicationEngine.didReceiveShowScreen(transferState);
    }

    /**
     * The answer comes entirely from the engine's storage check for this transfer name and byte
     * count.
     */
    public boolean isTransferReady(String transferName, long requiredBufferSize) {
        return this.replicationEngine.hasStorageFor(transferName, requiredBufferSize);
    }

    public void prepareToReceive(String fileListStr) {
        logger.info("JioAllJoynManager", "didReceivePrepareToReceive: mReplicationEngine=" + this.replicationEngine);
        this.replicationEngine.didReceivePrepareToReceive(fileListStr);
    }

    public void onTransferCancel() {
        logger.info("JioAllJoynManager", "didReceiveTransferCancel: mReplicationEngine=" + this.replicationEngine);
        this.replicationEngine.didReceiveTransferCancel();
    }

    public void onTransferComplete() {
        logger.info("JioAllJoynManager", "didReceiveTransferComplete: mReplicationEngine=" + this.replicationEngine);
        this.replicationEngine.didReceiveTransferComplete();
    }

    /**
     * File creation and writing belong to the engine. This method only passes through the name,
     * the chunk bytes, the total length and the chunk's data length.
     */
    public File saveReceivedFile(String fileName, byte[] fileData, long length, int dataLength) {
        return this.replicationEngine.createReceiveFile(fileName, fileData, length, dataLength);
    }

    public void setBufferSize(long size) {
        this.replicationEngine.didReceiveByteCount(size);
    }

    /**
     * peerId only appears in the log; the engine receives just the file name.
     */
    public void startPictureMatchingSelection(String peerId, String fileName) {
        logger.info("JioAllJoynManager", "startPictureMatchingSelection(" + peerId + "," + fileName + ") mPeerDevices=" + peerDevices);
        this.replicationEngine.didReceivePictureMatchingStart(fileName);
    }

    /**
     * peerId is logged and dropped. The engine is told which sender chose which image.
     */
    public void sendPictureMatchingSelection(String peerId, String senderId, int selectedId) {
        logger.info("JioAllJoynManager", "sendPictureMatchingSelection(" + peerId + "," + senderId + "," + selectedId + ") mPeerDevices=" + peerDevices);
        this.replicationEngine.didReceivePictureMatchingSelection(senderId, selectedId);
    }

    public void onConfirmedConnection(String senderPeerId, int fileProgress) {
        logger.info("JioAllJoynManager", "didReceiveConfirmedConnection(" + senderPeerId + "," + fileProgress + ") DISCOVERY");
        this.replicationEngine.didReceiveConfirmedConnection(senderPeerId, fileProgress);
    }
}
