/*
 * Builds a TLS context whose trust managers accept a server only if its chain checks against the
 * one certificate bundled as a raw resource. The certificate is read anew on each call.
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

public class ServerSslContexts {
	private static final Logger log = Logger.getInstance();

	public static SSLContext createServerSslContext() throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		Context ctx = JioSwitchApplication.getAppContext();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		Certificate ca = null;

		// The finally block closes the stream even when parsing throws.
		InputStream is = ctx.getResources().openRawResource(R.raw.switchnwalk_com);
		try {
			ca = cf.generateCertificate(is);
		} finally {
			is.close();
		}

		// build default keystore
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A null stream and password create an empty keystore, which setCertificateEntry requires
		// first.
		keyStore.load(null, null);
		// add the server certificate
		keyStore.setCertificateEntry("ca", ca);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		TrustManager[] trustManagers = tmf.getTrustManagers();

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// No key managers means no client certificate is offered; a null random source uses the
		// provider's default.
		sslContext.init(null, trustManagers, null);

		return sslContext;
	}
}
