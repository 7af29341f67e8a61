/*
 * Opens an SSL socket to the host and port named in the properties. It accepts the socket only if
 * the hex fingerprints of the first and last certificates in the server's chain match
 * server_fingerprint and ca_fingerprint, ignoring case. Any failure closes the socket and surfaces
 * as an IOException.
 */
package hit.db2sql;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLSocket;
import com.phaos.cert.X509;
import com.phaos.utils.Utils;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Makes SSL sockets via the Phaos SSL driver, checking the fingerprints
 * of the server's and the CA's certificates.
 */
public class Db2PhaosSSL {

	public static final short[] cipherSuites = {
		47, 50, 51, 53, 56, 57 };


	Db2PhaosSSL() { }

	/**
	 * Phaos SSL
	 */
	public static Socket makeSocket(Properties prop)
		throws IOException {

		try {
			String host = prop.getProperty("host");
			// A missing or non-numeric port makes parseInt throw, which the catch below turns into
			// an IOException.
			int port = Integer.parseInt(prop.getProperty("port"));
			String serverFingerprint = prop.getProperty("server_fingerprint");
			String caFingerprint = prop.getProperty("ca_fingerprint");

			SSLParams p = new SSLParams();
			p.setDebug( false );
			p.setClientCipherSuites( cipherSuites );
			p.setAllowSSL3( false );
			p.setAllowTLS1( true );
			p.setIgnoreUnexpectedEOF( true );
			p.setCertVerifier( new SSLCertificateVerifier( false ) );
			p.configureForMaximumCompatibility();
			
			SSLSocket phaosSocket = new SSLSocket( host, port, p );
			SSLCertificate cert = phaosSocket.getServerCert();
			if ( cert == null ) {
				phaosSocket.close();
				throw new IOException("SSL error, did not find a server certificate");
			}
			
			// With a one-certificate chain, index 0 and the last index are the same certificate,
			// so both fingerprints must match that one certificate.
			X509 serverCert = cert.certificateList.elementAt( 0 );
			X509 caCert = cert.certificateList.elementAt( cert.certificateList.size() - 1 );
			
			// Check SSL fingerprint, validate server
			if ( ! serverFingerprint.equalsIgnoreCase( Utils.toHexString( serverCert.getFingerprint() ) ) ) {
				phaosSocket.close();
				throw new IOException("SSL error, server certificate's fingerprint does not match (" + serverFingerprint + ")");
			}
			
			// Check CA's SSL fingerprint, validate server
			if ( ! caFingerprint.equalsIgnoreCase( Utils.toHexString( caCert.getFingerprint() ) ) ) {
				phaosSocket.close();
				throw new IOException("SSL error, CA certificate's fingerprint does not match (" + caFingerprint + ")");
			}
			
			// All preliminary tests are passed
			return phaosSocket;
							
		} catch ( Exception e ) {
			// The IOExceptions thrown above land here as well and are rewrapped keeping only their
			// message, so callers always receive a plain IOException.
			throw new IOException( e.getMessage() );
		}
	}

}
