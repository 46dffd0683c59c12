/*
 * Builds a TLS context whose trust managers accept a server only if its chain checks against one
 * of two certificates bundled as raw resources. The certificates are read fresh on every call.
 */
package com.zenlerio.jio.jiocore.utils.network;

import android.content.Context;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class BoxSslContexts {
	private static final Logger log = Logger.getInstance();

	public static SSLContext createBoxSslContext() throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		Certificate publicCa1 = loadCertificate(R.raw.box_switchnwalk_com_1);
		Certificate publicCa2 = loadCertificate(R.raw.box_switchnwalk_com);

		// build default keystore
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream and password creates an empty keystore, which must happen
		// before entries can be set.
		keyStore.load(null, null);
		// add the two box certificates
		keyStore.setCertificateEntry("ca1", publicCa1);
		// The aliases must differ, or the second entry would replace the first.
		keyStore.setCertificateEntry("ca2", publicCa2);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		TrustManager[] trustManagers = tmf.getTrustManagers();

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null random source leaves the
		// provider's default.
		sslContext.init(null, trustManagers, null);

		return sslContext;
	}

	/**
	 * Reads the raw resource through the application context; the finally block closes the stream
	 * even when parsing throws.
	 */
	private static Certificate loadCertificate(final int rawId) throws IOException, CertificateException {
		Context ctx = JioSwitchApplication.getAppContext();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		Certificate ca = null;

		InputStream is = ctx.getResources().openRawResource(rawId);
		try {
			ca = cf.generateCertificate(is);
		} finally {
			is.close();
		}

		return ca;
	}

}
