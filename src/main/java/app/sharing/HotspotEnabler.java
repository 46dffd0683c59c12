package app.sharing;

import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Background task started by enableHotspot. It reports through the listener unless a cancel was
 * recorded in state.
 */
class HotspotEnabler implements Runnable {
	final HotspotManager manager;
	final String hotspotName;
	final String password;
	final boolean secured;
	final HotspotStateListener listener;
	final long startTime;
	
	HotspotEnabler(HotspotManager manager, String hotspotName, String password, 
			boolean secured, HotspotStateListener listener, long startTime) {
		this.manager = manager;
		this.hotspotName = hotspotName;
		this.password = password;
		this.secured = secured;
		this.listener = listener;
		this.startTime = startTime;
	}
	
	@Override
	public void run() {
		boolean done = false;
		Log.d("HotspotNetwork", "enable.run: hotspotName=" + hotspotName + ", password=***");
		// Later steps replace this with ENABLED, FAILED or CANCELLED.
		HotspotManager.state = HotspotManager.ENABLING;
		// Client Wi-Fi is turned off first; the result is only logged, not checked.
		if (manager.wifiManager.isWifiEnabled()) {
			Log.d("HotspotNetwork", "enable.run: Wifi is ENABLED - will disable it");
			boolean disabled = manager.wifiManager.setWifiEnabled(false);
			Log.d("HotspotNetwork", "enable.run: Wifi is now disabled? " + disabled);
		}
		// before enabling, it must be disabled if is enabled for any reason 
		if (manager.isHotspotEnabled()) {
			Log.d("HotspotNetwork", "enable.run: a HotSpot is ENABLED - will disable it before starting again");
			manager.disableHotspot();
		}
		// log whether CHANGE_NETWORK_STATE and WRITE_SETTINGS are granted
        int permWrite = android.support.v4.content.ContextCompat.checkSelfPermission(manager.context, "android.permission.CHANGE_NETWORK_STATE");
		Log.e("HotspotNetwork",
				"enable: hasPermission to CHANGE_NETWORK_STATE? "
						+ (permWrite == PackageManager.PERMISSION_GRANTED
								? "YES" : "NO"));
        permWrite = android.support.v4.content.ContextCompat.checkSelfPermission(manager.context, "android.permission.WRITE_SETTINGS");
		Log.e("HotspotNetwork",
				"enable: hasPermission to WRITE_SETTINGS? "
						+ (permWrite == PackageManager.PERMISSION_GRANTED
								? "YES" : "NO"));
		// on API 23 and newer, log whether system settings may be written
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	boolean canWrite = Settings.System.canWrite(manager.context);
    		Log.e("HotspotNetwork",
    				"enable: Settings.System.canWrite(this)? "
    						+ canWrite);
        }
        // to enable the hotspot ...
		Method s = manager.findMethod("setWifiApEnabled", 
				new Class[]{WifiConfiguration.class, boolean.class});
		if (s != null) {
			// Checked again after the disable above. An AP still on counts as ENABLED with its old
			// settings, not the requested name and password.
			boolean enabled = manager.isHotspotEnabled();
			Log.i("HotspotNetwork", "enable: AP currently enabled? " + enabled);
			if (!enabled) {
				WifiConfiguration c = manager.createConfiguration(hotspotName, password, secured);
				// Turns the AP on with the new config; a missing or non-Boolean result counts as
				// failure.
				boolean changed = manager.invokeBooleanMethod(s, false, new Object[]{c, true});
				if (changed) {
					done = manager.waitForHotspotState(listener, true);
					Log.i("HotspotNetwork",
							"enable: setWifiApEnabled - ENABLED? "
									+ (done ? "YES" : "NO") + ", hotspot name="
									+ hotspotName + ", password=***");
				} else {
					HotspotManager.state = HotspotManager.FAILED;
				}
			} else {
				HotspotManager.state = HotspotManager.ENABLED;
				done = true;
			}
		} else {
			Log.e("HotspotNetwork", "HOTSPOT CONTROL NOT SUPPORTED ON THIS DEVICE");
			HotspotManager.state = HotspotManager.FAILED;
		}
		Log.d("HotspotNetwork", "enable: " + HotspotManager.getStateText());
		// if it has been cancelled while enabling, the listener is not notified
		if (HotspotManager.state == HotspotManager.CANCELLING
				|| HotspotManager.state == HotspotManager.CANCELLED) {
		} else {
			// The listener hears the result even when done is false, and the receiver is
			// registered either way.
			listener.onHotSpotEnabled(done);
			// register event listeners for reasons like: "user manually turned off his hot spot"
			manager.registerHotspotReceiver(listener);
			
		}
		// Clearing this also ends the wait loop in cancelEnabling.
		manager.enablingThread = null;
		Log.d("HotspotNetwork",
				"DONE: AFTER "+((System.currentTimeMillis() - startTime) / 1000.0f)
						+ "Sec HOTSPOT " + hotspotName + "/"
						+ "***" + " IS " + (done ? "" : "NOT ")
						+ "ENABLED");		
	}
}
