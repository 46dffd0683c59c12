/*
 * Downloads one app's install file on a worker thread and reports to JioAppsListActivity through
 * its sendMessage. The task builds the file URL against either the box or the server base URL, and
 * resumes from a partial file by sending its length in an X-Range header. It writes the body to
 * the path from appMonitorService while posting byte counts in batches. onPostDownload then checks
 * the SHA-256 hash, sets the app state, and removes the app from the index-aligned downloadQueue
 * and futures lists. When no futures remain, the last task to finish shuts down the shared
 * executor and resets the screen.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.network.BoxSslContexts;
import com.zenlerio.jio.jiocore.utils.network.ServerSslContexts;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Task to download an app file from the server or the box
 * 
 */
public class AppDownloadTask implements Runnable {

	/**
	 * The task changes this shared object's state, id and file path, then pushes it back to the
	 * service and the activity.
	 */
	private final JioAppObject appObject;
	final JioAppsListActivity listActivity;
	/**
	 * Used only for logging; progress percentages are computed from appObject.getFileSize().
	 */
	private long totalFileSize;

	public AppDownloadTask(JioAppsListActivity listActivity,
			JioAppObject appObject, long totalfilesize) {
		this.listActivity = listActivity;
		this.appObject = appObject;
		totalFileSize = totalfilesize;
	}

	@Override
	public void run() {

		JioAppsListActivity.logger.info("totalfilesize run ",
				String.valueOf(totalFileSize));
		BufferedInputStream in = null;
		FileOutputStream out = null;
		URL url = null;
		URLConnection urlc = null;
		File dir = null;
		JioAppsListActivity.logger.info("JioAppsListActivity",
				"AppDownloadTask currently downloading app: "
						+ appObject.getPackageName() + " : "
						+ "state=" + appObject.getState());
		// Despite the name, this is the target file. Its existence and length decide whether a
		// resume is attempted.
		dir = listActivity.appMonitorService.getAppInstallFile(appObject);

		try {
			int count = 0;
			String url_file = null;
			long length = 0;
			long progress = 0;
			int percent = 0;

			String pin = "-1";
			// The store id falls back to "-1" and is appended as a sid query parameter. Example:
			// "apps/a.apk" becomes "apps/a.apk?sid=-1", and "a.apk?v=2" becomes
			// "a.apk?v=2&sid=-1".
			pin = JioSwitchApplication.getStringPreference(
					"com.zenlerio.jio.jioswitch.store_id", pin);
			url_file = appObject.getAppFile();
			if (url_file.contains("?"))
				url_file = url_file + "&sid=" + pin;
			else
				url_file = url_file + "?sid=" + pin;

			if (listActivity.onBox) {
				url = new URL(JioSwitchApplication.getBoxUrl());
			} else {
				url = new URL(JioSwitchApplication.getServerUrl());
			}

			// url_file is resolved relative to the base, so a path that starts with "/" replaces
			// the base path and keeps only its host.
			url = new URL(url, url_file);

			JioAppsListActivity.logger.info("JioAppsListActivity",
					"AppDownloadTask file url: " + url.toExternalForm());
			urlc = url.openConnection();

			// Only HTTPS connections get a custom socket factory, chosen by the same
			// onBox flag as the base URL.
			if (urlc instanceof HttpsURLConnection) {
				if (listActivity.onBox) {
					SSLContext context = BoxSslContexts
							.createBoxSslContext();
					((HttpsURLConnection) urlc).setSSLSocketFactory(context
							.getSocketFactory());
				} else {
					SSLContext context = ServerSslContexts
							.createServerSslContext();
					((HttpsURLConnection) urlc).setSSLSocketFactory(context
							.getSocketFactory());
				}
			}

			((HttpURLConnection) urlc).setRequestMethod("GET");
			urlc.setRequestProperty("Connection", "close");
			String rangeSpec = null;
			JioPeerDevice localDevice = JioReplicationEngine.getLocalDevice();
			// A resume is attempted only when a partial file exists and the app id already equals
			// its raw id. The offset is the file's current length in bytes, so 3,000,000 bytes on
			// disk sends X-Range 3000000.
			if (dir.exists() && appObject.getAppId() == appObject.getAppIdRaw()) {
				length = dir.length();
				rangeSpec = Long.toString(length);
			}
			if (rangeSpec != null) {
				urlc.setRequestProperty("X-Range", rangeSpec);
			}
			urlc.setRequestProperty("X-SNW-DEVICE",
					localDevice.toHeaderString());

			urlc.setDoInput(true);
			urlc.setDoOutput(false);
			urlc.connect();

			int respCode = ((HttpURLConnection) urlc).getResponseCode();
			String respMsg = ((HttpURLConnection) urlc).getResponseMessage();
			// A missing Content-Length header makes Long.valueOf throw a NumberFormatException.
			// That exception is caught by the RuntimeException branch and the download ends as
			// failed.
			Long filesize = Long.valueOf(urlc.getHeaderField("Content-Length"));
			JioAppsListActivity.logger.info("JioAppsListActivity",
					"AppDownloadTask responseCode=" + respCode
							+ ", responseMessage=" + respMsg);

			if (respCode == 200) {
				// 200 OK received
				appObject.setAppId(appObject.getAppIdRaw());
				// State 3 is stored before any bytes arrive, and a zero-byte progress message
				// makes the screen show the download as started.
				appObject.setState(3);
				listActivity.sendMessage(new Object[] { 4, appObject, 0 });
				listActivity.appMonitorService.updateApp(appObject);
				long len = appObject.getFileSize();
				JioAppsListActivity.logger.debug("JioAppsListActivity",
						"AppDownloadTask save file to " + dir);
				// a full download overwrites the file, a partial one is appended
				if (len == filesize) {
					out = new FileOutputStream(dir);
				} else {
					out = new FileOutputStream(dir, true);
				}

				in = new BufferedInputStream(urlc.getInputStream());
				byte data[] = new byte[81920];

				// the percentage includes the bytes already on disk
				progress = length;
				long size;
				while ((size = in.read(data)) != -1) {
					// An interrupt, such as the one from shutdownNow, is checked between reads.
					// The download ends as failed, and finally still closes the streams.
					if (Thread.currentThread().isInterrupted()) {
						onPostDownload(null);
						return;
					}
					out.write(data, 0, (int) size);
					count += size;
					progress += size;

					// Example: 3,000,000 resumed bytes plus 3,000,000 new bytes of 12,000,000
					// gives 50.
					percent = (int) (progress * 100 / appObject
							.getFileSize());

					// With full 81,920-byte reads, a report goes out every seventh read, since 7 ×
					// 81,920 = 573,440 is the first total to reach 512,000.
					if (count >= 512000) {
						// report the bytes received since the last update
						listActivity.sendMessage(new Object[] { 4,
								appObject, (int) count, percent });
						count = 0;

					}

				}
				// The remainder under 512,000 bytes is sent here, so the byte totals on the
				// activity add up to everything received.
				if (count > 0) {
					// report the bytes received since the last update
					listActivity.sendMessage(new Object[] { 4,
							appObject, (int) count, percent });
					count = 0;
				}
				out.close();
				JioAppsListActivity.logger.info("post dwnldtask ",
						"progress " + percent + " app " + appObject.getAppName());
				onPostDownload(dir.getAbsolutePath());
				return;

			} else if (respCode == 404) {
				// app no longer exists! let user know.

				JioAppsListActivity.logger.info("JioAppsListActivity",
						"AppDownloadTask: "
								+ "let user know that the app is no longer available");
			} else if (respCode == 304) {
				// 304 Not Modified
				JioAppsListActivity.logger.info(
						"JioAppsListActivity",
						"AppDownloadTask: "
								+ "let user know they have the most up to date version already");
			}
			// A 404, a 304 or any other non-200 code is treated the same as a failed download.
			onPostDownload(null);
			return;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
			JioAppsListActivity.logger.info("JioAppsListActivity",
					"saveQueueToFile: need permission? " + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlc != null)
				((HttpURLConnection) urlc).disconnect();
		}
		// Reached only after an exception, so the app is reported as failed and removed from the
		// queue like any other ending.
		onPostDownload(null);
		JioAppsListActivity.logger.info("downloadfailed for ", "appname "
				+ appObject.getAppName());
	}

	/**
	 * 
	 * This method performs operations after the download ends
	 * 
	 * @param path
	 *            - download path
	 */
	private void onPostDownload(String path) {
		JioAppsListActivity.logger.debug("JioAppsListActivity",
				"AppDownloadTask:onPostDownload, file downloaded to " + path);

		if (null != path) {
			// arg 2 marks a received file and arg 0 a failure. For arg 0, the handler shows
			// "interrupted" in the notification.
			listActivity.sendMessage(new Object[] { 5, appObject, 2 });
			appObject.setFilePath(path);
			File file = new File(path);
			String hashfile = listActivity.computeSha256(file);
			String hashServer = appObject.getSha256();
			// A missing hash on either side counts as a mismatch. The app is set to state 8 and
			// its download is cleared, while a match sets state 4.
			if (hashfile == null || hashServer == null
					|| !hashfile.equals(hashServer)) {
				JioAppsListActivity.logger.info("AppDownloadTask:onPostDownload APP ERROR",
						"sha256 not matched " + "hashfile " + hashfile
								+ "hashServer " + hashServer);
				appObject.setState(8);
				listActivity.appMonitorService.clearAppDownload(appObject);
			} else {
				appObject.setState(4);
				appObject.setAppId(appObject.getAppIdRaw());
			}
		} else {
			listActivity.sendMessage(new Object[] { 5, appObject, 0 });
			JioAppsListActivity.logger.info("JioAppsListActivity",
					"AppDownloadTask:onPostDownload APP ERROR: "
							+ "no file downloaded" + "appname "
							+ appObject.getAppName());

			// States 9 and 2 set elsewhere are preserved; every other state becomes 8.
			if (appObject.getState() != 9
					&& appObject.getState() != 2) {
				appObject.setState(8);
			}
		}

		// The service and the screen see the final state before the app leaves the queue.
		listActivity.appMonitorService.updateApp(appObject);

		listActivity.updateAppState(appObject);
		if (listActivity.downloadQueue != null) {
			// futures and downloadQueue stay index-aligned. The raw id must be queued,
			// because indexOf returns -1 otherwise and remove(-1) throws
			// IndexOutOfBoundsException.
			int index = listActivity.downloadQueue.indexOf(appObject.getAppIdRaw());

			JioAppsListActivity.futures.remove(index);

			listActivity.downloadQueue.remove(index);

		}

		// Only the task that empties futures runs this block. It posts the completed notification,
		// stops and drops the executor, clears the queue, resets the fragment with message 13 and
		// marks the application idle.
		if (JioAppsListActivity.futures.isEmpty()) {
			listActivity.sendMessage(new Object[] { 5, appObject, 1 });
			listActivity.downloadExecutor.shutdownNow();
			listActivity.downloadQueue.clear();
			listActivity.downloadExecutor = null;
			listActivity.sendMessage(new Object[] { 13, null });
			JioSwitchApplication.setAppIdle();

		}

		JioAppsListActivity.logger.debug(
				"JioAppsListActivity",
				"AppDownloadTask:onPostDownload"
						+ ", downloading next app? queue is "
						+ (listActivity.downloadQueue == null ? "empty" : listActivity.downloadQueue
								.size()));
	}

}
