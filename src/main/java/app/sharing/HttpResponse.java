package app.sharing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A response that HttpServer.serve returns: a status line such as "200 OK", a MIME type, the body
 * and extra headers.
 */
public class HttpResponse {

	/**
	 * Status line after the HTTP version, e.g. "200 OK".
	 */
	public String status;
	public String mimeType;
	/**
	 * The body; null sends an empty body.
	 */
	public InputStream data;
	public Properties header = new Properties();

	/**
	 * @param server the server that sends this response
	 */
	public HttpResponse(HttpServer server, String status, String mimeType, InputStream data) {
		this.status = status;
		this.mimeType = mimeType;
		this.data = data;
	}

	/**
	 * The text is sent UTF-8 encoded.
	 */
	public HttpResponse(HttpServer server, String status, String mimeType, String text) {
		this(server, status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	public void addHeader(String name, String value) {
		header.put(name, value);
	}
}
