package app.sharing;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import fi.iki.elonen.NanoHTTPD;

/**
 * A small HTTP server that listens on its port from construction until stop. Each request is
 * passed to serve, and the HttpResponse it returns is sent back. The HTTP work itself (sockets,
 * parsing, one thread per connection) is done by NanoHTTPD.
 */
public class HttpServer {

	private final Engine engine;
	private SharingEventListener listener;
	/**
	 * Number of response bodies being sent right now.
	 */
	private int bodiesInProgress;

	/**
	 * Binds the port and starts listening at once.
	 * 
	 * @param rootDir the directory the server serves from; serve decides what it sends
	 * @throws IOException when the port cannot be bound
	 */
	public HttpServer(int port, File rootDir) throws IOException {
		engine = new Engine(port);
		engine.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	/**
	 * Answers one request. Subclasses override it; this one answers "404 Not Found".
	 * 
	 * @param uri the decoded path, e.g. "/downloadAPK/"
	 * @param method "GET", "POST", ...
	 * @param header the request headers, names in lower case
	 * @param parms the query and form parameters
	 * @param files for uploads, the temporary file each upload was stored in
	 */
	public HttpResponse serve(String uri, String method, Properties header, Properties parms,
			Properties files) {
		return new HttpResponse(this, "404 Not Found", NanoHTTPD.MIME_PLAINTEXT, "Not Found");
	}

	/**
	 * Stops listening and closes every open connection.
	 */
	public void stop() {
		engine.stop();
	}

	public void setListener(SharingEventListener listener) {
		this.listener = listener;
	}

	/**
	 * True while a response body is being sent, e.g. the APK.
	 */
	public synchronized boolean isFileDownloading() {
		return bodiesInProgress > 0;
	}

	private synchronized void bodyStarted() {
		bodiesInProgress++;
	}

	private void bodyFinished() {
		boolean last;
		synchronized (this) {
			bodiesInProgress--;
			last = (bodiesInProgress == 0);
		}
		if (last && listener != null) {
			listener.onQuitCalled();
		}
	}

	/**
	 * Turns an HttpResponse into the NanoHTTPD response that is sent. A Content-Length header set
	 * by serve fixes the length sent; without one the body is sent chunked.
	 */
	private NanoHTTPD.Response toEngineResponse(HttpResponse response) {
		final String status = response.status;
		final int code = Integer.parseInt(status.trim().split(" ")[0]);
		NanoHTTPD.Response.IStatus engineStatus = new NanoHTTPD.Response.IStatus() {
			@Override
			public String getDescription() {
				return status;
			}

			@Override
			public int getRequestStatus() {
				return code;
			}
		};
		InputStream data = (response.data == null) ? null : new BodyStream(response.data);
		String length = response.header.getProperty("Content-Length");
		NanoHTTPD.Response engineResponse = (length != null)
				? NanoHTTPD.newFixedLengthResponse(engineStatus, response.mimeType, data, Long.parseLong(length.trim()))
				: NanoHTTPD.newChunkedResponse(engineStatus, response.mimeType, data);
		for (String name : response.header.stringPropertyNames()) {
			engineResponse.addHeader(name, response.header.getProperty(name));
		}
		return engineResponse;
	}

	/**
	 * Entries with a null value are left out: a Properties holds no nulls.
	 */
	private static Properties toProperties(Map<String, String> map) {
		Properties properties = new Properties();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					properties.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}
		return properties;
	}

	/**
	 * A body being sent: counted from when its response is built until NanoHTTPD closes it after
	 * sending, or after the client went away.
	 */
	private class BodyStream extends FilterInputStream {
		private boolean closed;

		BodyStream(InputStream in) {
			super(in);
			bodyStarted();
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				if (!closed) {
					closed = true;
					bodyFinished();
				}
			}
		}
	}

	/**
	 * NanoHTTPD reads the request (and stores uploads) and then calls this serve with its parts.
	 */
	private class Engine extends NanoHTTPD {
		Engine(int port) {
			super(port);
		}

		@Override
		public Response serve(String uri, Method method, Map<String, String> headers,
				Map<String, String> parms, Map<String, String> files) {
			HttpResponse response = HttpServer.this.serve(uri, method.name(), toProperties(headers),
					toProperties(parms), toProperties(files));
			return toEngineResponse(response);
		}
	}
}
