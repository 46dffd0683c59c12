package app.sharing;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;

import java.util.List;

/**
 * Removes the saved Wi-Fi networks whose SSID passes HotspotNetworkController.isSsidValid. A null
 * list means there is nothing to remove.
 */
class HotspotNetworkRemover implements Runnable {
	final HotspotManager manager;
	
	HotspotNetworkRemover(HotspotManager manager) {
		this.manager = manager;
		
	}
	
	@Override
	public void run() {
		List<WifiConfiguration> configurations = manager.wifiManager.getConfiguredNetworks();
		if (configurations == null) {
			Log.d("HotspotNetwork", "removeHotspotNetworks: no configured networks");
		} else {
			for (WifiConfiguration c : configurations) {
				if (!HotspotNetworkController.isSsidValid(c.SSID)) {
					continue;
				}
				Log.d("HotspotNetwork", "removeHotspotNetworks: "+c.SSID+" / "+c.networkId);
				// Each result is only logged; a failed removal does not stop the loop.
				boolean removed = manager.wifiManager.removeNetwork(c.networkId);
				Log.e("HotspotNetwork",
						"removeHotspotNetworks: " + c.SSID
								+ " was removed? " + (removed ? "YES" : "NO"));
			}
		}
	}
}
