/*
 * Stand-in for org.ibex.net.SSL (the Ibex TLS client, not served), over JSSE: a socket
 * connected to host:port whose streams are TLS.
 */
package org.ibex.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSL extends Socket {
    private static boolean allowSelfSignedCerts;

    private final SSLSocket tls;

    public static void setAllowSelfSignedCerts(boolean allow) {
        allowSelfSignedCerts = allow;
    }

    private static SSLSocketFactory getFactory() throws GeneralSecurityException {
        if (!allowSelfSignedCerts) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustAll }, null);
        return context.getSocketFactory();
    }

    public SSL(String host, int port) throws IOException {
        try {
            tls = (SSLSocket) getFactory().createSocket(host, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        tls.startHandshake();
    }

    public InputStream getInputStream() throws IOException {
        return tls.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return tls.getOutputStream();
    }

    public InetAddress getInetAddress() {
        return tls.getInetAddress();
    }

    public int getPort() {
        return tls.getPort();
    }

    public boolean isConnected() {
        return tls.isConnected();
    }

    public boolean isClosed() {
        return tls.isClosed();
    }

    public void setSoTimeout(int timeout) throws java.net.SocketException {
        tls.setSoTimeout(timeout);
    }

    public synchronized void close() throws IOException {
        tls.close();
    }
}
