/*
 * Test helpers that make RSA key pairs, issue X.509 certificates with Bouncy Castle and wrap them
 * as SSLCert, and run a loopback TLS server that presents one certificate. The tests use them
 * together: keys feeds cert, and then the same key pair and certificate go to server, so the
 * certificate matches the private key used in the handshake.
 */
package com.ibm.sslight;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates, and a JSSE server on 127.0.0.1 that completes handshakes with one of them. */
public class Certs
{
    /**
     * Incremented for every certificate so that each one gets its own serial number.
     */
    private static long serial = 1;

    public static KeyPair keys() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys keep generation fast in tests.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A certificate for key named "CN=cn, O=Test", issued by "CN=issuer", valid between the days from now. */
    public static SSLCert cert(String cn, String issuer, PublicKey key, PrivateKey signer,
                               int fromDay, int toDay) throws Exception
    {
        // day is one day in milliseconds, and the int-times-long product is computed in long.
        // fromDay -1 and toDay 30 give a certificate valid from yesterday until 30 days from now.
        long now = System.currentTimeMillis(), day = 86400000L;
        return new SSLCert(new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(serial++),
                                                           new Date(now + fromDay * day), new Date(now + toDay * day),
                                                           new X500Name("CN=" + cn + ",O=Test"), key)
                           .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded());
    }

    /** Starts the server and returns its port. */
    public static int server(KeyPair kp, SSLCert cert) throws Exception
    {
        char pw[] = "test".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls starts an empty in-memory store.
        ks.load(null, null);
        ks.setKeyEntry("site", kp.getPrivate(), pw, new Certificate[] {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.encode())) });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket ss = (SSLServerSocket)ssl.getServerSocketFactory()
            .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true)
                try (Socket s = ss.accept()) {
                    ((javax.net.ssl.SSLSocket)s).startHandshake();
                    // Reading one byte keeps the connection open until the client closes or sends.
                    // A handshake the client refuses ends in an IOException, which is ignored so
                    // the loop keeps serving.
                    s.getInputStream().read();
                }
                catch (IOException e) {
                }
        });
        // A daemon thread, so the endless accept loop does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }
}
