package com.zenlerio.jio.jiocore.discovery;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.PeerDeviceListener;
import com.zenlerio.jio.jiocore.PicturePair;
import com.zenlerio.jio.jiocore.message.ReceivedFile;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start() registers this object with its NIOChannelController as both the file-transfer listener
 * and the peer-connection listener. It also passes itself to the BroadcastServer, so callbacks
 * from both objects land on the public methods below, possibly on their threads.
 */
public class JioDiscoveryService implements TimeoutListener, PeerConnectionListener
{
	/**
	 * handleFileReceived clears this flag once a file has arrived; nothing in this class sets it
	 * to true.
	 */
	public boolean waitingForFile;
	static final Logger log = Logger.getInstance();
	/**
	 * Also serves as the Android Context that getContext returns, and receives every decoded
	 * request through its did... callbacks.
	 */
	private JioReplicationEngine replicationEngine;
	/**
	 * Local device description; setIpAddress and setPort update it, and buildDeviceInfo serializes
	 * it into the "fromDevice" block of outgoing calls.
	 */
	JioPeerDevice myDevice;
	/**
	 * Keyed by IP address. It holds peers reported by onDeviceDiscovered and peers sent a
	 * "connect" request; an entry is dropped when the same IP turns into a connected peer.
	 */
	private final Map<String, JioPeerDevice> advertisedDevices = new HashMap<>();
	/**
	 * Keyed by peer id, which this class derives from the device object's hash code when the peer
	 * has none. Entries are added on connect, start-pairing and complete-pairing messages and are
	 * never removed here.
	 */
	private final Map<String, JioPeerDevice> connectedDevices = new HashMap<>();
	/**
	 * Absolute paths this device has announced; file and file-part requests for any other path are
	 * refused. Entries are never removed in this class, and the set is synchronized because adds
	 * and lookups can come from different threads.
	 */
	private final Set<String> announcedFilePaths = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Thread running the current AnnounceFilesTask. cancelFileTransfers and handleFileReceived
	 * interrupt it, and each new announcement replaces the reference.
	 */
	transient Thread transferThread;
	BroadcastServer broadcastServer;
	NIOChannelController channelController;
	/**
	 * Port remembered when setPort runs before start(); start() uses it to open the channel
	 * controller. It stays 0 if start() comes first.
	 */
	private int availablePort;
	/**
	 * Peer that most outgoing calls and replies are addressed to. It is set when a start- or
	 * complete-pairing send succeeds and is cleared in onPeerDisconnected.
	 */
	JioPeerDevice connectedDevice;
	PeerDeviceListener discoveryListener;
	/**
	 * Guarded by this object's monitor. A synchronous sender sets it to true before sending; the
	 * matching reply handler or stop() clears it and calls notifyAll.
	 */
	private boolean waitForResponse;
	/**
	 * Set by cancelFileTransfers and never reset in this class. While it is true,
	 * onPeerDisconnected only clears connectedDevice and does not notify the listener.
	 */
	boolean stopping;

	/**
	 * Only stores references; the caller must still call start() and setPort before any message
	 * can be sent, because every send checks that channelController is non-null.
	 */
	public JioDiscoveryService(JioReplicationEngine replicationEngine) {
		log.warn("JioDiscoveryService", "JioDiscoveryService");
		this.replicationEngine = replicationEngine;
		this.myDevice = JioReplicationEngine.getLocalDevice();
	}

	/**
	 * Reads the broadcast server's list, not the advertisedDevices map, and returns a fresh empty
	 * list before start().
	 */
	public ArrayList<JioPeerDevice> getAdvertisedDevices() {
		return this.broadcastServer == null ? new ArrayList<>() : this.broadcastServer.listAvailableGroups();
	}

	/**
	 * Same pattern as getAdvertisedDevices, backed by the broadcast server's hosted groups rather
	 * than connectedDevices.
	 */
	public ArrayList<JioPeerDevice> getConnectedDevices() {
		return this.broadcastServer == null ? new ArrayList<>() : this.broadcastServer.listHostedGroups();
	}

	/**
	 * Each call starts a new unnamed thread running a JoinGroupTask, and concurrent calls are not
	 * merged.
	 */
	public void connectAsync(String trustedPeerId) {
		Runnable joinTask = new JoinGroupTask(this, trustedPeerId);
		new Thread(joinTask).start();
	}

	/**
	 * When addAllJoyn is true, the cipher manager's public key is handed to the broadcast server
	 * and the secure flag to the channel controller; otherwise the key stays null. Both listeners
	 * are registered before the controller is started, so it has them by the time it opens its
	 * port.
	 */
	public void start(boolean addAllJoyn, boolean forJio) {
		log.warn("JioDiscoveryService", "start: secure? " + addAllJoyn);
		log.info("JioDiscoveryService", "start: this device " + JioReplicationEngine.getLocalDevice());

		java.security.PublicKey publicKey = null;
		if(addAllJoyn) {
			publicKey = CipherManager.getInstance().getPublicKey();
		}
		this.broadcastServer = new BroadcastServer(this, this.replicationEngine, publicKey);
		this.broadcastServer.start(forJio);
		log.info("JioDiscoveryService", "start: mBroadcastServer ... " + this.broadcastServer);
		this.channelController = new NIOChannelController(this, addAllJoyn);
		this.channelController.setFileTransferListener(this);
		this.channelController.setPeerConnectionListener(this);
		log.info("JioDiscoveryService", "start: mMyDevice=" + this.myDevice);
		log.info("JioDiscoveryService", "start: mChannelController=" + this.channelController);
		log.info("JioDiscoveryService", "start: mAvailablePort=" + this.availablePort);
		// A positive value means setPort ran before start(). For example, setPort(9000) then
		// start() opens port 9000 here. If start() runs first, availablePort is still 0 and
		// setPort opens the port itself.
		if(this.availablePort > 0) {
			this.channelController.start(this.availablePort);
		}
	}

	/**
	 * Only changes the local device record; peers see the new address the next time
	 * buildDeviceInfo builds a "fromDevice" block.
	 */
	public void setIpAddress(String ipAddress) {
		log.debug("JioDiscoveryService", "setIpAddress: ipAddress=" + ipAddress);
		this.myDevice.setIpAddress(ipAddress);
	}

	/**
	 * Always records the port on myDevice. It starts the controller at once if start() has already
	 * created one, and otherwise defers the port to start().
	 */
	public void setPort(int port) {
		log.info("JioDiscoveryService", "setPort: mChannelController " + this.channelController + " on port " + port + " for " + this.myDevice);
		this.myDevice.setPort(port);
		if(this.channelController != null) {
			this.channelController.start(port);
		} else {
			this.availablePort = port;
		}
	}

	/**
	 * Clears waitForResponse and wakes every thread blocked in waitForConfirmation. A woken waiter
	 * sees the flag cleared and returns true. The heavier shutdown runs on a separate named
	 * thread, so this method returns without waiting for it.
	 */
	public void stop() {
		log.warn("JioDiscoveryService", "stop: mWaitForResponse=" + this.waitForResponse);
		synchronized(this) {
			if(this.waitForResponse) {
				this.waitForResponse = false;
			}

			this.notifyAll();
			// Done while holding the monitor, so stopping is already true and transferThread
			// already interrupted before any woken waiter can re-enter the monitor.
			this.cancelFileTransfers();
		}

		// StopDiscoveryTask receives this service and runs on its own thread; callers such as
		// didReceiveCancelTransfer on a message-handling path are therefore not blocked by
		// teardown.
		StopDiscoveryTask stopTask = new StopDiscoveryTask(this);
		Thread thread = new Thread(stopTask);
		thread.setName("STOPPING DISCOVERY");
		thread.start();
	}

	/**
	 * Sends a "heavyDataFileReceived" call holding the path and byte count to connectedDevice
	 * without waiting for a reply. The peer's didReceiveFileConfirmation reads these two keys back
	 * from argument 0 and passes them to its engine.
	 */
	public void sendFileConfirmation(String filename, long originalSize) {
		try {
			JSONObject mediaInfo = new JSONObject();
			mediaInfo.put("media.filepath", filename);
			mediaInfo.put("media.size", originalSize);
			JSONArray methodArguments = new JSONArray();
			JSONObject methodArgument = new JSONObject();
			methodArgument.put("methodArgumentType", "JSON_OBJECT");
			methodArgument.put("methodArgumentValue", mediaInfo);
			methodArguments.put(methodArgument);
			JSONObject methodCall = new JSONObject();
			methodCall.put("methodName", "heavyDataFileReceived");
			methodCall.put("methodArguments", methodArguments);
			if (this.channelController != null) {
				log.debug("JioDiscoveryService", "sendFileConfirmation: filepath=" + filename + ", filesize=" + originalSize);
				this.channelController.sendJson(this.connectedDevice, methodCall.toString());
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendFileConfirmation: problem sending data .. " + e.toString());
		}

	}

	/**
	 * stopping stays true for the rest of this object's life. The interrupt is skipped when no
	 * announcement thread was ever started.
	 */
	public void cancelFileTransfers() {
		log.warn("JioDiscoveryService", "cancelFileTransfers: " + this.stopping + ", mTransferThread=" + this.transferThread);
		this.stopping = true;
		if (this.transferThread != null) {
			this.transferThread.interrupt();
		}
	}

	/**
	 * Asks the peer to cancel and blocks for up to 5000 ms for its reply. Returns true when the
	 * reply clears waitForResponse in time, false on timeout, and false without sending when there
	 * is no channel controller.
	 */
	public boolean sendCancelTransfer() {
		boolean result = false;
		log.warn("JioDiscoveryService", "sendCancelTransfer");

		try {
			JSONObject methodCall = new JSONObject();
			JSONArray methodArguments = new JSONArray();
			methodCall.put("methodName", "cancelTransfer");
			methodCall.put("methodArguments", methodArguments);
			if (this.channelController != null) {
				long sTime = System.currentTimeMillis();
				log.debug("JioDiscoveryService", "sendCancelTransfer:@" + sTime);
				// The flag is raised before sending so that a reply arriving before
				// waitForConfirmation runs still counts: it clears the flag, and
				// waitForConfirmation then returns true without waiting.
				synchronized (this) { this.waitForResponse = true; }
				this.channelController.sendJson(this.connectedDevice, methodCall.toString());
				// A constant kept only for the log line below.
				boolean sentSynchronously = true;
				result = this.waitForConfirmation(sTime);
				log.debug("JioDiscoveryService", "sendCancelTransfer:@" + sTime + " synchronously? " + sentSynchronously + ", confirmed? " + result);
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendCancelTransfer() problem sending data: " + e.toString());
		}

		return result;
	}

	/**
	 * Same synchronous pattern as sendCancelTransfer, with the screen id as one INTEGER argument.
	 * The confirmation result is only logged, so callers cannot tell whether the peer answered.
	 */
	public void sendShowScreen(int id) {
		log.info("JioDiscoveryService", "sendShowScreen(" + id + ")");

		try {
			JSONObject methodCall = new JSONObject();
			JSONArray methodArguments = new JSONArray();
			JSONObject methodArgument = new JSONObject();
			methodArgument.put("methodArgumentType", "INTEGER");
			methodArgument.put("methodArgumentValue", id);
			methodArguments.put(methodArgument);
			methodCall.put("methodName", "ShowScreen");
			methodCall.put("methodArguments", methodArguments);
			if (this.channelController != null) {
				long sTime = System.currentTimeMillis();
				log.debug("JioDiscoveryService", "sendShowScreen:@" + sTime + ", call to sendJSON");
				synchronized (this) { this.waitForResponse = true; }
				this.channelController.sendJson(this.connectedDevice, methodCall.toString());
				boolean sentSynchronously = true;
				boolean confirmed = this.waitForConfirmation(sTime);
				log.debug("JioDiscoveryService", "sendShowScreen:@" + sTime + " synchronously? " + sentSynchronously + ", confirmed? " + confirmed);
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendShowScreen() problem sending data: " + e.toString());
		}
	}

	/**
	 * Fire-and-forget: the peer answers with an "exchangeClassDefinitions" message carrying
	 * "methodReturn", which didReceiveExchangeClassDefinitions handles in its reply branch.
	 */
	public void sendClassDefinitions() {
		log.warn("JioDiscoveryService", "sendClassDefinitions");

		try {
			JSONObject methodCall = new JSONObject();
			JSONArray args = new JSONArray();
			JSONObject classDefinitions = JioClassDefinitions.getInstance().supportedLocalDefinitionsToJSONObject();
			JSONObject arg2 = new JSONObject();
			arg2.put("methodArgumentType", "STRING");
			arg2.put("methodArgumentValue", classDefinitions);
			args.put(arg2);
			methodCall.put("methodName", "exchangeClassDefinitions");
			methodCall.put("methodArguments", args);
			if (this.channelController != null) {
				this.channelController.sendJson(this.connectedDevice, methodCall.toString());
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendClassDefinitions() problem: " + e.toString());
		}
	}

	/**
	 * Unlike the other synchronous sends, the start time is taken after sendJson. The method only
	 * waits when sendJson reports success; if the send fails, waitForResponse is left set and the
	 * result is false.
	 */
	public void sendTransferComplete() {
		try {
			JSONObject methodCall = new JSONObject();
			JSONArray methodArguments = new JSONArray();
			methodCall.put("methodName", "endTransfer");
			methodCall.put("methodArguments", methodArguments);
			if (this.channelController != null) {
				log.debug("JioDiscoveryService", "sendTransferComplete: " + this.connectedDevice);
				synchronized (this) { this.waitForResponse = true; }
				boolean sent = this.channelController.sendJson(this.connectedDevice, methodCall.toString());
				long sTime = System.currentTimeMillis();
				log.debug("JioDiscoveryService", "sendTransferComplete:@" + sTime + " synchronously? " + true + ", sent? " + sent);
				boolean result;
				if(sent) {
					result = this.waitForConfirmation(sTime);
				} else {
					result = false;
				}
				log.warn("JioDiscoveryService", "sendTransferComplete:@" + sTime + " synchronously? " + true + ", confirmed? " + result);
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendTransferComplete() problem: " + e.toString());
		}
	}

	/**
	 * Sends the transfer object's JSON form through sendObject and returns its result.
	 */
	public boolean sendTransferObject(JioTransferObject transferObject) {
		JSONObject jsonObject = transferObject.getJsonObject();
		return this.sendObject(jsonObject);
	}

	/**
	 * Wraps the payload as one JSON_OBJECT argument and waits for the peer's ACK. The return value
	 * only says whether the controller accepted the text; the ACK result is logged but not
	 * returned. If the payload has no "data.type", payload.get throws after the send and the catch
	 * still returns the earlier value of sent.
	 */
	public boolean sendObject(JSONObject payload) {
		long sTime = System.currentTimeMillis();
		boolean sent = false;

		try {
			JSONObject methodCall = new JSONObject();
			JSONArray msgArray = new JSONArray();
			JSONObject arg0 = new JSONObject();
			arg0.put("methodArgumentType", "JSON_OBJECT");
			arg0.put("methodArgumentValue", payload);
			msgArray.put(arg0);
			methodCall.put("methodName", "sendObject");
			methodCall.put("methodArguments", msgArray);
			if (this.channelController != null) {
				log.debug("JioDiscoveryService", "sendObject:@" + sTime + " " + methodCall.toString());
				synchronized (this) { this.waitForResponse = true; }
				sent = this.channelController.sendJson(this.connectedDevice, methodCall.toString());
				boolean result;
				if(sent) {
					result = this.waitForConfirmation(sTime);
				} else {
					result = false;
				}
				log.debug("JioDiscoveryService", "sendObject:@" + sTime + " synchronously, type=" + payload.get("data.type") + " confirmed? " + result + " after " + (System.currentTimeMillis() - sTime) + " mSeconds");
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendObject: problem: " + e.toString());
		}
		return sent;
	}

	/**
	 * The argument is JSON text that is parsed here; unparsable text throws JSONException before
	 * anything is sent. No reply is awaited, although the peer answers with a void response.
	 */
	public void sendTransferManifest(String transferId) {
		try {
			JSONObject methodCall = new JSONObject();
			JSONArray methodArguments = new JSONArray();
			JSONObject methodArgument = new JSONObject();
			methodArgument.put("methodArgumentType", "JSON_OBJECT");
			methodArgument.put("methodArgumentValue", new JSONObject(transferId));
			methodArguments.put(methodArgument);
			methodCall.put("methodName", "transferManifest");
			methodCall.put("methodArguments", methodArguments);
			if (this.channelController != null) {
				this.channelController.sendJson(this.connectedDevice, methodCall.toString());
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendTransferManifest() problem: " + e.toString());
		}
	}

	/**
	 * Reads the first peer id and first index from the shared PicturePair.
	 * didReceiveStartPicturePairing stores the pairing peer's id there as the first peer id, so
	 * the id is normally a key of connectedDevices.
	 */
	public void completePicturePairingFromDevice() {
		PicturePair picturePair = PicturePair.getInstance();
		String peerId = picturePair.getFirstPeerId();
		int actualPictureIndex = picturePair.getFirstIndex();
		log.info("JioDiscoveryService", "completePicturePairingFromDevice: peerId=" + peerId + ", actualPictureIndex=" + actualPictureIndex);
		this.sendCompletePicturePairing(peerId, actualPictureIndex);
	}

	/**
	 * Looks the target up in connectedDevices by id and sends the chosen index along with this
	 * device's info. On a successful send, that peer becomes connectedDevice, so later calls such
	 * as sendObject go to it.
	 */
	public void sendCompletePicturePairing(String peerId, int actualPictureIndex) {
		try {
			JSONObject methodCall = new JSONObject();
			JSONArray methodArguments = new JSONArray();
			JSONObject methodArgument = new JSONObject();
			methodArgument.put("methodArgumentType", "INTEGER");
			methodArgument.put("methodArgumentValue", actualPictureIndex);
			methodArguments.put(methodArgument);
			methodCall.put("methodName", "completePicturePairing");
			methodCall.put("methodArguments", methodArguments);
			// Lets the receiver build a JioPeerDevice for this device in
			// didReceiveCompletePictureMatching.
			methodCall.put("fromDevice", this.buildDeviceInfo());
			log.debug("JioDiscoveryService", "sendCompletePicturePairing: peerId: " + peerId);
			// The JSON is already built at this point, but nothing is sent without a controller or
			// peer id, and connectedDevice stays unchanged.
			if (this.channelController == null || peerId == null) {
				log.warn("JioDiscoveryService", "sendCompletePicturePairing: PROBLEM mChannelController=" + this.channelController + ", peerId=" + peerId);
				return;
			}

			log.debug("JioDiscoveryService", "sendCompletePicturePairing: mConnectedDevices: " + this.connectedDevices);
			log.debug("JioDiscoveryService", "sendCompletePicturePairing: mConnectedDevice: " + this.connectedDevice);
			JioPeerDevice peerDevice = this.connectedDevices.get(peerId);
			log.debug("JioDiscoveryService", "sendCompletePicturePairing: peerDevice: now " + peerDevice);
			boolean sent = this.channelController.sendJson(peerDevice, methodCall.toString());
			if (sent) {
				this.connectedDevice = peerDevice;
				log.debug("JioDiscoveryService", "sendCompletePicturePairing: now mConnectedDevice: " + this.connectedDevice);
			} else {
				log.warn("JioDiscoveryService", "sendCompletePicturePairing: PROBLEM failed to send " + methodCall.toString() + " to peer " + peerDevice);
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendCompletePicturePairing: problem: " + e.toString());
		}

	}

	/**
	 * Sends a "connect" call with no arguments, only this device's info, so the peer can add this
	 * device in didReceiveConnectionRequest. A successful send records the peer in
	 * advertisedDevices under its IP; connectedDevice and connectedDevices are not changed.
	 */
	public void sendConnectionRequest(JioPeerDevice peerDevice) {
		log.info("JioDiscoveryService", "sendConnectionRequest: " + peerDevice.toJsonString());
		String peerKey = peerDevice.getPublicKeyString();
		log.debug("JioDiscoveryService", "sendConnectionRequest: public key " + peerKey);

		try {
			JSONObject methodCall = new JSONObject();
			methodCall.put("methodName", "connect");
			methodCall.put("fromDevice", this.buildDeviceInfo());
			if (this.channelController != null) {
				boolean sent = this.channelController.sendJson(peerDevice, methodCall.toString());
				if (sent) {
					this.advertisedDevices.put(peerDevice.getIpAddress(), peerDevice);
					log.info("JioDiscoveryService", "sendConnectionRequest: now mConnectedDevice=" + this.connectedDevice);
					log.info("JioDiscoveryService", "sendConnectionRequest: now mConnectedDevices=" + this.connectedDevices);
					log.info("JioDiscoveryService", "sendConnectionRequest: now mAdvertisedDevices=" + this.advertisedDevices);
				}
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendConnectionRequest: PROBLEM " + e.toString());
		}

	}

	/**
	 * Sends the picture index to a peer that must already be in connectedDevices; an unknown id
	 * returns without sending. On a successful send, that peer becomes connectedDevice.
	 */
	public void sendStartPicturePairing(String peerId, int actualPictureIndex) {
		log.debug("JioDiscoveryService", "sendStartPicturePairing(" + peerId + "," + actualPictureIndex + ")");

		try {
			JSONObject methodCall = new JSONObject();
			JSONArray methodArguments = new JSONArray();
			JSONObject methodArgument = new JSONObject();
			methodArgument.put("methodArgumentType", "INTEGER");
			methodArgument.put("methodArgumentValue", actualPictureIndex);
			methodArguments.put(methodArgument);
			methodCall.put("methodName", "startPicturePairing");
			methodCall.put("methodArguments", methodArguments);
			methodCall.put("fromDevice", this.buildDeviceInfo());
			log.debug("JioDiscoveryService", "sendStartPicturePairing: mChannelController=" + this.channelController);
			log.debug("JioDiscoveryService", "sendStartPicturePairing: methodCall=" + methodCall.toString());
			if (this.channelController != null) {
				log.debug("JioDiscoveryService", "sendStartPicturePairing: mConnectedDevice=" + this.connectedDevice);
				log.debug("JioDiscoveryService", "sendStartPicturePairing: mAdvertisedDevices=" + this.advertisedDevices);
				log.debug("JioDiscoveryService", "sendStartPicturePairing: mConnectedDevices=" + this.connectedDevices);
				JioPeerDevice peerDevice = this.connectedDevices.get(peerId);
				if (peerDevice == null) {
					log.warn("JioDiscoveryService", "sendStartPicturePairing: no connected device for peerId=" + peerId);
					return;
				}
				log.debug("JioDiscoveryService", "sendStartPicturePairing: verify peerDevice=" + peerDevice.toJsonString());
				String peerKey = peerDevice.getPublicKeyString();
				log.debug("JioDiscoveryService", "sendStartPicturePairing: public key " + peerKey);
				boolean sent = this.channelController.sendJson(peerDevice, methodCall.toString());
				if (sent) {
					this.connectedDevice = peerDevice;
					log.debug("JioDiscoveryService", "sendStartPicturePairing: now mConnectedDevice=" + this.connectedDevice);
				}
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendStartPicturePairing() problem: " + e.toString());
		}

	}

	/**
	 * A null list sends nothing. An empty list, or one with only missing or unreadable files,
	 * still sends "announceFiles" with an empty array. Each usable file becomes one entry; for
	 * example, a 2048-byte file gives {"media.size":2048,"media.filepath":<absolute path>}.
	 */
	public void sendAnnounceFiles(final ArrayList<String> filePaths) {
		log.warn("JioDiscoveryService", "sendAnnounceFiles: " + (filePaths == null ? "-" : Integer.valueOf(filePaths.size())) + " files to be announced");
		if (filePaths != null) {
			long sTime = System.nanoTime();
			JSONArray filesAvailable = new JSONArray();

			for (String filePath : filePaths) {
				File file = new File(filePath);
				// Missing and unreadable files are skipped with a log line, and the loop continues
				// with the rest.
				if (file.exists() && file.canRead()) {
					try {
						JSONObject fileInfo = new JSONObject();
						fileInfo.put("media.size", file.length());
						fileInfo.put("media.filepath", file.getAbsolutePath());
						filesAvailable.put(fileInfo);
						// The path is stored in absolute form because didReceiveFileRequest and
						// didReceiveFilePartRequest compare the requested path to this exact
						// string. It is stored before the announcement is sent, so it stays
						// servable even if the send is skipped.
						this.announcedFilePaths.add(file.getAbsolutePath());
					} catch (JSONException e) {
						log.warn("JioDiscoveryService", "sendAnnounceFiles: can\'t announce " + filePath + ": " + e.toString());
					}
				} else {
					log.warn("JioDiscoveryService", "sendAnnounceFiles: can\'t announce " + filePath + " ... it " + (file.exists() ? "is unreadable" : "doesn\'t exist"));
				}
			}

			// Elapsed time uses nanoTime, so this log and the final one report nanoseconds since
			// the loop began.
			log.warn("JioDiscoveryService", "sendAnnounceFiles: prepared after " + (System.nanoTime() - sTime) + " nanosecs");

			try {
				JSONObject methodCall = new JSONObject();
				JSONArray methodArguments = new JSONArray();
				JSONObject methodArgument = new JSONObject();
				methodArgument.put("methodArgumentType", "JSON_ARRAY");
				methodArgument.put("methodArgumentValue", filesAvailable);
				methodArguments.put(methodArgument);
				methodCall.put("methodName", "announceFiles");
				methodCall.put("methodArguments", methodArguments);
				// Carries this device's info so the receiver can describe the announcing peer.
				methodCall.put("fromDevice", this.buildDeviceInfo());
				if (this.channelController != null) {
					log.debug("JioDiscoveryService", "sendAnnounceFiles: sendJSON for " + methodCall.getString("methodName"));
					this.channelController.sendJson(this.connectedDevice, methodCall.toString());
				}
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "sendAnnounceFiles() problem: " + e.toString());
			}

			log.warn("JioDiscoveryService", "sendAnnounceFiles: DONE after " + (System.nanoTime() - sTime) + " nanosecs");
		}
	}

	//asks the connected peer to send the file described by the given ReceivedFile
	public boolean sendRequestFile(ReceivedFile file) {
		// Returns false when there is no controller or the JSON cannot be built; otherwise returns
		// whatever the controller reports. The ReceivedFile goes to the controller together with
		// the request text, and its fileName is the path the peer must have announced.
		boolean sent = false;
		String filename = file.fileName;

		try {
			JSONObject methodCall = new JSONObject();
			JSONArray methodArguments = new JSONArray();
			JSONObject methodArgument = new JSONObject();
			methodCall.put("methodName", "requestFile");
			methodArgument.put("methodArgumentType", "STRING");
			methodArgument.put("methodArgumentValue", filename);
			methodArguments.put(methodArgument);
			methodCall.put("methodArguments", methodArguments);
			if (this.channelController != null) {
				sent = this.channelController.requestFile(this.connectedDevice, file, methodCall.toString());
				log.debug("JioDiscoveryService", "sendRequestFile: " + filename + ", requested? " + sent);
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendRequestFile: problem: " + e.toString());
		}
		return sent;
	}

	/**
	 * Counts the peers in connectedDevices, plus one for connectedDevice when it is not among
	 * them. For example, with 2 mapped peers and connectedDevice set to a third device, the count
	 * is 3; if connectedDevice is one of the two, it is 2.
	 */
	public int getConnectedDeviceCount() {
		log.debug("JioDiscoveryService", "connectedDeviceCount: " + this.connectedDevices + ", " + this.connectedDevice);
		return this.connectedDevices.size() + (this.connectedDevice != null && !this.connectedDevices.containsValue(this.connectedDevice) ? 1 : 0);
	}

	/**
	 * The replication engine is itself the Context.
	 */
	public Context getContext() {
		return this.replicationEngine;
	}

	/**
	 * The new listener is told about every advertised peer found so far, but only while no peer is
	 * connected, so a late listener catches up on the discovery list.
	 */
	public void setDeviceDiscoveryListener(final PeerDeviceListener deviceDiscoveryListener) {
		log.info("JioDiscoveryService", "setDeviceDiscoveryListener(" + deviceDiscoveryListener + ") mAdvertisedDevices=" + this.advertisedDevices);
		log.info("JioDiscoveryService", "setDeviceDiscoveryListener(" + deviceDiscoveryListener + ") mConnectedDevice=" + this.connectedDevice);
		this.discoveryListener = deviceDiscoveryListener;
		if(!this.advertisedDevices.isEmpty() && this.connectedDevice == null) {
			for (JioPeerDevice peerDevice : this.advertisedDevices.values()) {
				deviceDiscoveryListener.onPeerDeviceAdded(peerDevice);
			}
		}
	}

	/**
	 * Clears the listener only when the same instance is passed, so removing an old listener does
	 * not drop a newer one.
	 */
	public void removeDeviceDiscoveryListener(PeerDeviceListener deviceDiscoveryListener) {
		if(this.discoveryListener == deviceDiscoveryListener) {
			this.discoveryListener = null;
		}

	}

	/**
	 * Null devices are ignored. A device seen again at the same IP replaces the earlier entry,
	 * whose key is only logged. The listener is notified on every report, including repeats.
	 */
	public void onDeviceDiscovered(JioPeerDevice device) {
		if(device != null) {
			log.debug("JioDiscoveryService", "deviceDiscovered: " + device.toJsonString() + ", mDeviceDiscoveryListener=" + this.discoveryListener);
			String newPeerPublicKey = device.getPublicKeyString();
			log.debug("JioDiscoveryService", "deviceDiscovered: " + newPeerPublicKey);
			// Marks the device as advertised with level 1 before it is stored and passed to the
			// listener.
			device.setAdvertisedLevel(1);
			JioPeerDevice previousDevice = this.advertisedDevices.put(device.getIpAddress(), device);
			if(previousDevice != null) {
				String existingPeerPublicKey = previousDevice.getPublicKeyString();
				log.debug("JioDiscoveryService", "deviceDiscovered: newPeerPublicKey=" + newPeerPublicKey + ", existingPeerPublicKey=" + existingPeerPublicKey);
			}

			log.debug("JioDiscoveryService", "deviceDiscovered: now mAdvertisedDevices " + this.advertisedDevices);
			if(this.discoveryListener != null) {
				this.discoveryListener.onPeerDeviceAdded(device);
			}
		}
	}

	/**
	 * Confirms receipt to the sender first, then clears waitingForFile and interrupts
	 * transferThread to wake the announcement task, and finally asks the engine to create the
	 * local file. transferThread must have been started by didReceiveAnnounceFiles before a file
	 * arrives.
	 */
	public void handleFileReceived(ReceivedFile file) {
		if(file == null) {
			log.warn("JioDiscoveryService", "handleFileReceived .. it wasn\'t!");
		} else {
			String fileName = file.fileName;
			long originalFileSize = file.length();
			this.sendFileConfirmation(fileName, originalFileSize);
			log.debug("JioDiscoveryService", "handleFileReceived: " + fileName + ", confirmation sent to sender");

			this.waitingForFile = false;
			log.debug("JioDiscoveryService", "handleFileReceived: we should no longer wait for " + file.getName() + ", notify listening transfer thread");
			this.transferThread.interrupt();
			log.debug("JioDiscoveryService", "handleFileReceived: " + file);
			// The same engine call as in requestFile's already-complete branch, so a file reaches
			// the engine in the same way whether it was just received or was already on disk.
			File copyFile = this.replicationEngine.createReceiveFile(fileName, null, originalFileSize, 0);
			if (copyFile != null) {
				log.warn("JioDiscoveryService", "fileReceiveProgress: file processed locally. localFile=" + copyFile.getAbsolutePath());
			}
			log.warn("JioDiscoveryService", "handleFileReceived: DONE " + file);
		}
	}

	/**
	 * Entry point for every parsed message. A message without a usable "methodName" is logged and
	 * dropped. "methodReturn", "methodArguments" and "fromDevice" are each read separately and
	 * stay null when missing or malformed, so the handlers must cope with null inputs.
	 */
	public void handleJSONMessageReceived(SocketChannel socketChannel, JSONObject jsonObject) {
		String methodName = null;
		JSONArray methodArguments = null;
		JSONArray methodReturn = null;
		JSONObject fromDevice = null;
		if (jsonObject.has("methodName")) {
			try {
				methodName = jsonObject.getString("methodName");
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "handleJSONMessageReceived: couldn\'t get methodName " + e.toString());
			}
		}

		if (methodName == null) {
			log.warn("JioDiscoveryService", "handleJSONMessageReceived: no methodName!");
		} else {
			// The presence of "methodReturn" is what each handler uses to tell a reply to its own
			// call from a new request.
			if (jsonObject.has("methodReturn")) {
				try {
					methodReturn = jsonObject.getJSONArray("methodReturn");
				} catch (JSONException e) {
					log.warn("JioDiscoveryService", "handleJSONMessageReceived() couldn\'t get methodReturn Values " + e.toString());
				}
			}

			if (jsonObject.has("methodArguments")) {
				try {
					methodArguments = jsonObject.getJSONArray("methodArguments");
				} catch (JSONException e) {
					log.warn("JioDiscoveryService", "handleJSONMessageReceived() couldn\'t get methodArguments " + e.toString());
				}
			}

			if (jsonObject.has("fromDevice")) {
				try {
					fromDevice = jsonObject.getJSONObject("fromDevice");
				} catch (JSONException e) {
					log.warn("JioDiscoveryService", "handleJSONMessageReceived() couldn\'t get sender " + e.toString());
				}
			}

			// Names must match exactly, including the capital S in "ShowScreen". Any other name is
			// logged along with the whole message.
			switch (methodName) {
				case "requestFile":
					this.didReceiveFileRequest(methodArguments, fromDevice, methodReturn);
					break;
				case "cancelTransfer":
					this.didReceiveCancelTransfer(methodArguments, fromDevice, methodReturn);
					break;
				case "ShowScreen":
					this.didReceiveShowScreen(methodArguments, fromDevice, methodReturn);
					break;
				case "startPicturePairing":
					this.didReceiveStartPicturePairing(methodArguments, fromDevice, methodReturn, socketChannel);
					break;
				case "completePicturePairing":
					this.didReceiveCompletePictureMatching(methodArguments, fromDevice, methodReturn);
					break;
				case "cancelPicturePairing":
					this.didReceiveCancelPicturePairing(methodArguments, fromDevice, methodReturn);
					break;
				case "endTransfer":
					this.didReceiveTransferComplete(methodArguments, fromDevice, methodReturn);
					break;
				case "connect":
					this.didReceiveConnectionRequest(methodArguments, fromDevice, methodReturn, socketChannel);
					break;
				case "transferManifest":
					this.didReceiveTransferManifest(methodArguments, fromDevice, methodReturn);
					break;
				case "requestFileChunk":
					this.didReceiveFilePartRequest(methodArguments, fromDevice, methodReturn);
					break;
				case "heavyDataFileReceived":
					this.didReceiveFileConfirmation(methodArguments, fromDevice, methodReturn);
					break;
				case "announceFiles":
					this.didReceiveAnnounceFiles(methodArguments, fromDevice, methodReturn);
					break;
				case "sendObject":
					this.didReceiveSendObject(methodArguments, fromDevice, methodReturn);
					break;
				case "exchangeClassDefinitions":
					this.didReceiveExchangeClassDefinitions(methodArguments, fromDevice, methodReturn);
					break;
				default:
					log.warn("JioDiscoveryService", "UNKNOWN JSON MESSAGE TYPE .. " + jsonObject.toString());
			}

		}
	}

	/**
	 * Replies to "connect" are ignored. For a request, the sender becomes a connected peer, the
	 * channel the request came in on is tied to its public key, and the listener is told the peer
	 * has been removed, matching its removal from the advertised list.
	 */
	private void didReceiveConnectionRequest(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn, SocketChannel channel) {
		log.info("JioDiscoveryService", "didReceiveConnectionRequest: " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			log.debug("JioDiscoveryService", "didReceiveConnectionRequest: from " + (sender == null ? "-" : sender));
			JioPeerDevice peerDevice = new JioPeerDevice(sender);
			// The peer id is the decimal string of the new device object's hash code; for example,
			// hash 12345 gives "12345". If that id is already mapped, the stored device and
			// advertisedDevices are left unchanged.
			String peerId = String.valueOf(peerDevice.hashCode());
			peerDevice.setPeerId(peerId);
			log.info("JioDiscoveryService", "didReceiveConnectionRequest: mAdvertisedDevices=" + peerDevice);
			log.info("JioDiscoveryService", "didReceiveConnectionRequest: peerDevice=" + peerDevice);
			if (!this.connectedDevices.containsKey(peerId)) {
				this.connectedDevices.put(peerId, peerDevice);
				this.advertisedDevices.remove(peerDevice.getIpAddress());
			}
			log.info("JioDiscoveryService", "didReceiveConnectionRequest: mAdvertisedDevices=" + this.advertisedDevices);
			log.info("JioDiscoveryService", "didReceiveConnectionRequest: mConnectedDevices=" + this.connectedDevices);
			String peerKey = peerDevice.getPublicKeyString();
			log.info("JioDiscoveryService", "didReceiveConnectionRequest: peerDevice.getPublicKey()=" + peerKey);
			if (peerKey != null) {
				channelController.registerPeerChannel(peerKey, channel);//remember the incoming channel for this peer's key
			}

			log.info("JioDiscoveryService", "didReceiveConnectionRequest: mDeviceDiscoveryListener=" + this.discoveryListener);

			// The listener is notified even when the peer id was already known and no maps
			// changed.
			if (this.discoveryListener != null) {
				this.discoveryListener.onPeerDeviceRemoved(peerDevice);
			}
		}

	}

	/**
	 * Serves a whole file from byte 0, but only for a path this device announced. The file goes to
	 * connectedDevice rather than to the sender of the request. A missing or malformed argument is
	 * logged, and nothing is sent.
	 */
	private void didReceiveFileRequest(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		log.info("JioDiscoveryService", "didReceiveFileRequest " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			long sTime = System.currentTimeMillis();
			String filePath = null;

			try {
				JSONObject argument = methodArguments.getJSONObject(0);
				filePath = argument.getString("methodArgumentValue");
				log.info("JioDiscoveryService", "didReceiveFileRequest:@" + sTime + " filePath=" + filePath);
				if (!this.announcedFilePaths.contains(filePath)) {
					log.warn("JioDiscoveryService", "didReceiveFileRequest:@" + sTime + " file " + filePath + " was not announced");
					return;
				}
				if (this.channelController != null) {
					this.channelController.sendLongMessage(this.connectedDevice, filePath, 0L);//send the whole file from the start
					log.debug("JioDiscoveryService", "didReceiveFileRequest:@" + sTime + " file " + filePath + " sent after " + (System.currentTimeMillis() - sTime) + " mSeconds");
				}
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveFileRequest:@" + sTime + " PROBLEM " + e.toString());
			}

			// Also reached after a JSONException, in which case filePath may still be null; the
			// early return for unannounced paths skips this line.
			log.warn("JioDiscoveryService", "didReceiveFileRequest:@" + sTime + " SENDING " + filePath);
		}
	}

	/**
	 * Resumes a file from an offset. The requester puts its current byte count in "media.size", so
	 * a value of 1000 makes sendLongMessage start at byte 1000. Unannounced paths are refused just
	 * as in didReceiveFileRequest.
	 */
	private void didReceiveFilePartRequest(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		log.debug("JioDiscoveryService", "didReceiveFilePartRequest " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			long startTime = System.nanoTime();

			try {
				JSONObject fileInfo = methodArguments.getJSONObject(0).getJSONObject("methodArgumentValue");
				long offset = fileInfo.getLong("media.size");
				String filePath = fileInfo.getString("media.filepath");
				log.info("JioDiscoveryService", "didReceiveFilePartRequest:@" + startTime + ", filePath=" + filePath + " starting at byte " + offset);
				if (!this.announcedFilePaths.contains(filePath)) {
					log.warn("JioDiscoveryService", "didReceiveFilePartRequest:@" + startTime + " file " + filePath + " was not announced");
					return;
				}
				if (this.channelController != null) {
					this.channelController.sendLongMessage(this.connectedDevice, filePath, offset);
					log.info("JioDiscoveryService", "didReceiveFilePartRequest:@" + startTime + ", file " + filePath + " sent after " + (System.nanoTime() - startTime) + " nanosecs");
				}
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveFilePartRequest:@" + startTime + " PROBLEM " + e.toString());
			}

			log.debug("JioDiscoveryService", "didReceiveFilePartRequest:@" + startTime + " DONE");
		}
	}

	/**
	 * Receives the peer's confirmation sent by sendFileConfirmation and passes the path and size
	 * to the engine; replies are ignored and no answer is sent.
	 */
	private void didReceiveFileConfirmation(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		log.info("JioDiscoveryService", "didReceiveFileConfirmation " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			try {
				JSONObject fileInfo = methodArguments.getJSONObject(0).getJSONObject("methodArgumentValue");
				long fileSize = fileInfo.getLong("media.size");
				String filePath = fileInfo.getString("media.filepath");
				log.info("JioDiscoveryService", "didReceiveFileConfirmation: filePath=" + filePath + ", receiver confirms " + fileSize + " bytes");
				this.replicationEngine.didReceiveFileInfo(filePath, fileSize);
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveFileConfirmation: " + e.toString());
			}
		}
	}

	/**
	 * A reply clears waitForResponse and wakes the thread blocked in sendCancelTransfer. A request
	 * is acknowledged first, then any local waiter is released, the service is stopped and the
	 * engine is told. The acknowledgement therefore goes out before stop() sets stopping and
	 * starts the stop task.
	 */
	private void didReceiveCancelTransfer(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		if (methodReturn != null) {
			log.warn("JioDiscoveryService", "didReceiveCancelTransfer: confirmed, SYNC_SENDING? " + true + ", mWaitForResponse? " + this.waitForResponse);
			synchronized (this) {
				if (this.waitForResponse) {
					this.waitForResponse = false;
				}

				this.notifyAll();
				log.warn("JioDiscoveryService", "didReceiveCancelTransfer: notified? mWaitForResponse=" + this.waitForResponse);
			}
		} else {
			log.warn("JioDiscoveryService", "didReceiveCancelTransfer: send void response");
			this.sendVoidResponse("cancelTransfer");
			log.warn("JioDiscoveryService", "didReceiveCancelTransfer: mWaitForResponse=" + this.waitForResponse);
			// The unlocked read only avoids taking the monitor when nobody is waiting; the flag is
			// checked again under the lock before it is cleared.
			if (this.waitForResponse) {
				synchronized (this) {
					if (this.waitForResponse) {
						this.waitForResponse = false;
					}

					this.notifyAll();
					log.warn("JioDiscoveryService", "didReceiveCancelTransfer: notified? mWaitForResponse=" + this.waitForResponse);
				}
			}

			log.warn("JioDiscoveryService", "didReceiveCancelTransfer: stop transfers");
			this.stop();
			log.warn("JioDiscoveryService", "didReceiveCancelTransfer: didReceiveTransferCancel");
			this.replicationEngine.didReceiveTransferCancel();
			log.warn("JioDiscoveryService", "didReceiveCancelTransfer: DONE");
		}

	}

	/**
	 * A reply releases the thread in sendShowScreen. For a request, the engine gets the screen id,
	 * or 0 when the argument cannot be read, and the void acknowledgement is sent after the engine
	 * call.
	 */
	private void didReceiveShowScreen(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		if (methodReturn != null) {
			log.info("JioDiscoveryService", "didReceiveShowScreen: confirmed, SYNC_SENDING? " + true + ", mWaitForResponse? " + this.waitForResponse);
			synchronized (this) {
				if (this.waitForResponse) {
					this.waitForResponse = false;
				}

				this.notifyAll();
				log.warn("JioDiscoveryService", "didReceiveShowScreen: notified? mWaitForResponse=" + this.waitForResponse);
			}
		} else {
			log.info("JioDiscoveryService", "didReceiveShowScreen");
			int id = 0;

			try {
				id = methodArguments.getJSONObject(0).getInt("methodArgumentValue");
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveShowScreen: problem processing arguments: " + e.toString());
			}

			this.replicationEngine.didReceiveShowScreen(id);
			this.sendVoidResponse("ShowScreen");
		}

	}

	/**
	 * Both directions feed the remote definitions to the engine. A request reads them from
	 * argument 0 and answers with the local definitions returned by processJsonRequest. A reply
	 * reads them from "methodReturnValue" and sends nothing, so the exchange ends after one round
	 * trip. On a parse failure the engine receives null.
	 */
	private void didReceiveExchangeClassDefinitions(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		JSONObject remoteDefinitions = null;
		log.debug("JioDiscoveryService", "didReceiveExchangeClassDefinitions: " + (methodReturn != null ? "confirmed" : ""));

		try {
			if (methodReturn == null) {
				log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: receiver mode");
				remoteDefinitions = methodArguments.getJSONObject(0).getJSONObject("methodArgumentValue");
			} else {
				log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: sender mode");
				remoteDefinitions = methodReturn.getJSONObject(0).getJSONObject("methodReturnValue");
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: problem processing arguments: " + e.toString());
		}

		log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: got remoteDefinitions");
		JSONObject localDefinitions = this.replicationEngine.processJsonRequest(remoteDefinitions);
		log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: return localDefinitions");
		if (methodReturn != null) {
			log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: have sent definitions already");
		} else {
			try {
				JSONObject response = new JSONObject();
				JSONArray methodReturnArr = new JSONArray();
				JSONObject methodReturnValue = new JSONObject();
				methodReturnValue.put("methodReturnType", "STRING");
				methodReturnValue.put("methodReturnValue", localDefinitions);
				methodReturnArr.put(methodReturnValue);
				response.put("methodName", "exchangeClassDefinitions");
				response.put("methodReturn", methodReturnArr);
				response.put("fromDevice", this.buildDeviceInfo());
				if (this.channelController != null) {
					log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: send response ");
					log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: send response mConnectedDevice=" + this.connectedDevice);
					log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: send response mConnectedDevices=" + this.connectedDevices);
					this.channelController.sendJson(this.connectedDevice, response.toString());
				}
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveExchangeClassDefinitions: problem sending data " + e.toString());
			}
		}
	}

	/**
	 * A reply releases the thread in sendTransferComplete. A request is acknowledged before the
	 * engine is told the transfer is complete.
	 */
	private void didReceiveTransferComplete(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		if (methodReturn != null) {
			log.warn("JioDiscoveryService", "didReceiveTransferComplete: confirmed, SYNC_SENDING? " + true + ", mWaitForResponse? " + this.waitForResponse);
			synchronized (this) {
				if (this.waitForResponse) {
					this.waitForResponse = false;
				}

				this.notifyAll();
				log.warn("JioDiscoveryService", "didReceiveTransferComplete: all notified? mWaitForResponse=" + this.waitForResponse);
			}
		} else {
			this.sendVoidResponse("endTransfer");
			this.replicationEngine.didReceiveTransferComplete();
		}

	}

	/**
	 * A reply releases the thread blocked in sendObject. A request is acknowledged before the
	 * payload is processed, so the sender's wait does not include processing time here. A payload
	 * whose "data.type" cannot be read as an int fails before the ACK, and then nothing is sent or
	 * processed.
	 */
	private void didReceiveSendObject(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		if(methodReturn != null) {
			log.debug("JioDiscoveryService", "didReceiveSendObject: confirmed, SYNC_SENDING? " + true + ", mWaitForResponse? " + this.waitForResponse);
			synchronized(this) {
				if(this.waitForResponse) {
					this.waitForResponse = false;
				}

				this.notifyAll();
				log.debug("JioDiscoveryService", "didReceiveSendObject: notified? mWaitForResponse=" + this.waitForResponse);
			}
		} else {
			try {
				JSONObject payload = methodArguments.getJSONObject(0).getJSONObject("methodArgumentValue");
				JSONObject nativeMethodReturn;
				log.debug("JioDiscoveryService", "didReceiveSendObject: send ACK");

				nativeMethodReturn = new JSONObject();
				nativeMethodReturn.put("methodReturnType", "JSON_OBJECT");
				JSONObject msgContent = new JSONObject();
				// The ACK echoes only the type; for example, a payload with "data.type":3 is
				// answered with methodReturnValue {"data.type":3}.
				msgContent.put("data.type", payload.getInt("data.type"));
				nativeMethodReturn.put("methodReturnValue", msgContent);
				JSONArray methodReturnArr = new JSONArray();
				methodReturnArr.put(nativeMethodReturn);
				JSONObject methodCall = new JSONObject();
				methodCall.put("methodName", "sendObject");
				methodCall.put("methodReturn", methodReturnArr);
				if(this.channelController != null) {
					this.channelController.sendJson(this.connectedDevice, methodCall.toString());
				}

				try {
					log.debug("JioDiscoveryService", "didReceiveSendObject: process payload type " + payload.getString("data.type"));
					// Errors while processing are caught here, so they do not change the ACK that
					// was already sent.
					this.replicationEngine.didReceiveData(payload);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveSendObject: problem sending data: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Hands the announced array to a new AnnounceFilesTask on a thread named "TRANSFER FILE" at
	 * priority 10, the maximum Java thread priority. Any earlier transferThread is neither stopped
	 * nor joined; only the reference is replaced. The peer device built from the sender is used
	 * only for logging.
	 */
	private void didReceiveAnnounceFiles(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		log.warn("JioDiscoveryService", "didReceiveAnnounceFiles: " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			long startTime = System.nanoTime();

			try {
				JSONObject argument = methodArguments.getJSONObject(0);
				JSONArray announcements = argument.getJSONArray("methodArgumentValue");
				int numFilesAnnounced = announcements.length();
				log.debug("JioDiscoveryService", "didReceiveAnnounceFiles: numFilesAnnounced=" + numFilesAnnounced + " after " + (System.nanoTime() - startTime) + " nanosecs");
				JioPeerDevice peerDevice = new JioPeerDevice(sender);
				log.debug("JioDiscoveryService", "didReceiveAnnounceFiles: from peer " + peerDevice);
				Runnable announceTask = new AnnounceFilesTask(this, numFilesAnnounced, announcements, startTime);
				this.transferThread = new Thread(announceTask);
				this.transferThread.setName("TRANSFER FILE");
				this.transferThread.setPriority(10);
				this.transferThread.start();
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveAnnounceFiles: problem sending data >> " + e.getLocalizedMessage());
			}

		}
	}

	/**
	 * Decides whether one announced file still needs fetching. A local copy under the public
	 * transfer directory that is already complete is confirmed to the sender and handed to the
	 * engine, and the method returns false because nothing was requested. Otherwise it returns
	 * whether the request reached the controller. Missing "media.size" or "media.filepath" throws
	 * JSONException to the caller.
	 */
	boolean requestFile(JSONObject fileInfo, long startTime) throws JSONException {
		boolean result = false;
		long origFileSize = fileInfo.getLong("media.size");
		String filePath = fileInfo.getString("media.filepath");
		File transferDir = Environment.getExternalStoragePublicDirectory("switchNwalk/transfer");
		log.warn("JioDiscoveryService", "requestFile: @" + startTime + " NEW FILE " + filePath + ", size " + origFileSize);
		ReceivedFile replicationFile = new ReceivedFile(transferDir, filePath, origFileSize);
		if (replicationFile.isComplete()) {
			log.info("JioDiscoveryService", "requestFile: @" + startTime + " we have this file already " + fileInfo);
			this.sendFileConfirmation(filePath, origFileSize);
			log.debug("JioDiscoveryService", "requestFile: " + filePath + ", confirmation sent to sender");
			log.debug("JioDiscoveryService", "requestFile: " + replicationFile);

			File copyFile = this.replicationEngine.createReceiveFile(filePath, null, origFileSize, 0);
			if (copyFile != null) {
				log.warn("JioDiscoveryService", "requestFile: file processed locally. localFile=" + copyFile.getAbsolutePath());
			}
		} else {
			log.info("JioDiscoveryService", "requestFile: @" + startTime + " we currently have " + replicationFile.length() + "/" + origFileSize + " bytes of " + filePath);
			result = this.sendRequestFile(replicationFile);
		}

		return result;
	}

	/**
	 * Passes the manifest text to the engine, or null when argument 0 cannot be read, and
	 * acknowledges with a void response in both cases.
	 */
	private void didReceiveTransferManifest(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		log.info("JioDiscoveryService", "didReceiveTransferManifest " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			String manifest = null;
			try {
				manifest = methodArguments.getJSONObject(0).getString("methodArgumentValue");
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveTransferManifest: problem processing arguements: " + e.toString());
			}

			this.replicationEngine.didReceivePrepareToReceive(manifest);

			this.sendVoidResponse("transferManifest");
		}
	}

	/**
	 * Only acknowledges the request; pairing state and the engine are left unchanged.
	 */
	private void didReceiveCancelPicturePairing(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		log.info("JioDiscoveryService", "didReceiveCancelPicturePairing " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			this.sendVoidResponse("cancelPicturePairing");
		}
	}

	/**
	 * Stores the peer's chosen index as the first index, adopts the sender as a connected peer and
	 * reports the pairing to the engine. When the sender's IP is in advertisedDevices, that stored
	 * device object is moved out of the map and used instead of the one just built from the
	 * message. The index is -1 when the argument cannot be read.
	 */
	private void didReceiveCompletePictureMatching(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn) {
		log.info("JioDiscoveryService", "didReceiveCompletePictureMatching " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			log.debug("JioDiscoveryService", "didReceiveCompletePictureMatching: sender=" + sender);
			int selectedPictureIndex = -1;

			try {
				selectedPictureIndex = methodArguments.getJSONObject(0).getInt("methodArgumentValue");
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveCompletePictureMatching: problem processing arguements ... " + e.toString());
			}

			log.debug("JioDiscoveryService", "didReceiveCompletePictureMatching: selectedPictureIndex=" + selectedPictureIndex);
			PicturePair picturePair = PicturePair.getInstance();
			picturePair.setFirstIndex(selectedPictureIndex);
			JioPeerDevice peerDevice = new JioPeerDevice(sender);
			if (this.advertisedDevices.containsKey(peerDevice.getIpAddress())) {
				peerDevice = this.advertisedDevices.remove(peerDevice.getIpAddress());
			}

			// Only a device without an id gets a hash-based one, so a device that already has an
			// id keeps it as its connectedDevices key.
			if (peerDevice.getPeerId() == null) {
				peerDevice.setPeerId(String.valueOf(peerDevice.hashCode()));
			}

			this.connectedDevices.put(peerDevice.getPeerId(), peerDevice);
			log.debug("JioDiscoveryService", "didReceiveCompletePictureMatching: mAdvertisedDevices=" + this.advertisedDevices);
			log.debug("JioDiscoveryService", "didReceiveCompletePictureMatching: mConnectedDevices=" + this.connectedDevices);
			log.debug("JioDiscoveryService", "didReceiveCompletePictureMatching: mConnectedDevice=" + this.connectedDevice);
			log.debug("JioDiscoveryService", "didReceiveCompletePictureMatching: peer=" + peerDevice);
			this.replicationEngine.didReceiveConfirmedConnection(peerDevice.getPeerId(), selectedPictureIndex);
		}
	}

	/**
	 * Records the pairing peer in PicturePair and tells the engine whether matching is starting or
	 * a picture was chosen. Without a connectedDevice, the sender is added as a new connected peer
	 * and its incoming channel is registered under its public key; otherwise the current peer's id
	 * and name are reused.
	 */
	private void didReceiveStartPicturePairing(JSONArray methodArguments, JSONObject sender, JSONArray methodReturn, SocketChannel channel) {
		log.debug("JioDiscoveryService", "didReceiveStartPicturePairing " + (methodReturn != null ? "confirmed" : ""));
		if (methodReturn == null) {
			JioPeerDevice peerDevice = null;
			String connectedPeerName = null;
			String secondPeerId = null;
			int selectedPictureIndex = -1;

			try {
				selectedPictureIndex = methodArguments.getJSONObject(0).getInt("methodArgumentValue");
				log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: selectedPictureIndex=" + selectedPictureIndex);
				log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: sender " + sender);
				log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: mAdvertisedDevices=" + this.advertisedDevices);
				log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: mConnectedDevices=" + this.connectedDevices);
				log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: mConnectedDevice=" + this.connectedDevice);
				// With a peer already connected, the sender's "fromDevice" block is not read at
				// all.
				if(this.connectedDevice == null) {
					peerDevice = new JioPeerDevice(sender);
					connectedPeerName = peerDevice.getDisplayName();
					secondPeerId = String.valueOf(peerDevice.hashCode());
					peerDevice.setPeerId(secondPeerId);
					log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: peer " + (peerDevice.getIpAddress() == null ? "does not supply an IP" : peerDevice.getIpAddress()));
					log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: now peer=" + peerDevice.toJsonString());
					this.connectedDevices.put(secondPeerId, peerDevice);
					String peerKey = peerDevice.getPublicKeyString();
					log.debug("JioDiscoveryService", "didReceiveStartPicturePairing: public key " + peerKey);
					this.channelController.registerPeerChannel(peerKey, channel);
				} else {
					secondPeerId = this.connectedDevice.getPeerId();
					connectedPeerName = this.connectedDevice.getDisplayName();
					String peerKey = this.connectedDevice.getPublicKeyString();
					log.debug("JioDiscoveryService", "didReceiveStartPicturePairing: public key " + peerKey);
				}
			} catch (JSONException e) {
				log.warn("JioDiscoveryService", "didReceiveStartPicturePairing() problem processing arguements: " + e.toString());
			}

			// Reached even after a JSONException; then the ids and name may still be null and the
			// index stays -1, so the engine is told that matching is starting.
			PicturePair picturePair = PicturePair.getInstance();
			// The display name goes into the second-peer slot and the peer id into the first-peer
			// slot; completePicturePairingFromDevice later reads that first-peer id back as a
			// connectedDevices key.
			picturePair.setSecondPeerId(connectedPeerName);
			picturePair.setSecondIndex(selectedPictureIndex);
			picturePair.setFirstPeerId(secondPeerId);
			// -1 means no picture has been chosen yet; for example, index 2 instead calls
			// didReceivePictureMatchingSelection with that peer id and 2.
			if(selectedPictureIndex == -1) {
				this.replicationEngine.didReceivePictureMatchingStart(secondPeerId);
			} else {
				this.replicationEngine.didReceivePictureMatchingSelection(secondPeerId, selectedPictureIndex);
			}

			log.warn("JioDiscoveryService", "didReceiveStartPicturePairing: now mConnectedDevices=" + this.connectedDevices);
		}
	}

	/**
	 * Builds the "fromDevice" block with a new timestamp on every call. If a put throws, the keys
	 * added so far are still returned. The public key is added only when the cipher manager has
	 * one.
	 */
	private JSONObject buildDeviceInfo() {
		JSONObject deviceInfo = new JSONObject();

		try {
			deviceInfo.put("ipAddress", this.myDevice.getIpAddress());
			deviceInfo.put("manufacture", this.myDevice.getManufacturer());
			deviceInfo.put("model", this.myDevice.getModel());
			deviceInfo.put("uuid", this.myDevice.getUuid());
			deviceInfo.put("deviceID", this.myDevice.getImeiAt(0));
			deviceInfo.put("os", this.myDevice.getOs());
			deviceInfo.put("os.version", this.myDevice.getOsVersion());
			deviceInfo.put("appplicationDomain", "com.switch.N.walk");
			deviceInfo.put("timestamp", System.currentTimeMillis());
			deviceInfo.put("transportType", this.myDevice.getTransportType());
			deviceInfo.put("transportVersion", this.myDevice.getTransportVersion());
			deviceInfo.put("AllJoynSupported", this.myDevice.isAllJoynUsable() ? "TRUE" : "FALSE");
			PublicKey publicKey = CipherManager.getInstance().getPublicKey();
			if(publicKey != null) {
				// Flag 0 is Base64.DEFAULT, which produces padded output wrapped with line breaks.
				deviceInfo.put("publicKey", Base64.encodeToString(publicKey.getEncoded(), 0));//publish our public key to the peer
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "createJsonPackStr() " + e.toString());
		}

		return deviceInfo;
	}

	/**
	 * Acknowledges a request by repeating its method name with a VOID "methodReturn". It always
	 * goes to connectedDevice, carries no "fromDevice", and is skipped when there is no
	 * controller.
	 */
	private void sendVoidResponse(String methCallName) {
		try {
			JSONObject response = new JSONObject();
			JSONArray methodReturnArr = new JSONArray();
			JSONObject methodReturnValue = new JSONObject();
			methodReturnValue.put("methodReturnType", "VOID");
			methodReturnValue.put("methodReturnValue", "VOID");
			methodReturnArr.put(methodReturnValue);
			response.put("methodName", methCallName);
			response.put("methodReturn", methodReturnArr);
			if(this.channelController != null) {
				this.channelController.sendJson(this.connectedDevice, response.toString());
			}
		} catch (JSONException e) {
			log.warn("JioDiscoveryService", "sendVoidResponseFromMethodCall() problem: " + e.toString());
		}

	}

	/**
	 * Returns true when the flag was already cleared before the call or is cleared within the
	 * wait. For example, a reply after 1200 ms returns true, while no reply returns false after
	 * about 5000 ms. An interrupt or an early wake-up also ends the single wait, and the result
	 * then depends only on the flag. On timeout the flag is left set.
	 */
	private boolean waitForConfirmation(long sTime) {
		boolean confirmed = true;
		synchronized(this) {
			log.warn("JioDiscoveryService", "waitForConfirmation:@" + sTime + " before wait .. mWaitForResponse");
			if(this.waitForResponse) {
				try {
					this.wait(5000L);
				} catch (InterruptedException e) {
					log.warn("JioDiscoveryService", "waitForConfirmation:@" + sTime + " interrupted waiting for response? " + e.toString());
				}

				log.warn("JioDiscoveryService", "waitForConfirmation:@" + sTime + " after wait .. mWaitForResponse? " + this.waitForResponse);
				if(this.waitForResponse) {
					confirmed = false;
				}
			}

			log.debug("JioDiscoveryService", "waitForConfirmation:@" + sTime + " still waiting? " + this.waitForResponse);
			return confirmed;
		}
	}


	// ------------------------------------------------
	//
	//     implementation of TimeoutListener
	//
	// ------------------------------------------------


	@Override
	public void onTimeout(long ts) {
		// Passes the timestamp value unchanged to the engine's byte-count callback.
		this.replicationEngine.didReceiveByteCount(ts);
	}

	/**
	 * Broadcasting stops on every connection; a null peer only signals that. A peer reported as
	 * neither Android nor iOS is sent a start-pairing call with the expected second index from
	 * PicturePair, which requires its id to be in connectedDevices. Android and iOS peers are sent
	 * a "connect" request instead.
	 */
	@Override
	public void onPeerConnected(JioPeerDevice peerDevice, SocketChannel sc) {
		this.broadcastServer.stop();
		if(peerDevice == null) {
			log.debug("JioDiscoveryService", "PeerConnectionListener.onConnect: broadcasting stopped");
		} else {
			log.debug("JioDiscoveryService", "PeerConnectionListener.onConnect: we are now connected to " + peerDevice + " on " + sc);
			boolean isAndroidOrIOS = peerDevice.isAndroid() || peerDevice.isIos();
			if(!isAndroidOrIOS) {
				int expectedPictureIndex = PicturePair.getInstance().getSecondIndex();
				log.debug("JioDiscoveryService", "PeerConnectionListener.onConnect: expectedPictureIndex=" + expectedPictureIndex);
				this.sendStartPicturePairing(peerDevice.getPeerId(), expectedPictureIndex);
			} else {
				log.debug("JioDiscoveryService", "PeerConnectionListener.onConnect: peer is Android/iOS, send \"connect\" to peer");
				this.sendConnectionRequest(peerDevice);
			}
		}
	}

	/**
	 * While stopping, this only forgets connectedDevice. Otherwise, when the channel is missing or
	 * no longer connected, the peer's id is cleared on the device object, the listener is told
	 * about the removal (possibly of a null device), and connectedDevice is forgotten.
	 * connectedDevices is not changed here.
	 */
	@Override
	public void onPeerDisconnected(JioPeerDevice peerDevice, SocketChannel sc) {
		log.debug("JioDiscoveryService", "PeerConnectionListener.onDisconnect: we are no longer connected to " + peerDevice + "/" + this.connectedDevice + " on " + sc + ", did we stop? " + this.stopping);
		if(this.stopping) {//discovery service is stopping
			this.connectedDevice = null;
		} else {
			log.warn("JioDiscoveryService", "onDisconnect: socket channel is open? " + (sc == null ? "-" : Boolean.valueOf(sc.isOpen())) + ", is connected? " + (sc == null ? "-" : Boolean.valueOf(sc.isConnected())));
			if((sc == null || !sc.isConnected()) && this.connectedDevice != null) {
				this.connectedDevice.setPeerId(null);
			}

			log.debug("JioDiscoveryService", "PeerConnectionListener.onDisconnect: mConnectedDevice=" + this.connectedDevice);
			if(this.discoveryListener != null) {
				this.discoveryListener.onPeerDeviceRemoved(this.connectedDevice);
			}

			this.connectedDevice = null;
		}

	}
}
