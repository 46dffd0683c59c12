package app.sharing;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

public class SharingServer extends HttpServer {

	final AppSharing appSharing;
	
	public SharingServer(AppSharing appSharing, int port) throws IOException {
		// serve below never reads from this directory; it serves only assets and the APK.
		super(port, new File("."));
		this.appSharing = appSharing;
	
	}

	@Override
	public HttpResponse serve(String uri, String method, Properties header,
			Properties parms, Properties files) {
		HttpResponse response = null;

		InputStream streamHTMLFile = null;
		Log.d("AppSharing",
				"serve FileInputStream called " + uri);

		// A null or root URI serves index.html from the assets. If the asset cannot be opened, a
		// null stream is passed on.
		if (uri == null || uri.equals("/")) {
			AssetManager assetManager = AppSharing.appContext.getAssets();
			try {
				streamHTMLFile = assetManager.open("index.html");
			} catch (IOException e) {
				e.printStackTrace();
			}
			response = new HttpResponse(this, "200 OK",
					"text/html", streamHTMLFile);
		} else

			// download apk file
			if (uri.equals("/downloadAPK/")) {

				Log.d("AppSharing","serve called ");

				Log.d("AppSharing","serve FileInputStream called ");
				// Content-Length is the APK size, read before the stream is opened.
				long fileSize = appSharing.getApkFile().length();
				try {
					streamHTMLFile = new FileInputStream(
							appSharing.getApkFile());

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				response = new HttpResponse(this, "200 OK",
						"application/vnd.android.package-archive",
						streamHTMLFile);
				Log.d("AppSharing","serve streamResponse called ");

				Random rnd = new Random();
				Log.d("AppSharing","serve rnd called ");

				// A random ETag per response, e.g. nextInt() == -1 gives "ffffffff", so each
				// download is treated as a new resource.
				String etag = Integer.toHexString(rnd.nextInt());
				Log.d("AppSharing","serve etag called ");

				response.addHeader("Content-Length", "" + fileSize);
				response.addHeader("ETag", etag);
				response.addHeader("Connection", "Keep-alive");

				// setting filename
				response.addHeader("Content-Disposition",
						"attachment; filename=\"" + appSharing.appName + "\"");
				Log.d("AppSharing",
						"serve streamResponse called ");

			} else {
				// Any other URI gets a small error page, still with status 200.
				String msg = "<html><body>\n";

				msg += "<div>" + "Err" + "</div>";

				msg += "</body></html>\n";

				response = new HttpResponse(this, "200 OK",
						"text/html", msg);
			}

		return response;

	}
}
