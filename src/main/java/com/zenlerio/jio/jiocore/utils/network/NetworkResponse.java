/*
 * Holds the outcome of one HTTP attempt and classifies its status for NetworkRequest's retry loop.
 * makeNetworkRequest fills the setters from the connection. The is- methods sort a status into
 * success, not-modified, redirect or client error. Anything else, including the default 0, matches
 * none of them and so is retried.
 */
package com.zenlerio.jio.jiocore.utils.network;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.zenlerio.jio.jiocore.utils.Logger;

public class NetworkResponse {
	private static final Logger log = Logger.getInstance();

	private int statusCode;
	private String statusMessage;
	private String body;
	private Map<String, List<String>> headers;
	private URL redirectUrl;
	private String cookie;
	private String tag;

	public NetworkResponse() {
		super();
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public void setStatusMessage(String message) {
		this.statusMessage = message;
	}

	public void setBody(String response) {
		this.body = response;
	}

	public String getBody() {
		return this.body;
	}

	/**
	 * Looks up the exact key in the map from the connection. A single value is returned as is;
	 * several are joined the way Arrays.toString does, so ["a", "b"] gives "[a, b]". A missing
	 * name or a null map gives null.
	 */
	public String getHeader(String name) {
		String value = null;

		if ((headers != null) && (headers.containsKey(name))) {
			List<String> headerList = headers.get(name);

			if (headerList.size() == 1) {
				value = headerList.get(0);
			} else {
				Object[] array = headerList.toArray();
				value = Arrays.toString(array);
			}
		}

		return value;
	}

	public void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	public URL getRedirectUrl() {
		return this.redirectUrl;
	}

	/**
	 * A null or malformed value leaves the field unchanged, which is null on a new response; a
	 * malformed value is only logged.
	 */
	public void setRedirectUrl(String url) {
		try {
			if (url != null) {
				this.redirectUrl = new URL(url);
			}
		} catch (MalformedURLException e) {
			log.info("NetworkResponse", "bad redirect url value \"" + url + "\": " + e.toString());
		}
	}

	public String getCookie() {
		return this.cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Only 200, 201, 202 and 204 count; other 2xx codes, such as 206, are retried by
	 * NetworkRequest.
	 */
	public boolean isSuccess() {
		if ((this.statusCode == HttpURLConnection.HTTP_OK) || (this.statusCode == HttpURLConnection.HTTP_CREATED)
				|| (this.statusCode == HttpURLConnection.HTTP_ACCEPTED)
				|| (this.statusCode == HttpURLConnection.HTTP_NO_CONTENT)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNotModified() {
		if (this.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only 301, 302 and 303 count; 307 and 308 fall through, and NetworkRequest retries the same
	 * URL.
	 */
	public boolean isRedirect() {
		if ((this.statusCode == HttpURLConnection.HTTP_MOVED_PERM)

				|| (this.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)

				|| (this.statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The list also holds the server codes 501 and 505. It leaves out some 4xx codes, such as 408,
	 * and NetworkRequest retries those.
	 */
	public boolean isClientError() {
		// then not likely anything we can do to fix the server or the request
		// so give up
		if ((this.statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
				|| (this.statusCode == HttpURLConnection.HTTP_BAD_METHOD)
				|| (this.statusCode == HttpURLConnection.HTTP_CONFLICT)
				|| (this.statusCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE)
				|| (this.statusCode == HttpURLConnection.HTTP_FORBIDDEN)
				|| (this.statusCode == HttpURLConnection.HTTP_GONE)
				|| (this.statusCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
				|| (this.statusCode == HttpURLConnection.HTTP_LENGTH_REQUIRED)
				|| (this.statusCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE)
				|| (this.statusCode == HttpURLConnection.HTTP_NOT_FOUND)
				|| (this.statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
				|| (this.statusCode == HttpURLConnection.HTTP_PRECON_FAILED)
				|| (this.statusCode == HttpURLConnection.HTTP_PROXY_AUTH)
				|| (this.statusCode == HttpURLConnection.HTTP_REQ_TOO_LONG)
				|| (this.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				|| (this.statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
				|| (this.statusCode == HttpURLConnection.HTTP_VERSION)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Response code: " + this.statusCode + ", message: " + this.statusMessage + ", body: " + this.body;
	}
}
