/*
 * Opens a TLS client connection using a JDK SSLContext whose only trust manager converts the
 * server's chain to SSLCert and forwards it to SSLContext.handleCertificateChain. A refusal there
 * aborts the handshake. The constructor connects and completes the handshake at once, so a
 * constructed SSLSocket always holds an established session; the other methods read from that
 * session or close the socket.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A client SSL connection, made by the JDK's javax.net.ssl. Whether the site's certificate chain
 * is trusted is decided by the SSLContext's handleCertificateChain.
 */
public class SSLSocket
{
    private javax.net.ssl.SSLSocket socket;

    /**
     * Connects and completes the handshake. The last argument asks for more than a plain client
     * handshake; keyman passes false, and nothing more is offered here.
     */
    public SSLSocket(String host, int port, final SSLContext context, boolean option) throws IOException
    {
        // Throwing CertificateException from checkServerTrusted is what makes the JDK abort the
        // handshake with an IOException.
        TrustManager trust = new X509TrustManager() {
            public void checkServerTrusted(X509Certificate chain[], String authType)
                throws CertificateException
            {
                if (!context.handleCertificateChain(toSSLCerts(chain)))
                    throw new CertificateException("Certificate chain not accepted");
            }

            public void checkClientTrusted(X509Certificate chain[], String authType)
                throws CertificateException
            {
                throw new CertificateException("Client certificates are not accepted");
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        };
        try {
            javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
            // With no key managers, no client certificate is ever sent; a null SecureRandom lets
            // the JDK pick its default.
            ssl.init(null, new TrustManager[] { trust }, null);
            SSLSocketFactory factory = ssl.getSocketFactory();
            // createSocket connects here, but the handshake has not yet run.
            socket = (javax.net.ssl.SSLSocket)factory.createSocket(host, port);
        }
        catch (GeneralSecurityException e) {
            throw new SSLException(e.toString());
        }
        try {
            // Started explicitly so that trust or protocol failures surface from the constructor
            // rather than at the first read or write.
            socket.startHandshake();
        }
        catch (IOException e) {
            // Closing before rethrowing means a failed constructor does not leave a connected
            // socket behind.
            socket.close();
            throw e;
        }
    }

    public String getCipherSuite()
    {
        return socket.getSession().getCipherSuite();
    }

    /**
     * The JDK never compresses SSL records.
     */
    public String getCompressionMethod()
    {
        return "NULL";
    }

    public SSLCert[] getPeerCertificateChain() throws IOException
    {
        try {
            return toSSLCerts(socket.getSession().getPeerCertificates());
        }
        catch (CertificateException e) {
            throw new SSLException(e.getMessage());
        }
    }

    public void close() throws IOException
    {
        socket.close();
    }

    /**
     * Throws CertificateException because checkServerTrusted, which calls it, may throw only that;
     * a certificate that SSLCert cannot parse therefore aborts the handshake.
     */
    private static SSLCert[] toSSLCerts(Certificate chain[]) throws CertificateException
    {
        SSLCert certs[] = new SSLCert[chain.length];
        try {
            for (int i = 0; i < chain.length; i++)
                certs[i] = new SSLCert(chain[i].getEncoded());
        }
        catch (SSLException e) {
            throw new CertificateException(e.getMessage());
        }
        return certs;
    }
}
