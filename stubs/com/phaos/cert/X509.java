package com.phaos.cert;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the com.phaos SSL library (written for this project):
 * an X.509 certificate of a peer's chain, as the JDK decoded it.
 */
public class X509 {

	/** Digest of the certificate's DER encoding that getFingerprint gives. */
	public static final String FINGERPRINT_ALGORITHM = "SHA-1";

	private final X509Certificate certificate;

	public X509(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/** The SHA-1 digest of the certificate's DER encoding. */
	public byte[] getFingerprint() throws GeneralSecurityException {
		return MessageDigest.getInstance(FINGERPRINT_ALGORITHM).digest(certificate.getEncoded());
	}
}
