/*
 * Wraps one X.509 certificate parsed by the JDK's CertificateFactory and keeps its DER encoding,
 * which drives equality, hashing, export and the SHA-1 fingerprint. Name components are read by
 * re-parsing the subject or issuer with Bouncy Castle, and key sizes come from the public key's
 * parameters. verify either checks the validity dates or checks the signature against another
 * SSLCert's key, and maps each outcome to a small code. SSLContext relies on equals to find
 * certificates in its rings and on verify to walk chains.
 */
package com.ibm.sslight;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * One X.509 certificate, parsed from its DER (or PEM) encoding.
 */
public class SSLCert
{
    private X509Certificate cert;
    private byte der[];

    public SSLCert(byte data[]) throws SSLException
    {
        try {
            cert = (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data));
            // der comes from re-encoding the parsed certificate, so PEM and DER input of the same
            // certificate give equal arrays and compare equal.
            der = cert.getEncoded();
        }
        catch (Exception e) {
            // Any failure, including a bad encoding or a result that is not an X509Certificate, is
            // reported as SSLException carrying only the cause's message.
            throw new SSLException("Not an X.509 certificate: " + e.getMessage());
        }
    }

    /**
     * The DER encoding.
     */
    public byte[] encode()
    {
        // A copy, so a caller cannot change der, on which equals and hashCode depend.
        return (byte[])der.clone();
    }

    public boolean equals(Object o)
    {
        // Two certificates are equal exactly when their encodings match byte for byte;
        // Vector.contains in the rings relies on this.
        return o instanceof SSLCert && Arrays.equals(der, ((SSLCert)o).der);
    }

    public int hashCode()
    {
        return Arrays.hashCode(der);
    }

    /**
     * which: 1 the subject, 0 the issuer. type: the last number of the X.520 attribute 2.5.4.type,
     * for example 3 common name, 6 country, 7 locality, 10 organization, 11 organizational unit.
     * Returns null when the name has no such component.
     */
    public String getNameComponent(int which, int type)
    {
        // Any value of which other than 1 selects the issuer. The principal is re-parsed from its
        // encoding so Bouncy Castle can search it by attribute type.
        X500Name name = X500Name.getInstance((which == 1
                                              ? cert.getSubjectX500Principal()
                                              : cert.getIssuerX500Principal()).getEncoded());
        // For example, type 3 gives the OID 2.5.4.3.
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("2.5.4." + type);
        // getRDNs returns every RDN that holds the type, and an RDN may be multi-valued, so the
        // inner loop picks out the matching attribute; when the name repeats a type, the first
        // match wins.
        RDN rdn[] = name.getRDNs(oid);
        for (int i = 0; i < rdn.length; i++) {
            AttributeTypeAndValue atv[] = rdn[i].getTypesAndValues();
            for (int j = 0; j < atv.length; j++)
                if (atv[j].getType().equals(oid)) {
                    ASN1Encodable value = atv[j].getValue();
                    // Directory strings come back as text; any other ASN.1 value falls back to its
                    // toString form.
                    return value instanceof ASN1String
                           ? ((ASN1String)value).getString()
                           : value.toString();
                }
        }
        return null;
    }

    /**
     * { not before, not after }
     */
    public Date[] getValidity()
    {
        return new Date[] { cert.getNotBefore(), cert.getNotAfter() };
    }

    /**
     * The size of the public key in bits, 0 for a kind of key whose size is not known here.
     */
    public int getKeyInfo()
    {
        PublicKey key = cert.getPublicKey();
        if (key instanceof RSAKey)
            return ((RSAKey)key).getModulus().bitLength();
        // For EC keys the size of the group order is used, for example 256 for a P-256 key.
        if (key instanceof ECKey)
            return ((ECKey)key).getParams().getOrder().bitLength();
        // For DSA keys the size of the prime p is used.
        if (key instanceof DSAKey)
            return ((DSAKey)key).getParams().getP().bitLength();
        return 0;
    }

    public String getSerialNumber()
    {
        // Decimal, as BigInteger.toString gives it.
        return cert.getSerialNumber().toString();
    }

    /**
     * The SHA-1 digest of the encoding.
     */
    public byte[] fingerprint()
    {
        try {
            return MessageDigest.getInstance("SHA-1").digest(der);
        }
        catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-1, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * With null: 0 when the certificate is within its validity period now, 1 when it has expired,
     * 2 when it is not yet valid. With a signer: 0 when this certificate's signature checks with
     * the signer's public key, 3 when it does not. SSLException when it cannot be checked at all.
     */
    public int verify(SSLCert signer) throws SSLException
    {
        try {
            // checkValidity compares against the current time; with a signer, only the signature
            // is checked and the dates are not.
            if (signer == null)
                cert.checkValidity();
            else cert.verify(signer.cert.getPublicKey());
            return 0;
        }
        catch (CertificateExpiredException e) {
            return 1;
        }
        catch (CertificateNotYetValidException e) {
            return 2;
        }
        catch (SignatureException | InvalidKeyException e) {
            // A signature that does not match, or a key that does not suit the signature
            // algorithm, counts as a failed check rather than an error.
            return 3;
        }
        catch (GeneralSecurityException e) {
            // What is left, such as an unsupported signature algorithm, means no answer could be
            // reached.
            throw new SSLException("Cannot verify: " + e.getMessage());
        }
    }
}
