package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the com.phaos SSL library (written for this project):
 * a client socket that connects and completes a TLS handshake on construction,
 * done by a javax.net.ssl socket that this one passes its calls to.
 * See SSLParams for which settings JSSE can honour.
 */
public class SSLSocket extends java.net.Socket {

	private final javax.net.ssl.SSLSocket ssl;

	public SSLSocket(String host, int port, SSLParams params) throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { params.certVerifier }, null);
			ssl = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, port);
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
		try {
			params.applyTo(ssl);
			ssl.startHandshake();
		} catch (IOException | RuntimeException e) {
			ssl.close();
			throw e;
		}
		if (params.debug) {
			SSLSession session = ssl.getSession();
			System.err.println("SSLSocket " + host + ":" + port + ": " + session.getProtocol() + ", " + session.getCipherSuite());
		}
	}

	/** The chain the server sent, or null if it sent none (anonymous suites). */
	public SSLCertificate getServerCert() {
		try {
			Certificate[] chain = ssl.getSession().getPeerCertificates();
			return chain.length == 0 ? null : new SSLCertificate(chain);
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}

	public InputStream getInputStream() throws IOException { return ssl.getInputStream(); }

	public OutputStream getOutputStream() throws IOException { return ssl.getOutputStream(); }

	public void close() throws IOException { ssl.close(); }

	public boolean isClosed() { return ssl.isClosed(); }

	public boolean isConnected() { return ssl.isConnected(); }

	public InetAddress getInetAddress() { return ssl.getInetAddress(); }

	public int getPort() { return ssl.getPort(); }

	public InetAddress getLocalAddress() { return ssl.getLocalAddress(); }

	public int getLocalPort() { return ssl.getLocalPort(); }

	public void setSoTimeout(int timeout) throws SocketException { ssl.setSoTimeout(timeout); }

	public int getSoTimeout() throws SocketException { return ssl.getSoTimeout(); }

	public void setTcpNoDelay(boolean on) throws SocketException { ssl.setTcpNoDelay(on); }

	public boolean getTcpNoDelay() throws SocketException { return ssl.getTcpNoDelay(); }

	public void setKeepAlive(boolean on) throws SocketException { ssl.setKeepAlive(on); }

	public boolean getKeepAlive() throws SocketException { return ssl.getKeepAlive(); }

	public String toString() { return ssl.toString(); }
}
