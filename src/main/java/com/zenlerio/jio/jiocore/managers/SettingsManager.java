/*
 * Moves saved Wi-Fi network configurations as data type 10. When sending, countItems fills
 * configuredNetworks from WifiManager and reports the count. transferItems must run after that,
 * because it iterates that field, turns each network into JSON wrapped in a JioSettingObject, and
 * sends it through the JioReplicationClient singleton. When receiving, startTransfer rebuilds a
 * WifiConfiguration from each incoming object and adds it to the system. transferStatus is shared
 * across these calls: cancelTransfer2 sets it to 3, which stops the send loop, and failures set it
 * to 4.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.managers.JioAppManager.AppDescription;
import com.zenlerio.jio.jiocore.objects.JioSettingObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Settings Manager class used for transferring Setting Data </p>
 *
 *
 */
public class SettingsManager extends DataManager {

	private final static transient Logger log = Logger.getInstance();

	private static final int[] typeIds = {
		10
	};

	@Override
	public int[] getChunkIndexes() {
		return typeIds;
	}

	/**
	 * Written by countItems and read by transferItems. It stays null until countItems succeeds,
	 * and also when the system returns no list.
	 */
	public transient ArrayList<WifiConfiguration> configuredNetworks;

	@Override
	public int getDataType() {
		return 10;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public String getName2() {
		return "Settings";
	}

	@Override
	public void setAppDescriptions(ArrayList<AppDescription> appDescriptors) {
	}

	@Override
	public ArrayList getAppList() {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isPermissionGranted() {
		return true;
	}

	@Override
	public String getStatusString() {
		// Five networks counted and three sent give "[Settings: items processed: 0, items
		// transferred: 3/5, bytes transferred: 0/0]".
		return "[Settings" +
				": items processed: " + itemsProcessed +
				", items transferred: " + itemsTransferred + "/" + classItemsTotal +
				", bytes transferred: " + bytesTransferred + "/" + bytesProcessed +
				"]";
	}


	@Override
	public void countItems(TransferProgressListener trackXferProgObj) {
		Context c = JioSwitchApplication.getAppContext();
		try {
			classItemsTotal = 0;
			// The List from getConfiguredNetworks is cast to ArrayList. If any exception is thrown
			// here, it is printed and a count of 0 is reported.
			configuredNetworks = (ArrayList<WifiConfiguration>) ((WifiManager) c
					.getSystemService(Context.WIFI_SERVICE))
					.getConfiguredNetworks();
			if (configuredNetworks != null) {
				classItemsTotal = configuredNetworks.size();
			}
			trackXferProgObj.initItemCount(10, classItemsTotal, 0);
		} catch (Exception e) {
			e.printStackTrace();
			// Also reached when initItemCount itself throws. In that case it is called a second
			// time here, outside any try.
			classItemsTotal = 0;
			trackXferProgObj.initItemCount(10, classItemsTotal, 0);
		}
	}


	@Override
	public void transferItems()  {

		JioReplicationClient client = JioReplicationClient.getInstance();
		JioSettingObject jioSetting;
		int count;
		// Resetting here clears a cancel made before this call, so only a cancel during the loop
		// stops it.
		transferStatus = 0;
		itemsTransferred = 0;
		try {
			// If configuredNetworks is null, this loop throws NullPointerException. The outer
			// catch then sets status 4, and the finally still reports completion.
			for (WifiConfiguration configuredNetwork : configuredNetworks) {

				boolean replicationResult = false;
				// Returning inside the try still runs the finally, so completion is reported with
				// status 3.
				if (isCancelled()){
					return;
				}

				try {
					JSONObject jsoSetting = new JSONObject();

					jsoSetting.put("setting.wifi.networkid", configuredNetwork.networkId);
					jsoSetting.put("setting.wifi.ssid", configuredNetwork.SSID);
					jsoSetting.put("setting.wifi.bssid", configuredNetwork.BSSID);
					jsoSetting.put("setting.wifi.hiddenssid", configuredNetwork.hiddenSSID);
					// BitSet.toString stores each set as text of its set bit indexes, for example
					// "{0, 2}".
					jsoSetting.put("setting.wifi.allowed.authalgorithms", configuredNetwork.allowedAuthAlgorithms.toString());
					jsoSetting.put("setting.wifi.allowed.groupciphers", configuredNetwork.allowedGroupCiphers.toString());
					jsoSetting.put("setting.wifi.allowed.keymanagment", configuredNetwork.allowedKeyManagement.toString());
					jsoSetting.put("setting.wifi.allowed.pairwiseciphers", configuredNetwork.allowedPairwiseCiphers.toString());
					jsoSetting.put("setting.wifi.allowed.protocols", configuredNetwork.allowedProtocols.toString());
					jsoSetting.put("setting.wifi.presharedkeys", configuredNetwork.preSharedKey);
					jsoSetting.put("setting.wifi.priority", configuredNetwork.priority);
					jsoSetting.put("setting.wifi.status", configuredNetwork.status);
					jsoSetting.put("setting.wifi.wep.keyindex", configuredNetwork.wepTxKeyIndex);

					JSONArray wepKeys = new JSONArray();
					for (String wepKey : configuredNetwork.wepKeys) {
						wepKeys.put(wepKey);
					}
					jsoSetting.put("setting.wifi.wep.keys", wepKeys);
					jioSetting = new JioSettingObject(jsoSetting);
					replicationResult = client.sendObject(jioSetting);
				} catch (Exception ex) {
					log.warn("JioSettingManager", "problem replicating wifiConfiguration: "+configuredNetwork);
					transferStatus = 4;
				}

				// Progress is reported for every network but counts only successful sends. With
				// three networks where the second fails, the listener receives 1, 1, 2.
				count = itemsTransferred;
				if (replicationResult) {
					itemsTransferred++;
					count = itemsTransferred;
				}
				listener.transferClassItemProgress(10, count);
			}
		} catch (Exception e) {
			log.warn("JioSettingManager", "problem replicating settings: " + e.toString());
			transferStatus = 4;
		} finally {
			// Runs on every exit path, including cancel and the outer exception, so completion is
			// always reported.
			listener.transferCompleteForDataClass(10, transferStatus);
		}
	}

	protected boolean isCancelled() {
		return transferStatus == 3;
	}

	@Override
	public void cancelTransfer2() {
		log.info("JioSettingManager", "CANCEL TRANSFER");
		transferStatus = 3;
	}

	@Override
	public void resetTransfer() {
		log.debug("JioSettingManager", "RESET TRANSFER was mClassItemsTransferred=" +
				itemsTransferred +
				", mBytesTransferred=" +
				bytesTransferred);
		itemsTransferred = 0;
		bytesTransferred = 0;
		itemsProcessed =0;
	}


	@Override
	public synchronized void startTransfer(JioTransferObject transferObject) {

		if (!isPermissionGranted()) {
			log.warn("JioSettingManager", "Permission is required");
		} else {
			// If applyWifiConfiguration throws, the counters are not incremented and the exception
			// goes to the caller.
			JioSettingObject wifiConfiguration = (JioSettingObject) transferObject;
			applyWifiConfiguration(wifiConfiguration);
			itemsTransferred++;
			itemsProcessed++;
			//number of items to process is set in the count function
			log.debug("JioSettingManager", "handleObjectReceived: mDataManagerInterface="+listener);
			processReceivedObjects();
			log.debug("JioSettingManager", "handleObjectReceived: processed "+itemsProcessed +
					", transferred "+itemsTransferred +" of "+classItemsTotal);
		}
	}

	/**
	 * Copies the listed fields into a fresh configuration and adds it with status DISABLED,
	 * whatever status was received. BSSID is set only when one was received. saveConfiguration
	 * runs after addNetwork to persist the list.
	 */
	private void applyWifiConfiguration(JioSettingObject wifiConfiguration) {
		WifiConfiguration conf = createWifiConfiguration();
		conf.networkId = wifiConfiguration.getNetworkId();
		conf.SSID = wifiConfiguration.getSsid();
		String bssid = wifiConfiguration.getBssid();
		if (bssid != null) {
			conf.BSSID = bssid;
		}
		conf.hiddenSSID = wifiConfiguration.isHiddenSsid();
		conf.allowedAuthAlgorithms = wifiConfiguration.getAllowedAuthAlgorithms();
		conf.allowedGroupCiphers = wifiConfiguration.getAllowedGroupCiphers();
		conf.allowedKeyManagement = wifiConfiguration.getAllowedKeyManagement();
		conf.allowedPairwiseCiphers = wifiConfiguration.getAllowedPairwiseCiphers();
		conf.allowedProtocols = wifiConfiguration.getAllowedProtocols();
		conf.priority = wifiConfiguration.getPriority();
		conf.status = WifiConfiguration.Status.DISABLED;

		WifiManager wifiManager = (WifiManager) JioSwitchApplication.getAppContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.addNetwork(conf);
		wifiManager.saveConfiguration();

	}

	/**
	 * Overridable factory; applyWifiConfiguration gets its new configuration object only through
	 * this method.
	 */
	protected WifiConfiguration createWifiConfiguration() {
		return new WifiConfiguration();
	}

}
