/*
 * SSLSocketFactory that takes the socket factory of the given SSLContext and forwards every
 * creation call to it. Each created socket passes through enableTls12, which limits SSL sockets to
 * TLSv1.2 only. Cipher suite queries pass straight through.
 */
package app.crypto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    public SSLSocketFactory delegate;

    public TlsSocketFactory(SSLContext sslContext) {
        this.delegate = sslContext.getSocketFactory();
    }

    /**
     * Replaces the socket's whole enabled protocol list with TLSv1.2 alone; sockets that are not
     * SSLSocket are returned untouched.
     */
    public final Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(
                    new String[]{"TLSv1.2"});
        }
        return socket;
    }

    /**
     * Unconnected sockets are restricted too, before the caller connects them.
     */
    @Override
    public Socket createSocket() throws IOException {
        return enableTls12(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return enableTls12(delegate.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException {
        return enableTls12(delegate.createSocket(s, i, inetAddress, i1));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTls12(delegate.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
        return enableTls12(delegate.createSocket(inetAddress, i, inetAddress1, i1));
    }

    /**
     * Covers sockets layered over an existing connection.
     */
    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return enableTls12(delegate.createSocket(socket, s, i, b));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
