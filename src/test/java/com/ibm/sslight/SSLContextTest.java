/*
 * Tests export and import round trips and their failure cases. It also tests the trust decision,
 * both through a real handshake against Certs.server and by calling handleCertificateChain
 * directly. Rings are compared through dump, which turns certificates, keys and byte arrays into
 * text, because only SSLCert has value equality.
 */
package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SSLContextTest
{
    static Vector ring(Object... entries)
    {
        // The (Object) casts at the call sites make a single Object[] entry one vararg instead of
        // spreading its elements.
        return new Vector(Arrays.asList(entries));
    }

    /** The rings of a context, or any entry, as comparable text. */
    static String dump(Object o)
    {
        // Each type number is followed by its ring, so a null ring reads as null and differs from
        // an empty Vector. Import leaves rings that are absent from the data null, which keeps the
        // comparison equal.
        if (o instanceof SSLContext) {
            StringBuilder b = new StringBuilder();
            for (int type = 0; type < 5; type++)
                b.append(type).append(dump(((SSLContext)o).getKeyRing(type)));
            return b.toString();
        }
        if (o instanceof Vector)
            o = ((Vector)o).toArray();
        if (o instanceof Object[]) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (Object[])o)
                b.append(dump(e)).append(' ');
            return b.append(']').toString();
        }
        if (o instanceof SSLCert)
            return Arrays.toString(((SSLCert)o).encode());
        if (o instanceof Key)
            return Arrays.toString(((Key)o).getEncoded());
        return o instanceof byte[] ? Arrays.toString((byte[])o) : String.valueOf(o);
    }

    @Test
    void exportAndImportKeepAllFiveRingShapes() throws Exception
    {
        KeyPair kp = Certs.keys();
        SSLCert ca = Certs.cert("Signer", "Signer", kp.getPublic(), kp.getPrivate(), -1, 30);
        SSLCert site = Certs.cert("Site", "Signer", kp.getPublic(), kp.getPrivate(), -1, 30);
        SSLContext ctx = new SSLContext();
        // A fresh context has no entries, so export returns null.
        assertNull(ctx.exportKeyRings("pw"));
        ctx.setKeyRing(0, ring(ca));
        ctx.setKeyRing(1, ring(site));
        // Ring 2 holds the chain and the private key; dump compares keys by their encoding.
        ctx.setKeyRing(2, ring((Object)new Object[] { new SSLCert[] { site, ca }, kp.getPrivate() }));
        ctx.setKeyRing(3, ring((Object)new Object[] { "alice".getBytes(), "secret1".getBytes(), 3, 1 }));
        ctx.setKeyRing(4, ring((Object)new Object[] { "bob".getBytes(), "secret2".getBytes(), 10, 0 }));
        SSLContext empty = new SSLContext();
        for (String pw : new String[] { null, "pw" }) {
            byte data[] = ctx.exportKeyRings(pw);
            SSLContext back = new SSLContext();
            // One round trip in plain form and one encrypted.
            assertTrue(back.importKeyRings(data, 0, data.length, pw));
            assertEquals(dump(ctx), dump(back));
            byte cut[] = Arrays.copyOf(data, data.length - 1);
            // Losing the last byte breaks either the plain body's last read or the GCM tag. The
            // same empty context is reused throughout to show that failed imports add nothing.
            assertFalse(empty.importKeyRings(cut, 0, cut.length, pw));
        }
        byte data[] = ctx.exportKeyRings("pw");
        // Encrypted data without a password is refused.
        assertFalse(empty.importKeyRings(data, 0, data.length, null));
        // Flipping one bit in the middle must fail the tag check. Flipping it back restores the
        // data, so the next refusal comes only from the wrong password.
        data[data.length / 2] ^= 1;
        assertFalse(empty.importKeyRings(data, 0, data.length, "pw"));
        data[data.length / 2] ^= 1;
        assertFalse(empty.importKeyRings(data, 0, data.length, "wrong"));
        // After every refusal, empty still matches a context that was never touched.
        assertEquals(dump(new SSLContext()), dump(empty));
    }

    @Test
    void handshakeGoesOnOnlyForASiteTheRingsHold() throws Exception
    {
        KeyPair kp = Certs.keys();
        SSLCert cert = Certs.cert("localhost", "localhost", kp.getPublic(), kp.getPrivate(), -1, 30);
        int port = Certs.server(kp, cert);
        SSLContext ctx = new SSLContext();
        // With no rings the chain is refused, and the handshake fails with an IOException.
        assertThrows(IOException.class, () -> new SSLSocket("127.0.0.1", port, ctx, false));
        ctx.setKeyRing(1, ring(cert));
        SSLSocket socket = new SSLSocket("127.0.0.1", port, ctx, false);
        assertTrue(socket.getCipherSuite().startsWith("TLS_"));
        // These match because SSLCert compares DER encodings.
        assertEquals(cert, socket.getPeerCertificateChain()[0]);
        socket.close();
    }

    @Test
    void aSignerVouchesOnlyForTheChainsItSigned() throws Exception
    {
        KeyPair caKeys = Certs.keys(), keys = Certs.keys();
        SSLCert ca = Certs.cert("CA", "CA", caKeys.getPublic(), caKeys.getPrivate(), -1, 30);
        SSLCert signed = Certs.cert("Site", "CA", keys.getPublic(), caKeys.getPrivate(), -1, 30);
        // Same subject, issuer name and key as signed, but signed with the site's own key, so
        // verification against the CA fails.
        SSLCert forged = Certs.cert("Site", "CA", keys.getPublic(), keys.getPrivate(), -1, 30);
        SSLContext ctx = new SSLContext();
        ctx.setKeyRing(0, ring(ca));
        assertTrue(ctx.handleCertificateChain(new SSLCert[] { signed, ca }));
        assertFalse(ctx.handleCertificateChain(new SSLCert[] { forged, ca }));
        // Without the CA in the chain there is no link to a signer, so a correct signature alone
        // is not enough.
        assertFalse(ctx.handleCertificateChain(new SSLCert[] { signed }));
    }
}
