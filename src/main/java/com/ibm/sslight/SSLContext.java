/*
 * Holds the five key rings as Vectors indexed by type and serializes them to a byte format,
 * optionally sealed with a password-derived AES-GCM key. It reads that format, or its 7-bit text
 * form, back, and decides whether a site's certificate chain is trusted. exportKeyRings walks the
 * rings in type order, writing a count and then type-specific entries. importKeyRings reads the
 * same layout in the same order into fresh Vectors and appends them to the live rings only once
 * everything has parsed. setKeyRing stores the caller's Vector itself, so later changes the caller
 * makes to it are seen here.
 */
package com.ibm.sslight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Five key rings: 0 signers and 1 sites hold SSLCert; 2 your certificates holds
 * Object[] { SSLCert[] chain, the first one your own, PrivateKey }; 3 your IDs and 4 user IDs hold
 * Object[] { byte[] name, byte[] password, Integer retries, Integer used }.
 */
public class SSLContext
{
    // "SSLK", then 0 for plain data, or 1 followed by salt, IV and the AES-GCM encrypted data
    private static final byte MAGIC[] = { 'S', 'S', 'L', 'K' };
    /**
     * The salt and IV are stored together after the flag byte, 28 bytes in all; ITERATIONS is the
     * PBKDF2 round count.
     */
    private static final int SALT = 16, IV = 12, ITERATIONS = 65536;

    /**
     * The index is the ring type, 0 to 4; a slot stays null until setKeyRing or an import fills
     * it.
     */
    private Vector rings[] = new Vector[5];

    /**
     * The ring of a type, or null when there is no such type or the ring was never set.
     */
    public Vector getKeyRing(int type)
    {
        return type >= 0 && type < rings.length ? rings[type] : null;
    }

    public void setKeyRing(int type, Vector keyring)
    {
        // There is no range check: a type outside 0 to 4 throws ArrayIndexOutOfBoundsException,
        // and a null keyring clears the slot.
        rings[type] = keyring;
    }

    /**
     * All rings as bytes, encrypted under the password when one is given. Null when every ring is
     * empty.
     */
    public byte[] exportKeyRings(String password) throws SSLException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        // Stays true only if every ring has no entries, in which case nothing is written out.
        boolean empty = true;
        try {
            for (int type = 0; type < rings.length; type++) {
                // A null ring is written as a count of 0, so import reads it as an empty Vector,
                // which it then skips.
                int size = rings[type] == null ? 0 : rings[type].size();
                out.writeInt(size);
                for (int i = 0; i < size; i++) {
                    empty = false;
                    Object entry = rings[type].elementAt(i);
                    // Rings 0 and 1 hold bare certificates, written as length-prefixed DER.
                    if (type < 2)
                        writeBytes(out, ((SSLCert)entry).encode());
                    else if (type == 2) {
                        SSLCert chain[] = (SSLCert[])((Object[])entry)[0];
                        PrivateKey key = (PrivateKey)((Object[])entry)[1];
                        out.writeInt(chain.length);
                        for (int j = 0; j < chain.length; j++)
                            writeBytes(out, chain[j].encode());
                        // The algorithm name comes before the key so that import can pick the
                        // KeyFactory; import reads the encoded key back as PKCS#8.
                        out.writeUTF(key.getAlgorithm());
                        writeBytes(out, key.getEncoded());
                    }
                    else {
                        Object id[] = (Object[])entry;
                        writeBytes(out, (byte[])id[0]);
                        writeBytes(out, (byte[])id[1]);
                        // retries and used are written as plain ints after the length-prefixed
                        // name and password.
                        out.writeInt(((Integer)id[2]).intValue());
                        out.writeInt(((Integer)id[3]).intValue());
                    }
                }
            }
            if (empty)
                return null;
            // The body is built first so that the header can go in front of it, reusing the same
            // buffer.
            byte data[] = bout.toByteArray();
            bout.reset();
            bout.write(MAGIC);
            if (password == null) {
                bout.write(0);
                bout.write(data);
            }
            else {
                // 28 random bytes, fresh for each export: the first 16 are the PBKDF2 salt and the
                // last 12 are the GCM IV.
                byte salt[] = new byte[SALT + IV]; // the salt, then the IV
                new SecureRandom().nextBytes(salt);
                bout.write(1);
                bout.write(salt);
                // GCM appends a 16-byte tag to the ciphertext, and import checks that tag before
                // any bytes are parsed.
                bout.write(cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(data));
            }
            return bout.toByteArray();
        }
        catch (GeneralSecurityException | IOException e) {
            throw new SSLException("Cannot export key rings: " + e.getMessage());
        }
    }

    /**
     * Adds the entries of exported key rings to these rings. Returns false, and adds nothing,
     * when a password is needed, the password is wrong, or the data does not read.
     */
    public boolean importKeyRings(byte data[], int offset, int length, String password)
    {
        // The header is the 4 magic bytes plus the flag byte.
        int header = MAGIC.length + 1;
        if (length < header ||
            !Arrays.equals(MAGIC, Arrays.copyOfRange(data, offset, offset + MAGIC.length)))
            return false;
        // Entries are parsed into these fresh Vectors, so a failure anywhere leaves the live rings
        // untouched.
        Vector read[] = new Vector[rings.length];
        try {
            byte plain[];
            // Flag 0 means the rest is the plain body; any other flag value is treated as
            // encrypted.
            if (data[offset + MAGIC.length] == 0)
                plain = Arrays.copyOfRange(data, offset + header, offset + length);
            else {
                // Encrypted data needs a password and at least the 28 salt and IV bytes. A wrong
                // password, or any changed byte, makes the GCM tag check fail in doFinal, which
                // lands in the catch.
                if (password == null || length < header + SALT + IV)
                    return false;
                byte salt[] = Arrays.copyOfRange(data, offset + header, offset + header + SALT + IV);
                plain = cipher(Cipher.DECRYPT_MODE, password, salt)
                    .doFinal(data, offset + header + SALT + IV, length - header - SALT - IV);
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            for (int type = 0; type < rings.length; type++) {
                read[type] = new Vector();
                // Each ring starts with its entry count; a zero or negative count gives an empty
                // ring.
                for (int i = in.readInt(); i > 0; i--) {
                    if (type < 2)
                        read[type].addElement(new SSLCert(readBytes(in)));
                    else if (type == 2) {
                        // The chain count goes through check like a byte length, so a corrupt
                        // count cannot exceed the bytes that remain.
                        SSLCert chain[] = new SSLCert[check(in, in.readInt())];
                        for (int j = 0; j < chain.length; j++)
                            chain[j] = new SSLCert(readBytes(in));
                        KeyFactory kf = KeyFactory.getInstance(in.readUTF());
                        PrivateKey key = kf.generatePrivate(new PKCS8EncodedKeySpec(readBytes(in)));
                        read[type].addElement(new Object[] { chain, key });
                    }
                    else
                        read[type].addElement(new Object[] { readBytes(in), readBytes(in),
                                                             Integer.valueOf(in.readInt()),
                                                             Integer.valueOf(in.readInt()) });
                }
            }
            // Trailing bytes after the last ring mean the layout did not match, so the whole
            // import is refused.
            if (in.available() != 0)
                return false;
        }
        catch (GeneralSecurityException | IOException | RuntimeException e) {
            // RuntimeException is caught too, so unexpected failures while parsing malformed data
            // also yield false instead of escaping.
            return false;
        }
        // Imported entries are appended after the existing ones, so importing the same data twice
        // duplicates them. A ring that imported empty leaves its target as it was, even when that
        // target is null.
        for (int type = 0; type < rings.length; type++)
            if (read[type].size() != 0) {
                if (rings[type] == null)
                    rings[type] = new Vector();
                rings[type].addAll(read[type]);
            }
        return true;
    }

    /**
     * The same for the text of a generated key ring class: each character carries 7 bits of the
     * exported bytes, most significant first, and the last one is padded with zero bits.
     */
    public boolean importKeyRings(String data, String password)
    {
        // Seven bits per character: 8 characters give 56 bits, which is 7 bytes. With 3 characters
        // only 2 bytes fit, and the 5 leftover padding bits are dropped.
        byte bytes[] = new byte[data.length() * 7 / 8];
        int bits = 0, pending = 0, k = 0;
        for (int i = 0; i < data.length() && k < bytes.length; i++) {
            // pending keeps shifting left and loses its high bits, but at most 14 low bits are
            // ever still unread, so that loss never reaches an output byte.
            pending = pending << 7 | data.charAt(i) & 0x7f;
            bits += 7;
            if (bits >= 8) {
                bits -= 8;
                // The top 8 of the unread bits become the next byte; the remaining bits stay in
                // pending for the next character.
                bytes[k++] = (byte)(pending >>> bits);
            }
        }
        return importKeyRings(bytes, 0, bytes.length, password);
    }

    /**
     * Called by SSLSocket with the site's chain during the handshake, which goes on only when this
     * returns true. Accepts a chain whose first certificate is in the sites ring, or whose
     * certificates, each signed by the next, lead to one in the signers ring.
     */
    protected boolean handleCertificateChain(SSLCert chain[])
    {
        if (chain == null || chain.length == 0)
            return false;
        // A chain whose first certificate is listed among the sites is accepted directly, with no
        // signature or date check.
        if (rings[1] != null && rings[1].contains(chain[0]))
            return true;
        try {
            // Example: take { site, ca } with ca in the signers ring. site is not listed, site
            // verifies against ca's key, and then ca is found. For { site } alone, the loop ends
            // without reaching a signer, so the chain is refused.
            for (int i = 0; i < chain.length; i++) {
                if (rings[0] != null && rings[0].contains(chain[i]))
                    return true;
                if (i + 1 < chain.length && chain[i].verify(chain[i + 1]) != 0)
                    return false;
            }
        }
        catch (SSLException e) {
        }
        // An SSLException from verify, meaning a signature that could not be checked at all, also
        // ends here as a refusal.
        return false;
    }

    // salt: the PBKDF2 salt followed by the GCM IV
    private static Cipher cipher(int mode, String password, byte salt[]) throws GeneralSecurityException
    {
        // PBKDF2 derives a 256-bit key from the first SALT bytes. The same password and salt
        // always give the same key, which is how import reproduces it.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                                         Arrays.copyOf(salt, SALT), ITERATIONS, 256);
        byte key[] = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag is 128 bits, and the IV is taken from the bytes after the salt.
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(salt, SALT, SALT + IV)));
        return cipher;
    }

    private static void writeBytes(DataOutputStream out, byte data[]) throws IOException
    {
        // Every byte array is written as a 4-byte big-endian length followed by its bytes, which
        // is the form readBytes expects.
        out.writeInt(data.length);
        out.write(data);
    }

    // A length read from the data must fit in what is left of it.
    private static int check(DataInputStream in, int length) throws IOException
    {
        // For a ByteArrayInputStream, available is exactly what remains, so a negative or
        // oversized length from corrupt data fails before any array is allocated.
        if (length < 0 || length > in.available())
            throw new IOException("Bad length");
        return length;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        byte data[] = new byte[check(in, in.readInt())];
        in.readFully(data);
        return data;
    }
}
