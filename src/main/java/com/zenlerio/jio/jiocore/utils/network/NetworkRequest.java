/*
 * Runs one HTTP request on the executing thread, retrying until it gets a final answer, and
 * reports that answer through a ResponseCallback. Each attempt in run goes through
 * makeNetworkRequest: it picks an SSL context by network type, builds the URL, opens and
 * configures the connection, sends the headers and body, and packs the reply into a
 * NetworkResponse. run then decides from the status whether to report, follow a redirect or sleep
 * and retry. The running thread is kept in a volatile field so that another thread can interrupt
 * it.
 */
package com.zenlerio.jio.jiocore.utils.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.IoUtils;

public class NetworkRequest implements Runnable {
	private static final Logger log = Logger.getInstance();

	private String url;
	private Proxy proxy;
	private HashMap<String, String> headers;
	private String body;
	private String method;
	private String tag;
	private ResponseCallback callback;
	/**
	 * 2 marks a box request and 1 an open one. Any other value, including the default 0, uses
	 * neither bundled SSL context and is never matched by NetworkManager.interruptRequests.
	 */
	private int networkType;
	/**
	 * Caps attempts, not just retries: with 10, at most 10 requests go out. A value of 0 or less
	 * sends none and reports failure at once.
	 */
	private int maxRetries = 10;
	/**
	 * Set by run while it executes and cleared when it ends, so NetworkManager can interrupt the
	 * worker from another thread; volatile makes that write visible there.
	 */
	private volatile Thread thread;
	private NetworkResponse forcedResponse;

	public NetworkRequest(String url, Proxy proxy, HashMap<String, String> headers, String tag,
			ResponseCallback callback) {
		this.url = url;
		this.proxy = proxy;
		this.headers = headers;
		this.tag = tag;
		this.callback = callback;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * The format depends on the method set at call time, so setMethod must come first; with no
	 * method yet, the JSON form is used. For GET, {a="x y", b=null} gives "a=x+y": null values are
	 * dropped with no separator, values are URL-encoded and keys are not. Pair order follows
	 * HashMap iteration. Null or empty params leave the body unchanged.
	 */
	public void setParams(HashMap<String, String> params) {

		if ((params == null) || (params.isEmpty())) {
			// nothing to do
			return;
		}

		StringBuilder builder = new StringBuilder();
		Set<Entry<String, String>> entries = params.entrySet();

		if ("GET".equals(getMethod())) {
			for (Entry<String, String> entrie : entries) {
				if ((builder.length() > 0) && (entrie.getValue() != null)) {
					// params
					builder.append("&");
				}

				try {
					String key = entrie.getKey();
					String paramValue = entrie.getValue();
					log.debug("NetworkRequest", "key: " + key + ", value: " + paramValue);

					if (paramValue != null) {
						builder.append(key).append("=").append(URLEncoder.encode(paramValue, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					log.info("NetworkRequest", "problem preparing param string: " + e.toString());
				}
			}

			body = builder.toString();
		} else {
			JSONObject object = new JSONObject();
			for (Entry<String, String> entrie : entries) {
				if (builder.length() > 0) {
					// params
					builder.append("&");
				}

				String key = entrie.getKey();
				String paramValue = entrie.getValue();
				log.debug("NetworkRequest", "key: " + key + ", value: " + paramValue);

				if (paramValue != null) {
					try {
						object.put(key, paramValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			body = object.toString();
		}

	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setNetworkType(int type) {
		this.networkType = type;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public String getMethod() {
		return method;
	}

	public String getTag() {
		return this.tag;
	}

	public String getUrl() {
		return this.url;
	}

	public Thread getThread() {
		return this.thread;
	}

	public boolean isBoxNetwork() {
		return this.networkType == 2;
	}

	public boolean isOpenNetwork() {
		return this.networkType == 1;
	}

	/**
	 * A listed 2xx status or 304 calls onSuccess. A client error calls onFailure with the
	 * response, and a sixth redirect calls onFailure with null. Every other result, including a
	 * redirect and the status 0 from an I/O failure, keeps any cookie, sleeps 3 s and counts an
	 * attempt, so 10 failing attempts spend 30 s asleep. At most one callback runs.
	 */
	@Override
	public void run() {
		// get reference to thread, for possible interrupt later
		this.thread = Thread.currentThread();

		int retryCount = 0;
		URL currentUrl = null;
		NetworkResponse response = null;
		int redirects = 0;

		try {
			// A malformed URL fails at once with a null response, before any attempt is made.
			currentUrl = new URL(url);
		} catch (MalformedURLException e) {
			log.info("NetworkRequest", "run: ERROR: bad server url: " + e.toString());

			if (callback != null) {
				callback.onFailure(tag, null);
			}

			this.thread = null;
			return;
		}

		while (retryCount < maxRetries) {

			// interrupted() also clears the flag. Breaking here leaves retryCount below
			// maxRetries, so the request ends with no callback. The exception is an interrupt
			// during the sleep after the last attempt: then the loop ends by count and onFailure
			// runs.
			if (Thread.interrupted()) {
				// our stop flag has been set, so leave...
				break;
			}

			response = makeNetworkRequest(method, currentUrl, proxy, headers, body, retryCount, tag, callback);

			if (forcedResponse != null) {
				response = forcedResponse;
			}

			if (response.isSuccess() || response.isNotModified()) {
				log.debug("NetworkRequest", "run: GOOD response from network");

				if (callback != null) {
					callback.onSuccess(tag, response);
				}

				break;
			} else {
				// This includes the 400 set by makeNetworkRequest for SSL setup errors and
				// unknown hosts, so those are not retried.
				if (response.isClientError()) {
					// retrying will not change the outcome
					log.debug("NetworkRequest", "run: BAD request to server, no sense in retrying");

					if (callback != null) {
						callback.onFailure(tag, response);
					}
					break;
				}

				if (response.isRedirect()) {
					// Redirects also use up attempts, because this branch falls through to the
					// sleep below.
					redirects++;

					if (redirects > 5) {
						// probably just looping in a redirect loop, so leave
						// now
						log.info("NetworkRequest", "run: ERROR too many redirects, stopping here");

						if (callback != null) {
							callback.onFailure(tag, null);
						}
						break;
					}

					currentUrl = response.getRedirectUrl();
					log.debug("NetworkRequest", "run: REDIRECT TO " + currentUrl.toExternalForm());
				}

				// The cookie from this reply is sent on the next attempt. headers is the caller's
				// own map, stored without copying, so the Cookie entry is added to that map.
				String cookie = response.getCookie();

				if (cookie != null) {
					// save in headers
					if (headers == null) {
						headers = new HashMap<String, String>();
					}
					headers.put("Cookie", cookie);
				}

				log.debug("NetworkRequest", "run: NEED TO RETRY, BAD response from network");
				sleep(3 * 1000);
				retryCount++;
			}
		}

		log.debug("NetworkRequest", "completed retryCount=" + retryCount);

		// Reached with a failure only when attempts ran out, because every break above leaves
		// retryCount below maxRetries.
		if (retryCount >= maxRetries) {
			// then we completely failed
			if (callback != null) {
				callback.onFailure(tag, null);
			}
		}

		// no longer executing, so clear thread
		this.thread = null;
	}

	/**
	 * Never throws; every failure becomes a response. SSL and unknown-host errors get status 400.
	 * Other exceptions leave status 0, and run retries them.
	 */
	private NetworkResponse makeNetworkRequest(String method, URL url, Proxy proxy, HashMap<String, String> headers,
			String body, int retryCount, String tag, ResponseCallback callback) {
		log.debug(
				"NetworkRequest",
				"makeNetworkRequest(" + method + "," + url + "," + proxy + "," + headers + "," + body + ","
						+ retryCount + "," + tag + "," + callback + ")");

		NetworkResponse response = new NetworkResponse();

		URLConnection connection = null;
		try {
			// A new SSL context, with a fresh certificate read, is built for each attempt.
			// Keystore or certificate errors are caught below and end run with onFailure.
			SSLContext sslContext = createSslContext();

			URL currentUrl = buildUrl(method, url, body);

			log.debug("NetworkRequest", method + " request : " + currentUrl.toExternalForm());
			connection = openConnection(sslContext, currentUrl, proxy);

			configureConnection(connection, method);

			// Headers must be set before writeBody, which connects; a connected URLConnection
			// rejects new request properties.
			applyHeaders(connection, headers);

			writeBody(method, connection, body);

			int responseCode = getResponseCode(connection);
			log.debug("NetworkRequest", "responseCode : " + responseCode);
			String responseMessage = getResponseMessage(connection);
			log.debug("NetworkRequest", "responseMessage : " + responseMessage);
			String responseBody = readResponseBody(connection);
			log.debug("NetworkRequest", "responseBody : " + responseBody);
			String redirectUrl = connection.getHeaderField("Location");
			log.debug("NetworkRequest", "redirectTo : " + redirectUrl);
			String cookie = connection.getHeaderField("Set-Cookie");
			log.debug("NetworkRequest", "cookie : " + cookie);

			response.setStatusCode(responseCode);
			response.setStatusMessage(responseMessage);
			response.setBody(responseBody);
			response.setRedirectUrl(redirectUrl);
			response.setCookie(cookie);
			response.setTag(tag);

			Map<String, List<String>> rspHeaders = connection.getHeaderFields();
			log.debug("NetworkRequest", "rspHeaders : " + rspHeaders);
			response.setHeaders(rspHeaders);
		} catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException
				| CertificateException e) {
			log.info("NetworkRequest", "SSL problem reading from network, won't retry: " + e.toString());
			response.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
			response.setBody(e.toString());
		} catch (UnknownHostException e) {
			log.info("NetworkRequest", "problem reading from network, won't retry: " + e.toString());
			response.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
			response.setBody(e.toString());
		} catch (Exception e) {
			log.info("NetworkRequest", "problem reading from network: " + e.toString());
			response.setBody(e.toString());
		} finally {
			// Runs on every path. connection is still null when the failure came before
			// openConnection, such as an SSL setup error.
			disconnect(connection);
		}

		return response;
	}

	/**
	 * Type 2 gets the box context and type 1 the server context. Any other type returns null, and
	 * openConnection then keeps the platform's default socket factory.
	 */
	private SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		SSLContext sslContext = null;

		if (isBoxNetwork()) {
			log.debug("NetworkRequest", "box network is required - get box SSL context");
			sslContext = BoxSslContexts.createBoxSslContext();
		}

		if (isOpenNetwork()) {
			log.debug("NetworkRequest", "open network is required - get server SSL context");
			sslContext = ServerSslContexts.createServerSslContext();
		}

		return sslContext;
	}

	/**
	 * A given proxy applies to this connection only. The custom socket factory is set only for
	 * https URLs, so a plain http URL ignores sslContext.
	 */
	private URLConnection openConnection(SSLContext sslContext, URL currentUrl, Proxy proxy) throws IOException {
		URLConnection connection;
		if (proxy != null) {
			connection = currentUrl.openConnection(proxy);
		} else {
			connection = currentUrl.openConnection();
		}

		if ((connection instanceof HttpsURLConnection) && (sslContext != null)) {
			// now tell the connection what socket factory to use
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		return connection;
	}

	private void disconnect(URLConnection connection) {
		if (connection != null) {
			((HttpURLConnection) connection).disconnect();
		}
	}

	private URL buildUrl(String method, URL url, String body) throws MalformedURLException {
		URL currentUrl = url;

		if (method.equals("POST")) {
			// the params are sent in the body
		} else {
			if ((body != null) && (body.trim().length() != 0)) {
				// not a post request, so append the params to the url
				String urlStr = currentUrl.toExternalForm();

				log.debug("NetworkRequest", "urlStr=" + urlStr);

				boolean valuesAlreadyAdded = urlStr.contains("?");
				if (valuesAlreadyAdded) {
					urlStr = urlStr + "&" + body;
					log.debug("NetworkRequest", "with ? urlStr=" + urlStr);
				} else {
					urlStr = urlStr + "?" + body;
					log.debug("NetworkRequest", "without ? urlStr=" + urlStr);
				}

				currentUrl = new URL(urlStr);
			}
		}
		return currentUrl;
	}

	private void applyHeaders(URLConnection connection, HashMap<String, String> headers) {
		if (headers != null) {
			Set<Entry<String, String>> entries = headers.entrySet();

			for (Entry<String, String> entry : entries) {
				String name = entry.getKey();
				String value = entry.getValue();
				connection.setRequestProperty(name, value);
			}
		}
	}

	/**
	 * For a POST with a body, Content-Length counts UTF-8 bytes, not characters: "é" sets 2.
	 * Getting the output stream connects. Every other case, including a POST with a null body,
	 * connects explicitly and sends no output.
	 */
	private void writeBody(String method, URLConnection connection, String body) throws IOException {
		if (method.equals("POST") && (body != null)) {
			byte[] bytes = body.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			byte[] encodedParameters = bytes;

			OutputStream os = connection.getOutputStream();
			IoUtils.writeBytes(os, encodedParameters);
		} else {
			connection.connect();
		}
	}

	/**
	 * 30000 ms gives 30 s each for connecting and reading. doOutput is enabled only for POST, and
	 * writeBody needs it to get an output stream; all of this must happen before the connection is
	 * made.
	 */
	private void configureConnection(URLConnection connection, String method) throws ProtocolException {
		// set connectTimeout and readTimeout value
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);

		connection.setDoOutput(method.equalsIgnoreCase("POST"));
		connection.setDoInput(true);

		setRequestMethod(connection, method);
	}

	private void setRequestMethod(URLConnection connection, String method) throws ProtocolException {
		((HttpURLConnection) connection).setRequestMethod(method);
	}

	private int getResponseCode(URLConnection connection) throws IOException {
		return ((HttpURLConnection) connection).getResponseCode();
	}

	private String getResponseMessage(URLConnection connection) throws IOException {
		return ((HttpURLConnection) connection).getResponseMessage();
	}

	/**
	 * HttpURLConnection's input stream throws for error statuses such as 404, so the body then
	 * comes from the error stream. Bytes are decoded with the platform's default charset. If the
	 * error stream fails too, the fixed text in error becomes the body.
	 */
	private String readResponseBody(URLConnection connection) {
		final String error = "Cannot read response stream";
		String body = null;
		try {
			byte[] buffer = IoUtils.readBytes(connection.getInputStream());
			if (buffer != null) {
				body = new String(buffer);
			}
		} catch (Exception e1) {
			// fall back to the error stream
			try {
				byte[] errorBuf = IoUtils.readBytes(getErrorStream(connection));
				if (errorBuf != null) {
					body = new String(errorBuf);
				} else {
					body = null;
				}
			} catch (Exception e) {
				log.debug("NetworkRequest", "getResponseBody(): problem reading ERROR response: " + e.toString());
				body = error;
			}
		}
		return body;
	}

	private InputStream getErrorStream(URLConnection connection) {
		return ((HttpURLConnection) connection).getErrorStream();
	}

	@Override
	public String toString() {
		String string = null;
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(tag == null ? "-" : tag);
		builder.append(",");
		builder.append(method == null ? "-" : method);
		builder.append(",");
		builder.append(url == null ? "-" : url);
		builder.append(",");
		builder.append(proxy == null ? "-" : proxy.toString());
		builder.append(",");
		builder.append(headers == null ? "-" : headers.toString());
		builder.append(",");
		builder.append(tag == null ? "-" : tag);
		builder.append(",");
		builder.append(callback == null ? "-" : callback.toString());
		builder.append(",");
		builder.append(body == null ? "-" : body);
		builder.append("]");
		string = builder.toString();
		return string;
	}

	/**
	 * An interrupt ends the pause early, and the interrupt flag is set again for the caller.
	 */
	private void sleep(long delayMillis) {
		// Restoring the flag lets the interrupted() check at the top of run's loop see it.
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			// fall through
			Thread.currentThread().interrupt();
		}
	}
}
