/*
 * Builds TLS sockets for the Apache HTTP client, either fresh ones that connectSocket binds,
 * connects and host-checks, or ones layered over an existing connection. One TLS context, made on
 * first use, serves every socket this instance creates.
 */
package com.cyvato.school.tcpa.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https sockets for org.apache.http that check server certificates against the system trust
 * store and check that the certificate names the host asked for. Used as new Scheme("https", new
 * EasySSLSocketFactory(), port).
 */
public class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {

	private SSLContext sslcontext = null;

	private static SSLContext createEasySSLContext() throws IOException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			// Wrapping keeps the factory methods to the IOException they declare; only the message
			// of the original error is carried over.
			throw new IOException(e.getMessage());
		}
	}

	private SSLContext getSSLContext() throws IOException {
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}
		return this.sslcontext;
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		// The connection manager may pass a socket it got from createSocket; otherwise a new
		// unconnected one is made here.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
		if ((localAddress != null) || (localPort > 0)) {
			// Binding happens only when a local address or port is requested; a negative port
			// becomes 0, which lets the system pick one.
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// A timeout of 0 makes the connect wait without limit.
		sslsock.connect(new InetSocketAddress(host, port), connTimeout);
		sslsock.setSoTimeout(soTimeout);
		try {
			// The host check runs the handshake if it has not yet run. On a mismatch the socket is
			// closed before the error propagates.
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
		} catch (IOException e) {
			sslsock.close();
			throw e;
		}
		return sslsock;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	/**
	 * Every socket from this factory is TLS, so each is reported secure.
	 */
	public boolean isSecure(Socket socket) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket sslsock = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
		return sslsock;
	}
}
