/*
 * Builds TLS sockets for the Apache HTTP client's layered socket interface from one SSLContext
 * whose only trust manager is the nested SelfSignedTrustManager. Every socket method goes through
 * getSSLContext, so the context, and the platform trust manager it wraps, are built on the first
 * socket request rather than at construction. A server chain of one certificate that names itself
 * as issuer, verifies with its own public key and is within its validity dates is accepted at
 * once; every other chain, and every client check, goes to the platform's default X509 trust
 * manager.
 */
package com.dalrevel.android.pinsafe.request.selfcert;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for https that also accepts a server whose certificate is self-signed; any other
 * certificate chain is checked as the platform checks it.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	/**
	 * Null until the first socket is asked for; getSSLContext then builds it once and every later
	 * socket reuses it.
	 */
	private SSLContext mSslContext = null;

	/**
	 * Both failures that can occur here, a missing TLS provider or a failing trust manager setup,
	 * are GeneralSecurityException, so callers only ever see IOException.
	 */
	private SSLContext getSSLContext() throws IOException {
		if (mSslContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new SelfSignedTrustManager() }, null);
				// Assigned only after init succeeds, so a failed setup leaves the field null and
				// the next call tries again.
				mSslContext = context;
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
		return mSslContext;
	}

	public Socket createSocket() throws IOException {
		// The socket is unconnected; connectSocket binds and connects it.
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Lays TLS over a socket that is already connected, for example one opened through a
		// proxy; autoClose says whether closing the TLS socket also closes the one beneath it.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket socket = (sock != null) ? sock : createSocket();
		// Binds only when a local address or a positive port is asked for: null with port 5000
		// binds the wildcard address on 5000, and Math.max turns a negative port into 0, an
		// ephemeral port.
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		// A connection timeout of 0 in the params means Socket.connect waits without limit.
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		// The read timeout is set only after the connect has succeeded.
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	/**
	 * Accepts a chain of one certificate signed by its own key; defers every other chain to the
	 * platform's trust manager.
	 */
	private static class SelfSignedTrustManager implements X509TrustManager {
		private final X509TrustManager mPlatform;

		SelfSignedTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store; the loop
			// keeps the last X509TrustManager it finds, and if none exists the field stays null.
			factory.init((KeyStore) null);
			X509TrustManager platform = null;
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) platform = (X509TrustManager) manager;
			}
			mPlatform = platform;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			mPlatform.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The subject must equal the issuer. checkValidity rejects a certificate outside its
			// dates, and verify with the certificate's own key proves it is self-signed; either
			// failure is rethrown as CertificateException. Two or more certificates, or one
			// certificate issued by someone else, fall through to the platform check.
			if (chain != null && chain.length == 1
					&& chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
				try {
					chain[0].checkValidity();
					chain[0].verify(chain[0].getPublicKey());
					return;
				} catch (GeneralSecurityException e) {
					throw new CertificateException(e);
				}
			}
			mPlatform.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			// Only the platform's issuers are advertised; self-signed certificates accepted above
			// never appear here.
			return mPlatform.getAcceptedIssuers();
		}
	}
}
