/*
 * Gives Apache HttpClient TLS sockets from its own SSLContext instead of the key store handed to
 * the superclass. The layered overload wraps an already connected socket and then checks the host
 * name. The plain overload returns an unconnected socket for the client to connect itself.
 */
package ee.zalsalix.core.ApiRequest;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Makes its sockets from an SSLContext that trusts the platform's CAs, as the key store ApiCall
 * passes is empty.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public CustomSSLSocketFactory(KeyStore truststore) throws Exception {
        super(truststore);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store, so trust does
        // not come from the truststore argument.
        tmf.init((KeyStore) null);
        // No key managers, so no client certificate is offered; a null SecureRandom takes the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The socket comes from sslContext rather than super, so the inherited verifier runs here;
        // a mismatch throws before the socket is returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
