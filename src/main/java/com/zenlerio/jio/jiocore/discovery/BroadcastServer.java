package com.zenlerio.jio.jiocore.discovery;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.NetworkUtils;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds peers by UDP broadcast on port 2048. Each loop pass reads at most one packet, then
 * broadcasts this device's description to the subnet broadcast address.
 */
public class BroadcastServer implements Runnable {
	static final Logger log = Logger.getInstance();
	JioDiscoveryService listener;
	private Thread thread;
	boolean stopped = false;
	boolean running = false;
	WifiManager.MulticastLock multicastLock;
	String deviceIpAddr;
	InetAddress broadcastAddr;
	Context context;
	private JioPeerDevice localDevice;
	private PublicKey publicKey;
	private int usablePort;
	private ConnectionChangeReceiver wifiWatcher = null;
	private HashMap<String, JioPeerDevice> foundPeers = new HashMap<String, JioPeerDevice>();

	/**
	 * Address lookup starts here but may finish later through AddressListener; run waits until
	 * both addresses are set.
	 */
	public BroadcastServer(JioDiscoveryService listenerIO, JioReplicationEngine replicationEngine, PublicKey pKey) {
		log.debug("BroadcastServer", "BroadcastServer(" + listenerIO + "," + replicationEngine + "," + pKey + ")");
		this.listener = listenerIO;
		this.context = replicationEngine;
		this.localDevice = JioReplicationEngine.getLocalDevice();
		this.publicKey = pKey;
		determineAddresses();
		determineUsablePort();
	}

	/**
	 * Start the server.
	 * 
	 * @param restart
	 *            true to also watch the Wi-Fi state and hold a multicast lock
	 */
	public void start(boolean restart) {
		log.debug("BroadcastServer", "start: using wifi? " + restart);
		// Only restart adds the Wi-Fi watcher and the multicast lock. The lock is taken on its own
		// thread, so it may not be held yet when the loop starts.
		if (restart) {
			// Register for Wi-Fi network state change notifications
			registerWifiWatcher();
			// Make sure Multicast doesn't get filtered out
			acquireMulticastLock();
		}
		// Clearing stopped lets a server stopped earlier run again. Every call starts a new
		// thread.
		this.stopped = false;
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
		log.debug("BroadcastServer", "start: DONE");
	}

	/**
	 * Stop the server.
	 */
	public void stop() {
		log.debug("BroadcastServer", "stop:");
		// Unregister for Wi-Fi network state change notifications
		unregisterWifiWatcher();
		// Release Multicast lock
		releaseMulticastLock();
		// Stop the broadcast listener loop
		this.stopped = true;
		// The interrupt only cuts the 500 ms sleep short; the loop ends when it next checks
		// stopped.
		if (thread != null) {
			this.thread.interrupt();
		}
		log.debug("BroadcastServer", "stop: DONE");
	}

	/**
	 * Retrieve a discovered peer device.
	 * 
	 * @param ibKey
	 *            group name of the peer
	 * @return the peer device, or null if none was found
	 */
	public JioPeerDevice getPeerDevice(String ibKey) {
		// Keyed by group name; an unknown name gives null.
		synchronized (foundPeers) {
			log.debug("BroadcastServer", "getPeerDevice(" + ibKey + ") mFoundPeers=" + foundPeers);
			return foundPeers.get(ibKey);
		}
	}

	/**
	 * Retrieve the list of discovered peers. The list may be updated at any
	 * time.
	 * 
	 * @return list of available groups
	 */
	public ArrayList<JioPeerDevice> listAvailableGroups() {
		// A copy, so later discoveries do not change a list already handed out.
		synchronized (foundPeers) {
			log.debug("BroadcastServer", "listAvailableGroups() " + foundPeers);
			return new ArrayList<JioPeerDevice>(foundPeers.values());
		}

	}

	/**
	 * Hosted groups are not supported.
	 * 
	 * @return an empty list
	 */
	public ArrayList<JioPeerDevice> listHostedGroups() {
		log.debug("BroadcastServer", "listHostedGroups() NOT SUPPORTED - try availableGroups?");
		return new ArrayList<JioPeerDevice>();
	}

	/**
	 * Run runs the broadcast client listening loop.
	 */
	@Override
	public void run() {
		log.debug("BroadcastServer", "run: mDeviceIpAddr=" + this.deviceIpAddr + ", mBroadcastAddr="
				+ this.broadcastAddr);
		// The addresses come from AddressListener on another thread. This polls every 500 ms until
		// both are non-null or the server is stopped.
		while ((this.deviceIpAddr == null || this.broadcastAddr == null) && !this.stopped) {
			synchronized (this) {
				try {
					log.warn("BroadcastServer", "run: wait for mDeviceIpAddr/mBroadcastAddr to be set");
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			log.warn("BroadcastServer", "run: mDeviceIpAddr=" + this.deviceIpAddr + ", mBroadcastAddr="
					+ this.broadcastAddr);
		}
		if (!this.stopped) {
			runSelectorLoop();
		}
		this.running = false;
	}

	public void runSelectorLoop() {
		Selector selector = null;
		DatagramChannel channel = null;
		try {
			// Non-blocking channel on port 2048 with address reuse and broadcast enabled. Any
			// IOException ends the loop for good: it is logged and never retried.
			selector = Selector.open();
			channel = selector.provider().openDatagramChannel();
			channel.configureBlocking(false);
			DatagramSocket dsocket = channel.socket();
			dsocket.setReuseAddress(true);
			dsocket.setBroadcast(true);
			dsocket.setSoTimeout(5000);
			dsocket.bind(new InetSocketAddress(2048));
			log.debug("BroadcastServer", "runNIO: socket " + dsocket);
			SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
			log.debug("BroadcastServer", "runNIO: key=" + key);
			// Each pass sleeps about 500 ms, waits up to 100 ms for data, reads once if readable,
			// then broadcasts once. A device therefore announces itself about twice a second.
			while (!stopped) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// keep polling until stopped
				}
				selector.select(100);
				if (key.isReadable()) {
					readPacket(channel);
				}
				sendBroadcast(channel);
			}
		} catch (IOException ex) {
			log.warn("BroadcastServer", "runNIO: PROBLEM " + ex.toString());
			ex.printStackTrace();
		} finally {
			try {
				if (channel != null) {
					channel.close();
				}
			} catch (IOException e) {
				log.warn("BroadcastServer", "runNIO: close channel " + e.toString());
			}
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (IOException e) {
				log.warn("BroadcastServer", "runNIO: close selector " + e.toString());
			}
		}
	}

	void readPacket(DatagramChannel channel) throws IOException {
		// A datagram over 2048 bytes is cut to the buffer and the rest dropped, so its JSON will
		// usually fail to parse.
		ByteBuffer buf = ByteBuffer.allocate(2048);
		SocketAddress senderAddr = channel.receive(buf);
		// null means no datagram was waiting on the non-blocking channel.
		if (senderAddr == null) {
			log.debug("BroadcastServer", "runNIO.read: NOTHING");
		} else {
			buf.flip();
			// Our own broadcast comes back to us. Packets from this device's address and port 2048
			// are dropped before parsing.
			if (senderAddr.equals(new InetSocketAddress(this.deviceIpAddr, 2048))) {
				return;
			}
			log.debug("BroadcastServer", "runNIO.read: RECEIVED from " + senderAddr + " " + buf);
			JSONObject discoveredPeerInfo = parsePayload(buf);
			if (isRequestFromPeer(discoveredPeerInfo)) {
				log.debug("BroadcastServer", "runNIO.read: got payload from peer .. " + discoveredPeerInfo);
				JioPeerDevice peerDevice = new JioPeerDevice(discoveredPeerInfo);
				// When both sides report isAllJoynUsable, the peer is neither recorded nor
				// reported to the listener.
				if (shouldUseDiscovery(peerDevice)) {
					log.debug("BroadcastServer", "runNIO.read: use discovery service for " + peerDevice);
					recordFoundPeer(peerDevice);
					listener.onDeviceDiscovered(peerDevice);
					log.debug("BroadcastServer", "runNIO.read: valid peer, mDiscoveryService notified");
				} else {
					log.debug("BroadcastServer", "runNIO.read: use AllJoyn, it's supported by both sides");
				}
			} else {
				log.debug("BroadcastServer", "runNIO.read: not a valid peer .. " + discoveredPeerInfo);
			}
		}
	}

	void sendBroadcast(DatagramChannel channel) throws IOException {
		String broadcastPayload = buildPayload();
		// getBytes uses the platform default charset while parsePayload decodes UTF-8; on Android
		// the default is UTF-8.
		byte[] packet = broadcastPayload.getBytes();
		ByteBuffer buf = ByteBuffer.wrap(packet);
		log.debug("BroadcastServer", "runNIO.write: broadcast writeBuffer " + buf);
		channel.send(buf, new InetSocketAddress(this.broadcastAddr, 2048));
	}

	/**
	 * Record information about the discovered device.
	 * 
	 * @param device
	 *            device description
	 */
	private void recordFoundPeer(JioPeerDevice device) {
		// A later packet with the same group name replaces the earlier entry, so only the newest
		// description per group is kept.
		String groupName = device.getGroupName();
		log.debug("BroadcastServer", "recordFoundPeer: groupName=" + groupName);
		JioPeerDevice old;
		synchronized (foundPeers) {
			old = foundPeers.put(groupName, device);
		}
		log.debug("BroadcastServer", "recordFoundPeer: peer updated? " + (old != null));
	}

	/**
	 * Determine whether the discovery service should be used, or AllJoyn, for
	 * transfer to the described device.
	 * 
	 * @param peerDevice
	 *            description of the discovered device.
	 * @return true if discovery should be used for transfers to the discovered
	 *         device
	 */
	private boolean shouldUseDiscovery(JioPeerDevice peerDevice) {
		// A null localDevice turns discovery off. Otherwise discovery is used unless both devices
		// can use AllJoyn.
		return this.localDevice != null
				&& (!peerDevice.isAllJoynUsable() || !this.localDevice.isAllJoynUsable());
	}

	/**
	 * Expects a flipped buffer. Returns null on malformed JSON, which isRequestFromPeer treats as
	 * not a peer.
	 */
	private JSONObject parsePayload(ByteBuffer buf) {
		JSONObject parsedPayload = null;
		try {
			byte[] array = new byte[buf.remaining()];
			buf.get(array);
			String payload = new String(array, "UTF-8");
			log.debug("BroadcastServer", "runNIO.readPayload: " + payload);
			parsedPayload = new JSONObject(payload);
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return parsedPayload;
	}

	final void determineAddresses() {
		log.debug("BroadcastServer", "determineAddresses: mDeviceIpAddr=" + this.deviceIpAddr);
		log.debug("BroadcastServer", "determineAddresses: mBroadcastAddr=" + this.broadcastAddr);
		NetworkUtils.requestDeviceAddresses(JioSwitchApplication.getAppContext(), new AddressListener(this));
	}

	final void determineUsablePort() {
		// Fixed at 64242. This is the value advertised as "port" and passed to the discovery
		// service, not the broadcast port 2048.
		this.usablePort = 64242;
		this.listener.setPort(this.usablePort);
		log.debug("BroadcastServer", "determineUsablePort: mDeviceUsablePort=" + this.usablePort);
	}

	/**
	 * Check that the payload comes from another device that talks with the
	 * same application domain and whose address is accepted for this device.
	 * 
	 * @param jsonObject
	 *            JSON payload, or null
	 * @return true if the payload is suitable
	 */
	private boolean isRequestFromPeer(JSONObject jsonObject) {
		boolean isRequestFromPeer = false;
		log.debug("BroadcastServer", "isRequestFromPeer: " + jsonObject);
		if (jsonObject != null) {
			// A payload naming this device's own IP is rejected before any other check, on top of
			// the sender filter in readPacket.
			boolean myIP = valueMatches(jsonObject, "ipAddress", this.deviceIpAddr);
			log.debug("BroadcastServer", "isRequestFromPeer: myIP=" + myIP);
			if (!myIP) {
				// Keep this key spelled exactly as in buildPayload; peers compare it character for
				// character.
				boolean correctDomain = valueMatches(jsonObject, "appplicationDomain", "com.switch.N.walk");
				log.debug("BroadcastServer", "isRequestFromPeer: correctDomain=" + correctDomain);
				if (correctDomain) {
					// Both sides talk to the same app domain
					try {
						String remoteIP = jsonObject.getString("ipAddress");
						log.debug("BroadcastServer", "isRequestFromPeer? mDeviceIpAddr=" + this.deviceIpAddr
								+ ", remoteIP=" + remoteIP);
						// Final acceptance rests on NetworkUtils.isSameSubnet; a missing
						// ipAddress key leaves the result false.
						isRequestFromPeer = NetworkUtils
								.isSameSubnet(this.deviceIpAddr, remoteIP);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isRequestFromPeer;
	}

	/**
	 * Generate payload describing this device's Jio replication capabilities.
	 * 
	 * @return JSON payload
	 */
	private String buildPayload() {
		// If a put throws, the fields added before it are still sent.
		JSONObject jsonMessage = new JSONObject();
		try {
			jsonMessage.put("ipAddress", this.deviceIpAddr);
			jsonMessage.put("port", this.usablePort);
			jsonMessage.put("manufacture", this.localDevice.getManufacturer());
			jsonMessage.put("model", this.localDevice.getModel());
			jsonMessage.put("uuid", this.localDevice.getUuid());
			jsonMessage.put("deviceID", this.localDevice.getImeiAt(0));
			jsonMessage.put("os", this.localDevice.getOs());
			jsonMessage.put("os.version", this.localDevice.getOsVersion());
			jsonMessage.put("appplicationDomain", "com.switch.N.walk");
			jsonMessage.put("timestamp", System.currentTimeMillis());
			jsonMessage.put("transportType", this.localDevice.getTransportType());
			jsonMessage.put("transportVersion", this.localDevice.getTransportVersion());
			jsonMessage.put("AllJoynSupported", this.localDevice.isAllJoynUsable() ? "TRUE" : "FALSE");
			if (this.publicKey != null) {
				byte[] keyBytes = this.publicKey.getEncoded();
				// DEFAULT inserts line breaks; JSON escapes them inside the string.
				String encodedKey = Base64.encodeToString(keyBytes, Base64.DEFAULT);
				jsonMessage.put("publicKey", encodedKey);
			}

		} catch (JSONException e) {
			log.warn("BroadcastServer", "createJsonPackStr() " + e.toString());
		}
		String payload = jsonMessage.toString() + "\n\r";
		return payload;
	}

	private void registerWifiWatcher() {
		// The receiver object is reused, so its one-time handling flag carries over into every
		// later start.
		if (this.wifiWatcher == null) {
			this.wifiWatcher = new ConnectionChangeReceiver(this);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		log.debug("BroadcastServer", "registerWifiWatcher: " + this.wifiWatcher);
		this.listener.getContext().registerReceiver(this.wifiWatcher, intentFilter);
	}

	private void unregisterWifiWatcher() {
		// Unregistering a receiver that was never registered throws. Any exception is swallowed,
		// so stop works even without a prior watcher.
		if (this.listener != null) {
			try {
				Context ctx = this.listener.getContext();
				if (ctx != null) {
					ctx.unregisterReceiver(this.wifiWatcher);
					log.debug("BroadcastServer", "unregisterWifiWatcher: " + this.wifiWatcher);
				}
			} catch (Exception ex) {
				// Ignore it
			}
		}
	}

	private void acquireMulticastLock() {
		// Lock work runs on a separate thread; start and stop return before it completes.
		Runnable acquirer = new MulticastAcquirer(this);
		log.debug("BroadcastServer", "acquireMulticastLock");
		new Thread(acquirer).start();
	}

	private void releaseMulticastLock() {
		Runnable releaser = new MulticastReleaser(this);
		log.debug("BroadcastServer", "releaseMulticastLock");
		new Thread(releaser).start();
	}

	private boolean valueMatches(JSONObject jsonObject, String key, String value) {
		boolean isSame = false;
		// Null arguments or a missing key give false instead of an exception.
		if (key != null && jsonObject != null && value != null) {
			try {
				isSame = value.equals(jsonObject.getString(key));
			} catch (JSONException ex) {
				log.warn("BroadcastServer", "valueMatches: problem with key=" + key
						+ ", given value=" + value + ": " + ex.toString());
			}
		}
		return isSame;
	}

}
