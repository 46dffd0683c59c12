package app.sharing;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Drives the Wi-Fi access point through reflected WifiManager methods. The receiver, context and
 * state are static, so every instance shares them.
 */
public class HotspotManager {
	private static BroadcastReceiver stateReceiver = null;
	WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	static Context context;
	/**
	 * Holds one of the constants below. It is 0 before the first change, which getStateText
	 * reports as UNKNOWN.
	 */
	static int state;
	Thread enablingThread;
	
	// state
	public static final int 
		DISABLING = 10,
		DISABLED = 11,	
		ENABLING = 12,
		ENABLED = 13,
		FAILED = 14,
		
		CANCELLING = 20,
		CANCELLED = 21;		
	
	/**
	 * Creates a instance.
	 * Connectivity Manager and wifi manager instances will be retrieved.
	 * 
	 * @param context
	 */
	public HotspotManager(Context context) {
		// Overwrites the shared context that every instance uses to register and unregister the
		// receiver.
		HotspotManager.context = context;
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Create a hotspot network with the given parameters.
	 * 
	 * @param ssid name of the network
	 * @param passwd password to access the network. Only needed if password is true.
	 * @param l HotspotStateListener that should be notified about status of the network.
	 * @param password if true, the password must be provided for client devices to join.
	 */
	@SuppressLint("NewApi")
	public void enableHotspot(final String ssid, final String passwd, final HotspotStateListener l, final boolean password) {
		final long start = System.currentTimeMillis();
		Log.d("HotspotNetwork", "enable: listener="+l+", mEnablingThread="+enablingThread);
		// Runs on its own thread because enabling can poll for up to 200 × 250 ms, about 50 s.
		enablingThread = new Thread(new HotspotEnabler(this, ssid, passwd, password, l, start));
		enablingThread.setName("HOTSPOT ENABLING");
		enablingThread.start();
		
	}
	
	/**
	 * Unregister receivers
	 */
	public void unregisterHotspotReceiver() {
		// Does nothing if no receiver is registered. An error while unregistering is ignored and
		// leaves the field set.
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
				stateReceiver = null;
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Cancels enabling progress
	 */
	public void cancelEnabling(final HotspotStateListener listener) {
		Log.e("HotspotNetwork",
				"cancel listener=" + listener + ", mEnablingThread=" + enablingThread);
		// stop listening for changes of the active hot spot
		unregisterHotspotReceiver();
		
		// request a stop of the enabling process 
		state = CANCELLING;
		if (enablingThread != null) {
			enablingThread.interrupt();
			Log.e("HotspotNetwork",
					"cancel mEnablingThread iterrupted? "
							+ (enablingThread == null ? "-" : enablingThread.isInterrupted()));
			// Waits in 100 ms steps. It ends once the interrupt flag reads as set or the enabler
			// has cleared enablingThread on finishing.
			while (enablingThread != null && !enablingThread.isInterrupted()) {
				Log.e("HotspotNetwork", "cancel: wait for interruption");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		
		Log.e("HotspotNetwork",
				"cancel mEnablingThread iterrupted? "
						+ (enablingThread == null ? "-" : enablingThread.isInterrupted()));		
		Log.e("HotspotNetwork", "cancel: "+getStateText()+" now disable");
		// actively disable the hot spot if it was (being) enabled	
		disableHotspot();
		Log.e("HotspotNetwork", "cancel: let listener know");
		// Called on the caller's thread after disabling, whether or not disabling succeeded.
		listener.onHotSpotCancelled();
	}
	
	/**
	 * Disables hotspot
	 * 
	 * @return true if it could be disabled
	 */
	@SuppressLint("LongLogTag")
	public boolean disableHotspot() {
		// Returns false when the setter is missing, no active config is found, the call does not
		// report true, or the AP is still on after polling.
		boolean done = false;
		Log.d("HotspotNetwork", "disable");
		
		Method s = findMethod("setWifiApEnabled", WifiConfiguration.class,
				boolean.class);
		if (s != null) {
			WifiConfiguration current = getActiveConfig();
			Log.d("HotspotNetwork", "disable: current active config: "+current);
			if (current != null) {
				// Passes the active config with false to switch the AP off; a missing result
				// counts as false.
				Boolean changed = invokeBooleanMethod(s, false, current, false);
				if (changed) {
					done = waitForHotspotState(null, false);
					Log.d("HotspotNetwork",
							"disable: setWifiApEnabled - DISABLED? "
									+ (done ? "YES" : "NO"));
				} else {
					Log.e("HotspotNetwork",
							"disable: setWifiApEnabled - DISABLE - could not be invoked");
				}
			} else {
				Log.e("HotspotNetwork",
						"disable: setWifiApEnabled - DISABLE - could not get current config");
			}
			// Saved hotspot networks are removed in the background whenever the setter exists, even
			// if disabling failed.
			removeHotspotNetworks();
		}
		return done;
	}
	

	private void removeHotspotNetworks() {
		new Thread(new HotspotNetworkRemover(this)).start();
	}
	
	/**
	 * Checks if hotspot is enabled
	 * 
	 * @return true if enabled, false otherwise
	 */
	public boolean isHotspotEnabled() {
		Method m = findMethod("isWifiApEnabled");
		// A missing method counts as not enabled; a missing or non-Boolean result counts as enabled.
		return m != null && invokeBooleanMethod(m, true);
	}
	
	

		
		/**
		 * Returns null unless the getter yields a WifiConfiguration.
		 */
		private WifiConfiguration getActiveConfig() {
			WifiConfiguration result = null;
			Method g = findMethod("getWifiApConfiguration");
			Object c = g == null ? null : invokeMethod(g);
			if (c instanceof WifiConfiguration) {
				result = (WifiConfiguration) c;
			}
			return result;
		}
		
		// create a config
		WifiConfiguration createConfiguration(String ssid, String password,
				boolean secure) {
			// Both kinds allow WPA and RSN with CCMP and TKIP pairwise ciphers. Secure networks
			// use WPA_PSK with the password as the pre-shared key; open ones use key management
			// NONE.
			WifiConfiguration c = new WifiConfiguration();
			c.SSID = ssid;
			c.priority = 99;
			c.status = WifiConfiguration.Status.ENABLED;
			c.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			c.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			c.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			c.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			c.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			c.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			if (secure) {
				c.preSharedKey = password;
				
				c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				c
						.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.CCMP);
				c.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			} else {
				c
						.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				c
						.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
			}
			return c;
		}

		/**
		 * Polls isWifiApEnabled every 250 ms, up to 200 times (about 50 s), until it equals
		 * enabledState. Then it records the outcome in state.
		 */
		boolean waitForHotspotState(HotspotStateListener l, boolean enabledState) {
			boolean done = false;
			Log.d("HotspotNetwork", "waitForHotspotState: target state = "+(enabledState ? "ENABLED" : "DISABLED"));
			Method ena2 = findMethod("isWifiApEnabled");
			if (ena2 != null) {
				boolean interruption = false;
				int i = 0;
				do {
					// The default is the opposite of the target, so a failed call never counts as
					// reaching it.
					boolean ena = invokeBooleanMethod(ena2, !enabledState);
					done = ena == enabledState;
					if (!done) {
						// force the current thread to wait a little bit
						try {
							Thread.sleep(250);	// wait a bit
						} catch (InterruptedException e) {
							// An interrupt ends polling after this pass; the listener still gets
							// one more progress call.
							interruption = true;
							Log.e("HotspotNetwork", "waitForHotspotState: interrupted? "+true);
						}
						if (l != null)
							l.onHotSpotProgress(ena);
					}
					
					if (done)
						break;
				} while (++i < 200 && !interruption);
				Log.d("HotspotNetwork", "waitForHotspotState("+enabledState+"): done? "+done+", interrupted? "+interruption);
				if (done) {
					state = enabledState ? ENABLED : DISABLED;
				} else {
					// An interrupt during cancelling becomes CANCELLED; every other miss is
					// FAILED.
					if (interruption)
						state = state == CANCELLING ? CANCELLED : FAILED;
					else 
						state = FAILED;
				}
				Log.d("HotspotNetwork", "waitForHotspotState: "+getStateText()+" after "+i+" attempts");
			} else {
				state = FAILED;
			}
			return done;
		}
		
		public static String getStateText() {
			String stateText = "UNKNOWN";
			switch (state) {
			case DISABLING:
				stateText = "HOTSPOT DISABLING";
				break;
			case DISABLED:
				stateText = "HOTSPOT DISABLED";
				break;
			case ENABLING:
				stateText = "HOTSPOT ENABLING";
				break;
			case ENABLED:
				stateText = "HOTSPOT ENABLED";
				break;
			case FAILED:
				stateText = "HOTSPOT FAILED";
				break;
			case CANCELLING:
				stateText = "HOTSPOT CANCELLING";
				break;
			case CANCELLED:
				stateText = "HOTSPOT CANCELLED";
				break;
			}
			return stateText;
		}
		
		// find a method
		Method findMethod(String name, Class<?>... params) {
			// Returns null and logs when this device's WifiManager has no public method with this
			// name and signature.
			Method m = null;
			try {
				m = wifiManager.getClass().getMethod(name, params);
				Log.d("HotspotNetwork", "getMethod: METHOD \""+ name + "\": "+m);
			} catch (NoSuchMethodException e) {
				Log
						.e("HotspotNetwork", "getMethod: METHOD \""
								+ name + "\" IS NOT DECLARED ON THIS DEVICE");
			}
			return m;
		}

		// calling a java.lang.reflect.Method which returns boolean and is used
		// to check a certain state
		Boolean invokeBooleanMethod(Method method, Boolean defaultValue,
				Object... params) {
			assert method != null;
			assert defaultValue != null;
			assert params != null;
			// A null or non-Boolean result, including a failed call, yields defaultValue.
			Boolean result = defaultValue;
			Object o = invokeMethod(method, params);
			if (o != null && o instanceof Boolean) {
				result = (Boolean) o;
			}
			return result;
		}

		// calling a java.lang.reflect.Method which returns something
		private Object invokeMethod(Method method, Object... params) {
			assert method != null;
			Object result = null;
			try {
				// Any reflection failure is logged and yields null.
				method.setAccessible(true);
				result = method.invoke(wifiManager, params);
			} catch (IllegalArgumentException e) {
				Log.e("HotspotNetwork", "invokeMethod(" + method + ") problem? "
						+ e.toString());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.e("HotspotNetwork", "invokeMethod(" + method + ") problem? "
						+ e.toString());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e("HotspotNetwork", "invokeMethod(" + method + ") problem? "
						+ e.toString() + ", message: " + e.getMessage()
						+ ", cause: " + e.getCause() + ", target exception: "
						+ e.getTargetException());
				for (StackTraceElement st : e.getStackTrace()) {
					Log
							.e(
									"HotspotNetwork",
									"invokeMethod("
											+ method
											+ ") "
											+ st.getClassName()
											+ ", "
											+ st.getFileName()
											+ ", "
											+ st.getMethodName()
											+ ", "
											+ st.getLineNumber()
											+ ", " + st.toString());
				}
				e.printStackTrace();
			}
			return result;
		}

		final void registerHotspotReceiver(HotspotStateListener l) {
			// Fires on every AP state change; the receiver decides whether it was an interruption.
			// Any earlier receiver is unregistered before the static reference is replaced.
			IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
			unregisterHotspotReceiver();
			stateReceiver = new HotspotStateReceiver(this, l);
			context.registerReceiver(stateReceiver, filter);
		}
}
