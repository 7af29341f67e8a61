package com.phaos.SSL;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the com.phaos SSL library (written for this project):
 * the settings of an SSLSocket, applied to a javax.net.ssl socket.
 *
 * What JSSE can honour:
 * - cipher suites are given by their TLS numbers; those the JDK offers are
 *   enabled in the given order, the rest (export-grade, RC4, anonymous DH on
 *   current JDKs) are dropped;
 * - configureForMaximumCompatibility adds the JDK's default suites after them,
 *   so a server that knows none of the given ones can still agree on one;
 * - setAllowSSL3/setAllowTLS1 add SSLv3/TLSv1 to the JDK's default protocols
 *   (or take them out), but the JDK still refuses them while they are listed in
 *   the jdk.tls.disabledAlgorithms security property (as by default);
 * - setIgnoreUnexpectedEOF is kept but has no effect: after the handshake a
 *   JSSE read that meets a connection closed without a TLS close_notify already
 *   returns end of stream, and JSSE offers no way to make it fail instead;
 * - setDebug prints the negotiated protocol and suite to System.err.
 */
public class SSLParams {

	/** TLS numbers and JSSE names of the suites this stand-in knows. */
	private static final Object[][] SUITES = {
		{ 47, "TLS_RSA_WITH_AES_128_CBC_SHA" },
		{ 50, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA" },
		{ 51, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" },
		{ 52, "TLS_DH_anon_WITH_AES_128_CBC_SHA" },
		{ 53, "TLS_RSA_WITH_AES_256_CBC_SHA" },
		{ 56, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA" },
		{ 57, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA" },
		{ 58, "TLS_DH_anon_WITH_AES_256_CBC_SHA" },
		{ 98, "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA" },
		{ 99, "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA" },
		{ 100, "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA" },
		{ 101, "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA" },
		{ 102, "TLS_DHE_DSS_WITH_RC4_128_SHA" } };

	boolean debug;
	boolean allowSSL3;
	boolean allowTLS1;
	boolean ignoreUnexpectedEOF;
	boolean maximumCompatibility;
	short[] cipherSuites;
	SSLCertificateVerifier certVerifier = new SSLCertificateVerifier(true);

	public void setDebug(boolean debug) { this.debug = debug; }

	public void setClientCipherSuites(short[] suites) { this.cipherSuites = suites.clone(); }

	public void setAllowSSL3(boolean allow) { this.allowSSL3 = allow; }

	public void setAllowTLS1(boolean allow) { this.allowTLS1 = allow; }

	public void setIgnoreUnexpectedEOF(boolean ignore) { this.ignoreUnexpectedEOF = ignore; }

	public void setCertVerifier(SSLCertificateVerifier verifier) { this.certVerifier = verifier; }

	public void configureForMaximumCompatibility() { this.maximumCompatibility = true; }

	/** Sets the protocols and suites of a JSSE socket before its handshake. */
	void applyTo(javax.net.ssl.SSLSocket s) {
		Set<String> supported = new LinkedHashSet<String>(Arrays.asList(s.getSupportedProtocols()));
		Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(s.getEnabledProtocols()));
		allow(protocols, supported, "SSLv3", allowSSL3);
		allow(protocols, supported, "TLSv1", allowTLS1);
		s.setEnabledProtocols(protocols.toArray(new String[0]));

		if (cipherSuites == null && !maximumCompatibility) return;
		supported = new LinkedHashSet<String>(Arrays.asList(s.getSupportedCipherSuites()));
		Set<String> suites = new LinkedHashSet<String>();
		for (int i = 0; cipherSuites != null && i < cipherSuites.length; i++) {
			for (Object[] known : SUITES) {
				if (((Integer) known[0]) == cipherSuites[i] && supported.contains(known[1])) {
					suites.add((String) known[1]);
				}
			}
		}
		if (maximumCompatibility) suites.addAll(Arrays.asList(s.getEnabledCipherSuites()));
		s.setEnabledCipherSuites(suites.toArray(new String[0]));
	}

	private static void allow(Set<String> protocols, Set<String> supported, String protocol, boolean allow) {
		if (allow && supported.contains(protocol)) protocols.add(protocol);
		else if (!allow) protocols.remove(protocol);
	}
}
