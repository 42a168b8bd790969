// HTTPS socket factory that pins the server certificate by the SHA-1 hash of its DER encoding.
package com.evnodex.monitor.api;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sockets come from an SSLContext that trusts only the pinned certificate ("*" trusts any). The
 * host name is not checked: the pin is the check.
 */
public class AngelcareSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public AngelcareSSLSocketFactory(String certHash) throws Exception {
        super((KeyStore) null);
        sslContext.init(null, new TrustManager[]{new AngelcareTrustManager(certHash)}, null);
        setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public static class AngelcareTrustManager implements X509TrustManager {

        private final String certHash;

        public AngelcareTrustManager(String certHash) {
            this.certHash = certHash;
        }

        /**
         * Accepts the chain when the hex SHA-1 of its first (leaf) certificate equals the pin,
         * ignoring case, or when the pin is "*".
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if ("*".equals(certHash)) {
                return;
            }
            String hash;
            try {
                hash = bytesToHexString(MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded()));
            } catch (Exception e) {
                throw new CertificateException(e);
            }
            if (!hash.equalsIgnoreCase(certHash)) {
                throw new CertificateException("Certificate hash " + hash + " does not match the pinned " + certHash);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not trusted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        /**
         * Two lowercase hex digits per byte, without separators.
         */
        public static String bytesToHexString(byte[] bytes) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
    }
}
