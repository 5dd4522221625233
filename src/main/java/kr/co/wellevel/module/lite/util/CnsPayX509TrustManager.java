/*
 * Wraps the first trust manager that a default-algorithm TrustManagerFactory builds from the given
 * key store, and hands every client check, server check and issuer query to it unchanged, so trust
 * follows that key store's entries.
 */
package kr.co.wellevel.module.lite.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CnsPayX509TrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager = null;
	private Log logger;

	public CnsPayX509TrustManager(KeyStore key) throws NoSuchAlgorithmException, KeyStoreException {
		try {
			logger = LogFactory.getLog(getClass());
		} catch (Exception e) {
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		factory.init(key);
		TrustManager[] trustmanagers = factory.getTrustManagers();

		if (trustmanagers.length == 0) {
			// If creating the logger failed above, logger is null; this try keeps that from hiding
			// the exception thrown next.
			try {
				logger.error("Not Found TrustManager");
			} catch (Exception e) {
			}
			throw new NoSuchAlgorithmException("Not Found TrustManager");
		}
		// Only the first manager is kept; the cast throws ClassCastException if it is not an X509
		// one.
		defaultTrustManager = (X509TrustManager) trustmanagers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certi, String auth) throws CertificateException {
		// A CertificateException from the wrapped manager reaches the caller unchanged, so a
		// rejected chain fails the handshake.
		defaultTrustManager.checkClientTrusted(certi, auth);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certi, String auth) throws CertificateException {
		defaultTrustManager.checkServerTrusted(certi, auth);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
