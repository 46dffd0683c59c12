package app.sharing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

@SuppressLint("NewApi")
public class AppSharing implements HotspotStateListener, HotspotEventListener, SharingEventListener {

	/**
	 * Static and shared with SharingServer and ServerUrlNotifier; start() overwrites it, so URLs
	 * built afterwards use the port of the last start.
	 */
	public static int port = 9100;
	private static HotspotManager hotspotManager;
	private static String hotspotName;
	private static String hotspotPassword;
	private SharingServer server;
	static Context appContext;
	/**
	 * Set when a stop is requested during a download. While it is true, runOnMainThread drops
	 * every hotspot notification and StopDelayTask retries the stop.
	 */
	static boolean quitRequested;
	private static boolean sharingActive = false;
	private static AppSharing instance = new AppSharing();

	public static AppSharing getInstance() {

		return instance;
	}

	// Configuration options with default values
	String serverUrl = "http:/192.168.43.1:" + port + "/";
	String appName = "Application";
	protected final Handler mainHandler = new Handler();
	SharingCallbacks callbacks = new SharingCallbacksAdapter(this);
	SharingStatusListener statusListener = new SharingStatusForwarder(this);

	private AppSharing() {
	}

	/**
	 * Replaces any running server with a new one on the given port but does not bring up the
	 * hotspot. The fields are static, so the last call wins. It must run before
	 * startAppSharingHotSpot, which reads appContext and hotspotPassword.
	 */
	public void start(String hotspotName, String hotspotPassword, int port,
			Context appContext) throws IOException {
		Log.d("AppSharing", "AppSharing hotspotName: " + hotspotName
				+ " hotspotPassword: *** port: " + port);
		this.appContext = appContext;
		this.hotspotName = hotspotName;
		this.hotspotPassword = hotspotPassword;
		this.port = port;
		this.serverUrl = "http://192.168.43.1:" + this.port + "/";

		if (server != null)
			server.stop();

		server = new SharingServer(this, port);

		server.setListener(this);
		quitRequested = false;

	}

	public void setStatusListener(SharingStatusListener listener) {
		Log.d("AppSharing", "setHotSpotStatusListener");

		statusListener = listener;
	}

	public void setAppName(String applicationName) {
		Log.d("AppSharing", "setDownloadAppName applicationName: "
				+ applicationName);

		appName = applicationName;
	}

	private void startSharing() {
		startHotSpot();
	}

	private void stopServer() {
		Log.d("AppSharing", "stopServer");
		if (server != null)
			server.stop();
	}

	private void startHotSpot() {
		Log.d("AppSharing", "startHotSpot");
		hotspotManager = new HotspotManager(appContext);

		// An empty password gives an open network. hotspotPassword must not be null here.
		boolean needsPassword = !hotspotPassword.equals("");
		hotspotManager.enableHotspot(hotspotName, hotspotPassword, this,
				needsPassword);
	}

	private void stopHotSpot() {
		Log.d("AppSharing", "stopHotSpot");

		// The existing manager is reused so its enabling thread can be interrupted; a fresh one is
		// made only when none exists.
		if (hotspotManager == null)
			hotspotManager = new HotspotManager(appContext);
		hotspotManager.cancelEnabling(this);
	}

	public void startAppSharingHotSpot() {
		Log.d("AppSharing", "startAppSharingHotSpot");

		sharingActive = true;
		startSharing();

	}

	public void stopAppSharingHotSpot() {
		Log.d("AppSharing", "stopAppSharingHotSpot");
		Log.d("AppSharing",
				"server.isFileDownloading() : " + server.isFileDownloading());

		// A running download keeps the server and hotspot up. Only the state receiver is dropped
		// and the quit flag set, and StopDelayTask retries the stop once onQuitCalled fires.
		if (!server.isFileDownloading()) {
			stopServer();
			stopHotSpot();
		} else {
			hotspotManager.unregisterHotspotReceiver();
			quitRequested = true;
		}
	}

	/**
	 * Providing the path to the original APK of the package
	 * 
	 */

	@SuppressLint("LongLogTag")
	final File getApkFile() {
		// Returns the installed APK of this package, or null if its package info cannot be read.
		File f = null;

		final String basePackageName = appContext.getPackageName();
		final PackageManager pm = appContext.getPackageManager();

		try {
			final ApplicationInfo info = pm.getApplicationInfo(basePackageName,
					0);
			final String apk = info.publicSourceDir;
			Log.d("AppSharing", "getApk "+ apk);
			f = new File(apk);
		} catch (Throwable t) {
			f = null;
		}

		return f;
	}

	@Override
	public void onHotSpotEnabled(boolean enabled) {
		Log.d("AppSharing", "Hot spot enabled");
		runOnMainThread(new ServerUrlNotifier(this));

	}

	@Override
	public void onHotSpotInterrupted() {
		Log.d("AppSharing", "Hot spot interrupted");
		runOnMainThread(new InterruptedNotifier(this));

	}

	/**
	 * Get local IP address of the device.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress();

						// Takes the first non-loopback address containing "192.168". IPv6
						// addresses contain ':' and are skipped.
						if (ip.indexOf(':') < 0 && ip.indexOf("192.168") >= 0) {
							return ip;
						}

					}
				}
			}
		} catch (Exception ex) {
		}
		// Used when no interface matches or enumeration throws.
		return "192.168.43.1";
	}

	@Override
	public void onHotSpotProgress(boolean progress) {
		Log.d("AppSharing", "Hot spot progress");
		runOnMainThread(new ProgressNotifier(this));

	}

	@Override
	public void onHotSpotCancelled() {
		Log.d("AppSharing", "Hot spot cancel");
		runOnMainThread(new CancelNotifier(this));

	}

	private static void runOnMainThread(Runnable run) {
		// Notifications are dropped while a quit is pending.
		if (Looper.getMainLooper() != null && !quitRequested)
			new Handler(Looper.getMainLooper()).post(run);

	}

	@Override
	public void onQuitCalled() {
		Log.d("AppSharing", "appSharingQuitCalled : " + quitRequested);

		// Retries the stop after 5000 ms; StopDelayTask acts only if quitRequested is still set
		// then.
		mainHandler.postDelayed(new StopDelayTask(this), 5000);

	}
}
