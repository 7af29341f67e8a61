package com.phaos.SSL;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the com.phaos SSL library (written for this project):
 * the JSSE trust manager of an SSLSocket. With verify true the chain must lead
 * to a CA the JDK trusts; with verify false every chain is accepted and the
 * caller decides, as Db2PhaosSSL does by comparing fingerprints.
 */
public class SSLCertificateVerifier implements X509TrustManager {

	private final boolean verify;

	public SSLCertificateVerifier(boolean verify) {
		this.verify = verify;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (verify) jdkTrust().checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (verify) jdkTrust().checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return verify ? jdkTrust().getAcceptedIssuers() : new X509Certificate[0];
	}

	/** The JDK's default trust manager (its cacerts). */
	private static X509TrustManager jdkTrust() {
		try {
			TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			f.init((KeyStore) null);
			for (TrustManager tm : f.getTrustManagers()) {
				if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
			}
			throw new IllegalStateException("no X509TrustManager in the JDK");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
