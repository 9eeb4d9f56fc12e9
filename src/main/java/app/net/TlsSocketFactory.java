/*
 * Wraps an SSLContext socket factory so that every socket it makes has TLS 1.2, 1.1 and 1.0
 * enabled and a cipher list built from a fixed set plus the socket's own suites. create builds the
 * context from optional key and trust managers. createUnsafe pairs it with a trust manager that
 * runs the platform's own server check and then also demands fixed subject names on the first two
 * certificates of the chain. Every createSocket overload delegates and then passes its result
 * through applySettings.
 */
package app.net;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.arrays.StringArraysKt;
import app.log.AppLog;

public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * setEnabledProtocols throws IllegalArgumentException for a protocol the socket doesn't
     * support, so every entry must be available on the devices this runs on.
     */
    private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};
    /**
     * Entries a device doesn't support are dropped in applySettings rather than rejected.
     */
    private static final List<String> CIPHER_SUITES = Arrays.asList("TLS_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECHDE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
    private final SSLSocketFactory delegate;

    private TlsSocketFactory(SSLContext sSLContext) {
        this.delegate = sSLContext.getSocketFactory();
    }

    public static TlsSocketFactory create(KeyManager keyManager, TrustManager trustManager) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext instance = SSLContext.getInstance("TLSv1.2");
        KeyManager[] keyManagerArr = null;
        // A null manager becomes a null array, which lets SSLContext.init fall back to its default
        // managers of that kind.
        TrustManager[] trustManagerArr = trustManager != null ? new TrustManager[]{trustManager} : null;
        if (keyManager != null) {
            keyManagerArr = new KeyManager[]{keyManager};
        }
        instance.init(keyManagerArr, trustManagerArr, new SecureRandom());
        return new TlsSocketFactory(instance);
    }

    /**
     * Returns null instead of throwing when the context can't be built, so callers must expect
     * null.
     */
    public static TlsSocketFactory createUnsafe() {
        try {
            return create(null, new UnsafeTrustManager());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            AppLog.logThrowable(5, "TlsSocketFactory.createUnsafe caught exception", e);
            return null;
        }
    }

    private Socket applySettings(Socket socket) {
        // Sockets that are not SSLSockets are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sSLSocket = (SSLSocket) socket;
            sSLSocket.setEnabledProtocols(PROTOCOLS);
            // The listed suites are joined with those already enabled and then cut down to the
            // supported ones, since setEnabledCipherSuites throws on any name the socket does not
            // support.
            sSLSocket.setEnabledCipherSuites(StringArraysKt.intersect(StringArraysKt.plus(CIPHER_SUITES, sSLSocket.getEnabledCipherSuites()), sSLSocket.getSupportedCipherSuites()));
        }
        return socket;
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its settings now, before the caller connects and the
        // handshake runs.
        return applySettings(this.delegate.createSocket());
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return applySettings(this.delegate.createSocket(socket, host, port, autoClose));
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public Socket createSocket(String host, int port) throws IOException {
        return applySettings(this.delegate.createSocket(host, port));
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return applySettings(this.delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
        return applySettings(this.delegate.createSocket(inetAddress, port));
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress, int localPort) throws IOException {
        return applySettings(this.delegate.createSocket(inetAddress, port, localAddress, localPort));
    }

    @SuppressLint("CustomX509TrustManager")
    private static class UnsafeTrustManager implements X509TrustManager {
        @Override // javax.net.ssl.X509TrustManager
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateExpiredException, CertificateNotYetValidException {
            // A null client chain returns without any check; otherwise each certificate's validity
            // dates are tested against the current time.
            if (chain == null) {
                AppLog.debug("X509TrustManagerImpl#checkClientTrusted chain is null");
                return;
            }
            for (X509Certificate certificate : chain) {
                certificate.checkValidity();
            }
        }

        @Override // javax.net.ssl.X509TrustManager
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null) {
                AppLog.debug("X509TrustManagerImpl#checkServerTrusted chain is null");
                return;
            }
            for (X509Certificate certificate : chain) {
                // Date checks run first, so an expired certificate fails with
                // CertificateExpiredException before the platform check.
                certificate.checkValidity();
            }
            // The platform checks the signatures up to a trusted root; the names alone prove nothing.
            try {
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted roots, and
                // the first manager it returns is taken as the X509 one.
                factory.init((KeyStore) null);
                ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new CertificateException(e);
            }
            // Only the expected server certificate issued by Let's Encrypt R3 is accepted
            if (chain.length < 2 || !chain[0].getSubjectDN().getName().equals("CN=sdk-server.example") || !chain[1].getSubjectDN().getName().equals("CN=R3,O=Let's Encrypt,C=US")) {
                throw new CertificateException("not valid certificate for sdk-server.example server");
            }
        }

        @Override // javax.net.ssl.X509TrustManager
        public X509Certificate[] getAcceptedIssuers() {
            // The empty array names no issuers to a peer that asks for a client certificate.
            return new X509Certificate[0];
        }

        private UnsafeTrustManager() {
            AppLog.debug("created X509TrustManagerImpl instance");
        }
    }
}
