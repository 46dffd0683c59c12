/*
 * Android service that collects transfer reports as TransferLog objects, keeps them in an
 * in-memory queue mirrored to the private file "transfer.json", and posts them as JSON to a box
 * endpoint or a server endpoint depending on the current network. onCreate registers a
 * connectivity receiver and loads the queue; onStartCommand reloads it, checks the network and
 * picks sticky or non-sticky restart. Callers build one log at a time with startLogging, the add
 * methods and stopLogging, which closes the log, queues it and saves the queue. Posting runs on a
 * new thread through LogPostTask, and results reach the single registered ResponseCallback.
 */
package com.zenlerio.jio.switchapp.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.network.BoxSslContexts;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ServerSslContexts;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.model.NetworkStatus;
import com.zenlerio.jio.switchapp.model.TransferLog;
import com.zenlerio.jio.switchapp.ui.ReportSendingActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferLogService extends Service {
	static final Logger LOG = Logger.getInstance();
	private final static String TAG = "TransferLogService";

	/**
	 * Matches connectivity-change broadcasts; it is used with networkReceiver when onCreate
	 * registers it.
	 */
	private final IntentFilter							connectivityFilter				= new IntentFilter(
																				ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Built with a reference to this service, registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver							networkReceiver					= new NetworkReceiver(this);
	/**
	 * Lets onDestroy unregister only after a registration has happened, and only once.
	 */
	private boolean										isNetworkReceiverRegistered;
	/**
	 * Last network snapshot; null until the first checkConnectionStatus replaces it.
	 */
	private NetworkStatus							currentNetworkStatus;
	private boolean										isOnOpenNetwork;
	boolean													isOnBoxNetwork;
	/**
	 * The log being built; non-null only between startLogging and stopLogging, and every add
	 * method ignores its input while it is null.
	 */
	private TransferLog								transferLog;
	/**
	 * Closed logs waiting to be posted; null until loadQueueFromFile first runs, after which this
	 * class only ever assigns it a list.
	 */
	ArrayList<TransferLog>								logQueue;
	/**
	 * Only one listener is held; each new non-null registration replaces the previous one.
	 */
	ResponseCallback										listener;
	private final IBinder binder					= new TransferLogBinder(this);
	/**
	 * postLogsToServer and postLogsToBox return early while this is true; nothing in this class
	 * assigns it.
	 */
	boolean													isPosting;

	/**
	 * Package-private so it can be triggered from outside the lifecycle methods; onStartCommand
	 * also calls it on every start.
	 */
	final void checkConnectionStatus()
	{
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// On Android this returns null when no network is active; the value goes to NetworkStatus
		// unchanged.
		NetworkInfo mobInfo = conMgr.getActiveNetworkInfo();

		NetworkStatus networkUpdate = new NetworkStatus(mobInfo);
		LOG.debug(TAG, "checkConnectionStatus: network update: " + networkUpdate);

		if (networkUpdate.isWifi())
		{
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			LOG.debug(TAG, "checkConnectionStatus: wifiInfo: " + wifiInfo);
			// Only Wi-Fi snapshots get a network name, taken from the current connection's SSID.
			networkUpdate.setActiveNetworkName(wifiInfo.getSSID());
		}

		LOG.debug(TAG, "checkConnectionStatus: network update: " + networkUpdate
				+ ", mCurrentNetworkStatus: " + currentNetworkStatus);

		// The two flags change only when the snapshot differs from the stored one; otherwise they
		// keep their earlier values.
		if (networkUpdate.isDifferentFrom(currentNetworkStatus))
		{
			currentNetworkStatus = networkUpdate;
			isOnBoxNetwork = currentNetworkStatus.isConnectedBox();
			isOnOpenNetwork = currentNetworkStatus.isConnectedMobile();
		}

		// Runs on every check while either flag is set, not only when the network changes, so
		// queued logs are retried each time.
		if (isOnBoxNetwork || isOnOpenNetwork)
		{
			handleNetworkConnectionChange();
		}
	}

	private void handleNetworkConnectionChange()
	{
		LOG.debug(TAG, "handleNetworkConnectionChange: listener=" + listener);
		LOG.debug(TAG, "handleNetworkConnectionChange: mLogQueue=" + logQueue);

		// When the report screen is the listener, server posting is left out here and only a box
		// post can happen.
		if ((listener == null) || !(listener instanceof ReportSendingActivity))
		{
			sendLogs(true);
		}
		else
		{
			sendLogs(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{

		LOG.debug(TAG, "onCreate: mLogQueue=" + logQueue);

		// The receiver is registered before the queue is loaded, so connectivity changes from this
		// point on are delivered.
		registerConnectionListener();
		loadQueueFromFile();

		LOG.debug(TAG, "onCreate: mLogQueue=" + logQueue);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		LOG.info(TAG, "onStartCommand(" + intent + ',' + flags + ',' + startId + ')');
		// Does nothing when the queue already holds logs; otherwise the file is read again.
		loadQueueFromFile();
		LOG.debug(TAG, "onStartCommand(" + intent + ',' + flags + ',' + startId + ") mLogQueue="
				+ logQueue);

		// May start posting at once if the device is already on a box or open network.
		checkConnectionStatus();

		int result;

		// START_NOT_STICKY only when the queue is empty and the finished preference is true; for
		// example, an empty queue with the preference false still returns START_STICKY so the
		// service is restarted.
		if ((logQueue == null) || logQueue.isEmpty())
		{
			if (JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.finished", false))
			{
				LOG.debug(TAG, "onStartCommand(" + intent + ',' + flags + ',' + startId
						+ ") START_NOT_STICKY");
				result = START_NOT_STICKY;
			}
			else
			{
				LOG.debug(TAG, "onStartCommand(" + intent + ',' + flags + ',' + startId
						+ ") START_STICKY");
				result = START_STICKY;
			}
		}
		else
		{
			LOG.debug(TAG, "onStartCommand(" + intent + ',' + flags + ',' + startId + ") START_STICKY");
			result = START_STICKY;
		}

		return result;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{

		// Unregistering before super.onDestroy keeps the receiver from being called on a destroyed
		// service.
		unregisterConnectionListener();

		super.onDestroy();

		LOG.debug(TAG, "onDestroy");
	}
	
	/**
	 * Idempotent: a second call while a log is open keeps the existing log and its collected data.
	 */
	public synchronized void startLogging()
	{
		LOG.debug(TAG, "startLogging: existing mTransferLog=" + transferLog);

		if (transferLog == null)
		{
			transferLog = new TransferLog();
			transferLog.open();
		}
	}

	/**
	 * report that transfer is being initiated
	 * 
	 * @param destinationDevice
	 * @param listener
	 * @return whether the log was sent or not
	 */
	public boolean sendTransferInitiatedLog(JioPeerDevice destinationDevice, ResponseCallback listener)
	{
		// On a box network this overwrites the listener even with null; off a box network it
		// returns false and changes nothing.
		LOG.debug(TAG, "sendTransferInitiatedLog");

		if (isOnBoxNetwork)
		{
			this.listener = listener;

			// If a log was already open, this reuses it, so the comment is added to that log and
			// it is closed and queued here.
			startLogging();
			addDevice(destinationDevice, "dest", "destinationDevice");
			
			addComment("Transfer initiated");
			// The one-shot log is marked incomplete, queued and saved before the post, so the post
			// sees it in the queue.
			stopLogging(false);

			LOG.warn(TAG, "sendTransferInitiatedLog: postLogsToBox");
			postLogsToBox();

			return true;
		}

		return false;
	}

	/**
	 * Does nothing if no log is open; otherwise it relies on logQueue having been created by
	 * loadQueueFromFile, which onCreate runs.
	 */
	public synchronized void stopLogging(boolean finished)
	{
		LOG.debug(TAG, "stopLogging: was already stopped? " + ((transferLog == null) ? "YES" : "NO"));

		if (transferLog != null)
		{
			if (finished)
			{
				transferLog.markFinished();
			}
			else
			{
				transferLog.markIncomplete();
			}
			
			// Closing before queuing means the queued log is final before the save thread reads
			// the queue.
			transferLog.close();
			
			logQueue.add(transferLog);
			LOG.debug(TAG, "stopLogging: there are now " + logQueue.size() + " logs in the queue");

			// The save runs on its own thread, so the file may be written after this method
			// returns.
			saveQueueToFile();

			// Clearing the field lets the next startLogging open a fresh log.
			transferLog = null;
		}
	}

	public void addListener(ResponseCallback listener)
	{
		LOG.debug(TAG, "addListener: listener=" + listener);

		// A null argument is ignored, so this cannot be used to clear the listener.
		if (listener != null)
		{
			this.listener = listener;
		}
	}

	public void removeListener(ResponseCallback listener)
	{
		LOG.debug(TAG, "removeListener: remove listener=" + listener);

		// Identity comparison: a caller can only clear its own registration, not a listener
		// registered after it.
		if (this.listener == listener)
		{
			this.listener = null;

			LOG.debug(TAG, "removeListener: removed");
		}
	}

	public void sendLogs(boolean sendToServer)
	{
		LOG.debug(TAG, "sendLogs: there are " + ((logQueue == null) ? "-" : logQueue.size())
				+ " logs in the queue, mIsOnBoxNetwork? " + isOnBoxNetwork + ", mIsOnOpenNetwork? "
				+ isOnOpenNetwork + ", mListener=" + listener);

		// A null or empty queue goes to the else branch, which may stop the service.
		if ((logQueue != null) && (logQueue.size() > 0))
		{
			if (isOnBoxNetwork)
			{
				// The preferred SSID is only logged; it does not affect where the logs go.
				String preferredSSID = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid",null);
				LOG.info(TAG,"preferredSSID="+preferredSSID);
				LOG.warn(TAG, "sendLogs: postLogsToBox");
				postLogsToBox();
			}

			// Both posts can be started in one call when both flags are true.
			if (isOnOpenNetwork && sendToServer)
			{
				LOG.warn(TAG, "sendLogs: postLogsToServer");
				postLogsToServer();
			}
		}
		else
		{
			boolean isFinished = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.finished", false);
			LOG.info(TAG, "sendLogs: THERE ARE NO LOGS TO SEND, is snw finished? " + isFinished);

			// With no logs and the finished preference set, the service stops itself; otherwise it
			// stays alive for later logs.
			if (isFinished)
			{
				LOG.warn(TAG, "sendLogs: REQUEST SERVICE TO STOP");
				stopSelf();
			}
		}
	}

	/**
	 * The report screen's post: to the server (true) or the box (false), whatever the network, so that
	 * it gets an answer even when the queue is already empty.
	 */
	public void postTransferLog(boolean toServer)
	{
		if (toServer)
		{
			postLogsToServer();
		}
		else
		{
			postLogsToBox();
		}
	}

	/**
	 * most things that want to drive the TransferLog can call this, but only if
	 * the log is open
	 * 
	 * @param device
	 * @param role
	 * @param deviceType
	 */
	public synchronized void addDevice(JioPeerDevice device, String role, String deviceType)
	{
		LOG.debug(TAG, "addDevice(" + device + ',' + role + ',' + deviceType + ") mTransferLog is "
				+ ((transferLog != null) ? "open" : " NOT OPEN!!!!"));

		if (transferLog != null)
		{
			transferLog.addDevice(device, role, deviceType);
		}
	}

	/**
	 * most things that want to drive the TransferLog can call this, but only if
	 * the log is open
	 * 
	 * @param opSize
	 * @param dataSize
	 */
	public synchronized void addSizes(int dataSize, int opSize)
	{
		if (transferLog != null)
		{
			// Sizes are recorded as source-side counts on the open log.
			transferLog.addSourceCount(dataSize, opSize);
		}
	}

	/**
	 * most things that want to drive the TransferLog can call this, but only if
	 * the log is open
	 * 
	 * @param num
	 * @param opCount
	 */
	public synchronized void addCounts(int num, int opCount)
	{
		if (transferLog != null)
		{
			// Counts are recorded as destination-side counts on the open log.
			transferLog.addDestCount(num, opCount);
		}
	}

	/**
	 * most things that want to drive the TransferLog can call this, but only if
	 * the log is open
	 * 
	 * @param numPackages
	 * @param appName
	 * @param packageCount
	 */
	public synchronized void addInstalledApp(int numPackages, String appName, int packageCount)
	{
		LOG.debug(TAG, "addInstalledApp(" + numPackages + ',' + appName + ',' + packageCount
				+ ") mTransferLog is " + ((transferLog != null) ? "open" : " NOT OPEN!!!!"));

		if (transferLog != null)
		{
			transferLog.addInstalledApp(numPackages, appName, packageCount);
		}
	}

	/**
	 * most things that want to drive the TransferLog can call this, but only if
	 * the log is open
	 * 
	 * @param numPackages
	 * @param packageName
	 * @param size
	 */
	public synchronized void addPreInstalledApp(int numPackages, String packageName, String size)
	{
		LOG.debug(TAG, "addPreInstalledApp(" + numPackages + ',' + packageName + ',' + size
				+ ") mTransferLog is " + ((transferLog != null) ? "open" : " NOT OPEN!!!!"));

		if (transferLog != null)
		{
			transferLog.addPreInstalledApp(numPackages, packageName, size);
		}
	}

	/**
	 * most things that want to drive the TransferLog can call this, but only if
	 * the log is open
	 * 
	 * @param comment
	 */
	public synchronized void addComment(String comment)
	{
		LOG.debug(TAG, "addComment(" + comment + ") mTransferLog is "
				+ ((transferLog != null) ? "open" : " NOT OPEN!!!!"));

		if (transferLog != null)
		{
			transferLog.addComment(comment);
		}
	}

	/*
	 * Jio send log REST API's
	 */

	private void postLogsToServer()
	{
		LOG.info(TAG, "postLogsToServer: there are " + ((logQueue == null) ? "-" : logQueue.size())
				+ " logs in queue");

		// The guard is checked before anything else, so a call made while a post is running is
		// dropped, not delayed.
		if (isPosting)
		{
			LOG.info(TAG, "postLogsToServer: already posting");
			return;
		}

		URL serverLogURL = getTargetURL(1);

		if (serverLogURL == null)
		{
			LOG.warn(TAG, "YOU NEED TO PROVIDE A SERVER URL FOR THE LOG");
			return;
		}

		SSLContext context = null;

		try
		{
			// If creation fails, the context stays null; an HTTPS post with it then fails inside
			// postLog's try block and comes back as status 500.
			context = ServerSslContexts.createServerSslContext();
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		// The final argument true marks this post as going to the server.
		postLogs(serverLogURL, context, true);
	}

	private void postLogsToBox()
	{
		LOG.info(TAG, "postLogsToBox: there are " + ((logQueue == null) ? "-" : logQueue.size())
				+ " logs in queue");

		if (isPosting)
		{
			LOG.info(TAG, "postLogsToBox: already posting");
			return;
		}

		URL serverLogURL = getTargetURL(2);

		if (serverLogURL == null)
		{
			LOG.warn(TAG, "YOU NEED TO PROVIDE A BOX URL FOR THE LOG");
			return;
		}

		SSLContext context = null;

		try
		{
			context = BoxSslContexts.createBoxSslContext();
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		postLogs(serverLogURL, context, false);
	}

	private void postLogs(URL targetURL, SSLContext context, boolean forServer)
	{
		LOG.info(TAG, "postLogs: " + targetURL.getHost());

		// Non-empty queue: a new thread runs LogPostTask with this service, the target and the SSL
		// context.
		if ((logQueue != null) && (logQueue.size() > 0))
		{
			new Thread(new LogPostTask(this,forServer,targetURL,context)).start();
		}
		else
		{
			LOG.warn(TAG, "postLogs: THERE ARE NO LOGS");
			// no logs to send - send something to satisfy the caller

			LOG.debug(TAG, "postLogs: registered listener: " + listener);

			// An empty queue still answers the listener, on the calling thread, with status 204,
			// which isSuccessCode counts as success.
			if (listener != null)
			{
				NetworkResponse response = new NetworkResponse();
				response.setStatusCode(204);
				response.setStatusMessage("there are no logs to send");
				listener.onResponse(response);
			}
			else
			{
				LOG.warn(TAG, "postLogs: no one is listening - save the response?");
			}
		}
	}

	/**
	 * Posts one log and always returns a NetworkResponse instead of throwing: a null serialization
	 * gives 500 without connecting, any exception gives 500 with its message, and otherwise the
	 * real status code, headers and a body are filled in.
	 */
	NetworkResponse postLog(TransferLog transferLog, URL url,
			SSLContext context)
	{
		LOG.info(TAG, "postLog to " + url.getHost() + ": transferLog " + transferLog);

		HttpURLConnection httpUrlConnection = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		NetworkResponse responseObject = new NetworkResponse();

		byte[] logBytes = transferLog.toBytes();

		if (logBytes == null)
		{
			LOG.warn(TAG, "postLog: cannot get bytes from log data: " + transferLog);
			responseObject.setStatusCode(500);
			responseObject.setStatusMessage("cannot get bytes from log data");
		}
		else
		{
			boolean isErrorInData = false;

			try
			{
				httpUrlConnection = (HttpURLConnection) url.openConnection();

				ByteArrayInputStream is = new ByteArrayInputStream(logBytes);

				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setDoInput(true);

				// Connecting and reading each time out after 30 seconds and throw, which the outer
				// catch turns into status 500.
				httpUrlConnection.setConnectTimeout(30000);
				httpUrlConnection.setReadTimeout(30000);
				httpUrlConnection.setRequestMethod("POST");

				httpUrlConnection.setRequestProperty("Content-Type", "application/json");
				httpUrlConnection.setRequestProperty("Accept", "application/json");
				// Asks the server to close the connection after this request, so connections are
				// not reused.
				httpUrlConnection.setRequestProperty("Connection", "close");
				httpUrlConnection.setRequestProperty("Content-Length",
						String.valueOf(logBytes.length));

				// The SSL socket factory is applied only to HTTPS URLs; a plain HTTP URL never
				// reads context, so a null context is harmless there.
				if (httpUrlConnection instanceof HttpsURLConnection)
				{
					HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) httpUrlConnection;
					httpsUrlConnection.setSSLSocketFactory(context.getSocketFactory());
				}

				bos = new BufferedOutputStream(httpUrlConnection.getOutputStream());

				// Copies the in-memory bytes in 8 KB chunks; read returns -1 at the end, which
				// ends the loop.
				byte[] buffer = new byte[8192];
				int bytesRead = 0;

				while ((bytesRead = is.read(buffer)) > -1)
				{
					bos.write(buffer, 0, bytesRead);
				}

				bos.flush();
				is.close();

				// This call sends the request and reads the status line; a connection failure
				// throws into the outer catch.
				int responseCode = httpUrlConnection.getResponseCode();
				LOG.debug(TAG, "postLog: HTTP response code: " + responseCode);
				responseObject.setStatusCode(responseCode);
				responseObject.setHeaders(httpUrlConnection.getHeaderFields());

				InputStream err = null;

				try
				{
					// HttpURLConnection returns null here when there is no error body, for example
					// on a 200 response.
					err = httpUrlConnection.getErrorStream();
				}
				catch (Exception e1)
				{
					isErrorInData = true;
				}

				try
				{
					if (err != null)
					{
						bis = new BufferedInputStream(err);
						String responseString = new String(readStream(bis));

						LOG.debug(TAG, "postLog: error responseString=" + responseString);

						responseObject.setBody(responseString);
						err.close();
						// An error body was found, so the normal body read below will not replace
						// it.
						isErrorInData = false;
					}
					else
					{
						// no error body, so the regular response body is kept
						isErrorInData = true;
					}
				}
				catch (Exception e)
				{
					// error stream could not be read
				}

				InputStream is1 = null;

				try
				{
					// HttpURLConnection throws here for error statuses such as 404 or 500; the
					// exception is swallowed and the error body kept.
					is1 = httpUrlConnection.getInputStream();

					if (is1 != null)
					{
						bis = new BufferedInputStream(is1);
						String responseString = new String(readStream(bis));

						LOG.debug(TAG, "postLog: responseString=" + responseString);

						// The normal body is used only when no error body was read, or when
						// reading the error stream failed.
						if (isErrorInData)
						{
							responseObject.setBody(responseString);
						}

						is1.close();
					}
				}
				catch (Exception e)
				{
					// no input stream
				}

				// Only 200, 201, 202 and 204 skip this, so a 203 or a redirect status also gets
				// the reason phrase as its status message.
				if (!isSuccessCode(responseCode))
				{
					// bad response from server
					String responseMessage = httpUrlConnection.getResponseMessage();

					responseObject.setStatusMessage(responseMessage);
					LOG.warn(TAG, "postLog: bad response code from server " + responseCode + ", "
							+ responseMessage);
				}
			}
			catch (Exception e2)
			{
				// The exception message may be null, so the status message can be null too.
				responseObject.setStatusCode(500);
				responseObject.setStatusMessage(e2.getMessage());
				LOG.warn(TAG, "postLog: error in posting " + e2.toString());
				e2.printStackTrace();
			}
			finally
			{
				// bis holds only the last stream wrapped; each underlying stream was already
				// closed after it was read.
				if (bis != null)
				{
					try
					{
						bis.close();
					}
					catch (IOException e)
					{
					}
				}

				if (bos != null)
				{
					try
					{
						bos.close();
					}
					catch (IOException e)
					{
					}
				}

				if (httpUrlConnection != null)
				{
					httpUrlConnection.disconnect();
				}
			}
		}

		return responseObject;
	}

	/**
	 * 
	 * @param endpoint
	 *            1 for the server log, 2 for the box log
	 * @return the url to use, or null
	 */
	private URL getTargetURL(int endpoint)
	{
		String targetURL = null;

		// 1 selects the server URL and 2 the box URL; any other value logs a warning and yields
		// null.
		switch (endpoint)
		{
			case 1:
				targetURL = getServerLogURL();
				break;
			case 2:
				targetURL = getBoxLogURL();
				break;

			default:
				LOG.warn(TAG, "getTargetURL(" + endpoint + ") UNKNOWN END POINT");
		}

		if (targetURL != null)
		{
			try
			{
				return new URL(targetURL);
			}
			catch (MalformedURLException e)
			{
				LOG.warn(TAG, "getTargetURL(" + endpoint + ") problem with url [" + targetURL + "] : "
						+ e.toString());
			}
		}

		return null;
	}

	private String getBoxLogURL()
	{
		String address = JioSwitchApplication.getBoxUrl();
		LOG.debug(TAG, "getBoxLogURL boxPath=" + address);
		// If getBoxUrl returns null, the string becomes "null/snw/users/1/transferlogs". That has
		// no protocol, so getTargetURL returns null.
		String url = String.format("%s/snw/users/1/transferlogs", address);

		return url;
	}

	private String getServerLogURL()
	{
		String address = JioSwitchApplication.getServerUrl();
		LOG.debug(TAG, "getServerLogURL serverPath=" + address);
		// A null server address gives "null/snw/mob/reports/transfer", which also has no protocol,
		// so getTargetURL returns null.
		String url = String.format("%s/snw/mob/reports/transfer", address);

		return url;
	}

	boolean isSuccessCode(int responseCode)
	{
		// Any other code, such as 206 or 301, counts as a failure.
		return ((responseCode == 200) || (responseCode == 201) || (responseCode == 202) || (responseCode == 204));
	}

	/**
	 * Reads until read returns 0 or -1 and returns all bytes; the caller still owns and must close
	 * the input stream.
	 */
	private byte[] readStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = null;
		byte[] buffer = new byte[2048];
		int row = 0;
		try
		{
			bos = new ByteArrayOutputStream();
			while ((row = in.read(buffer)) > 0)
			{
				bos.write(buffer, 0, row);
			}
			return bos.toByteArray();
		}
		finally
		{
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/*
	 * Save queue and restore queue to local storage.
	 */
	final synchronized void deleteQueueFile()
	{
		// Only deletes the private file; the in-memory queue is not touched.
		boolean isDeleted = JioSwitchApplication.getAppContext().deleteFile("transfer.json");

		LOG.warn(TAG, "deleteQueueFile: deleted queue file transfer.json? " + isDeleted);
	}

	final synchronized void saveQueueToFile()
	{
		// An empty or null queue writes nothing, so whatever transfer.json already holds stays on
		// disk.
		if ((logQueue != null) && (logQueue.size() > 0))
		{
			SaveQueueTask saveQueueTask = new SaveQueueTask(this);

			// Each call starts its own thread to write the file.
			new Thread(saveQueueTask).start();
		}
		else
		{
			LOG.warn(TAG, "saveQueueToFile: THERE ARE NO LOGS");
		}
	}

	private void loadQueueFromFile()
	{
		// The file is read only when the queue is null or empty, so logs already in memory are
		// never replaced by the file's contents.
		if ((logQueue == null) || (logQueue.size() <= 0))
		{

			// read from file
			FileInputStream in = null;

			try
			{
				in = JioSwitchApplication.getAppContext().openFileInput("transfer.json");

				byte[] data = readStream(in);
				// The file is decoded as UTF-8 before being parsed as a JSON array.
				String dataReadFromFile = new String(data, "UTF-8");
				logQueue = parseLogs(dataReadFromFile);

				LOG.debug(TAG, "loadQueueFromFile: " + logQueue);

			}
			catch (FileNotFoundException e1)
			{
				LOG.warn(TAG, "loadQueueFromFile: file not found, there are no logs queued");
			}
			catch (RuntimeException re)
			{
				LOG.warn(TAG, "loadQueueFromFile: need permission? " + re.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{

				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			// After this, logQueue is non-null on every path, including a missing or unreadable
			// file.
			if (logQueue == null)
			{
				logQueue = new ArrayList<TransferLog>();
			}
		}
		else
		{
			LOG.info(TAG, "loadQueueFromFile: mLogQueue=" + logQueue);
		}
	}

	/**
	 * @param dataReadFromFile
	 * @return the logs parsed from the JSON array, empty if there is no data
	 */
	private ArrayList<TransferLog> parseLogs(String dataReadFromFile)
	{
		ArrayList<TransferLog> logs = new ArrayList<TransferLog>();

		// A null or empty string skips parsing and returns an empty list.
		if ((dataReadFromFile != null) && !dataReadFromFile.isEmpty())
		{
			try
			{
				JSONArray jsonArray = new JSONArray(dataReadFromFile);
				int arrayLen = jsonArray.length();

				for (int i = 0; i < arrayLen; i++)
				{
					try
					{
						// A bad entry is skipped and the rest are kept; for example, [{...}, 5,
						// {...}] yields two logs, because getJSONObject throws for the number.
						JSONObject jsonLog = jsonArray.getJSONObject(i);
						TransferLog tLog = new TransferLog(jsonLog);

						LOG.info(TAG, "jioLogObj: " + tLog.toString());

						logs.add(tLog);
					}
					catch (JSONException e)
					{
						LOG.debug(TAG, "problem reading log from JSON: " + e.toString());
					}
				}
			}
			catch (JSONException e)
			{
				LOG.warn(TAG, "cannot parse logs: " + e.toString());
			}
		}

		return logs;
	}

	/*
	 * Connection utils
	 */

	private boolean registerConnectionListener()
	{

		// For CONNECTIVITY_ACTION registerReceiver returns the current sticky intent or null.
		Intent intent = registerReceiver(getNetworkReceiver(), connectivityFilter);
		LOG.info(TAG, "registerConnectionListener: intent=" + intent);
		isNetworkReceiverRegistered = true;
		return intent != null;
	}

	private void unregisterConnectionListener()
	{
		LOG.info(TAG, "unregisterConnectionListener: mNetworkBroadcastReceiverRegistered? "
				+ isNetworkReceiverRegistered);

		if (isNetworkReceiverRegistered)
		{
			try
			{
				// Exceptions from unregistering, such as for a receiver that is not registered,
				// are swallowed.
				unregisterReceiver(networkReceiver);
			}
			catch (Exception e)
			{
			}

			isNetworkReceiverRegistered = false;
		}
	}

	BroadcastReceiver getNetworkReceiver()
	{
		// Returns the same instance that onCreate registers and onDestroy unregisters.
		return networkReceiver;
	}
}
