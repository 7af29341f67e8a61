/*
 * Creates a CA and a server key pair with the JDK's keytool, has the CA sign the server
 * certificate, and serves TLS with that chain on a loopback port. It then connects through
 * Db2PhaosSSL.makeSocket with configured SHA-1 fingerprints. The right pair yields a socket that
 * reads the server's byte. A wrong server or CA fingerprint makes makeSocket throw an IOException
 * that names which check failed.
 */
package hit.db2sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Db2PhaosSSL.makeSocket against a local TLS server whose key and CA-signed
 * certificate keytool makes in a temporary folder.
 */
public class Db2PhaosSSLTest {

	/**
	 * JUnit deletes this folder and the key stores in it after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Used as the store password in every keytool call and again when loading the store and its
	 * key.
	 */
	private static final String PASS = "test-only";

	@Test public void checksServerAndCaFingerprints() throws Exception {
		File dir = tmp.getRoot();
		// The bc:c extension marks this certificate as a CA, so it can sign the server's request.
		keytool(dir, "-genkeypair -alias ca -keyalg RSA -dname CN=ca -ext bc:c -validity 2 -keystore ca.p12");
		keytool(dir, "-genkeypair -alias server -keyalg RSA -dname CN=localhost -validity 2 -keystore server.p12");
		keytool(dir, "-certreq -alias server -file server.csr -keystore server.p12");
		keytool(dir, "-gencert -alias ca -infile server.csr -outfile server.crt -validity 2 -keystore ca.p12");
		keytool(dir, "-exportcert -alias ca -file ca.crt -keystore ca.p12");
		// The CA certificate is imported before the signed reply so keytool can build the server's
		// chain up to it.
		keytool(dir, "-importcert -noprompt -alias ca -file ca.crt -keystore server.p12");
		keytool(dir, "-importcert -alias server -file server.crt -keystore server.p12");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			ks.load(in, PASS.toCharArray());
		}
		Certificate[] chain = ks.getCertificateChain("server");
		// The server certificate comes first and the CA certificate second.
		assertEquals(2, chain.length);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread serve = new Thread(() -> {
				// The server accepts in a loop, so each of the three makeSocket calls finds a
				// peer.
				while (true) {
					try (SSLSocket c = (SSLSocket) server.accept()) {
						c.getOutputStream().write(42);
						c.getOutputStream().flush();
						// Waits for the client to send or close before closing the connection, so
						// the byte written above is not lost.
						c.getInputStream().read();
					} catch (IOException e) {
						// Failed handshakes from the rejected fingerprints land here. The loop
						// ends only once the server socket has been closed by the
						// try-with-resources.
						if (server.isClosed()) return;
					}
				}
			});
			// A daemon thread cannot keep the JVM alive while it is blocked in accept.
			serve.setDaemon(true);
			serve.start();

			String serverPrint = fingerprint(chain[0]);
			String caPrint = fingerprint(chain[1]);
			Socket s = Db2PhaosSSL.makeSocket(props(server.getLocalPort(), serverPrint, caPrint));
			assertEquals(42, s.getInputStream().read());
			s.close();

			// The CA fingerprint given as the server fingerprint must fail the server check.
			IOException e = assertThrows(IOException.class,
					() -> Db2PhaosSSL.makeSocket(props(server.getLocalPort(), caPrint, caPrint)));
			assertTrue(e.getMessage(), e.getMessage().contains("server certificate's fingerprint does not match"));
			// The server fingerprint is now correct, so only the CA check can fail.
			e = assertThrows(IOException.class,
					() -> Db2PhaosSSL.makeSocket(props(server.getLocalPort(), serverPrint, serverPrint)));
			assertTrue(e.getMessage(), e.getMessage().contains("CA certificate's fingerprint does not match"));
		}
	}

	private static Properties props(int port, String serverPrint, String caPrint) {
		Properties p = new Properties();
		p.setProperty("host", "localhost");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("server_fingerprint", serverPrint);
		p.setProperty("ca_fingerprint", caPrint);
		return p;
	}

	/** SHA-1 of the DER encoding in hex, as configured for the driver. */
	private static String fingerprint(Certificate c) throws Exception {
		// Upper-case hex with no separators, 40 digits for SHA-1.
		return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(c.getEncoded()));
	}

	private static void keytool(File dir, String args) throws Exception {
		List<String> cmd = new ArrayList<>();
		// Uses the keytool of the running JDK. The arguments are split on single spaces, so none
		// may contain a space.
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		cmd.addAll(Arrays.asList(args.split(" ")));
		cmd.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASS));
		// Standard error is merged into the output, and the output is read before waitFor so a
		// full pipe cannot stall the process; it becomes the assertion message.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(args + ": " + out, 0, p.waitFor());
	}
}
