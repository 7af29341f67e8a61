package com.phaos.SSL;

import com.phaos.cert.X509;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Stand-in for the com.phaos SSL library (written for this project):
 * the certificate chain a server sent in the handshake.
 */
public class SSLCertificate {

	/** The chain as X509 objects: the server's certificate first, the CA's last. */
	public Vector<X509> certificateList = new Vector<X509>();

	SSLCertificate(Certificate[] chain) {
		for (Certificate c : chain) {
			certificateList.addElement(new X509((X509Certificate) c));
		}
	}
}
