/*
 * Checks each menu action of the key ring window in keyman by driving it through the Driver in d,
 * which picks a menu item by its label and feeds the later arguments as answers to the prompts
 * that follow. Key ring files are built with SSLContext.exportKeyRings and read back with
 * importKeyRings, so each check compares the window's rows or dialog text against what the library
 * sees on disk. The three certificates are built once for all tests and share one key pair. Each
 * test gets a fresh Driver and temporary directory, and its window is disposed afterwards.
 */
package com.ibm.sslight.tools;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.sslight.Certs;
import com.ibm.sslight.SSLCert;
import com.ibm.sslight.SSLContext;
import com.ibm.sslight.SSLightKeyRing;

import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the window, run through its menus. */
class keymanTest
{
    /**
     * One key pair shared by every certificate below, so certificates issued by "Signer" verify
     * against ca.
     */
    static KeyPair keys;
    /**
     * The expected rows show these names with ", Test" after them, as in "Signer, Test".
     */
    static SSLCert ca, site, other;
    @TempDir
    File dir;
    /**
     * A new Driver per test, because JUnit builds a new instance for each test method; close()
     * disposes its window.
     */
    Driver d = new Driver();

    @BeforeAll
    static void certificates() throws Exception
    {
        keys = Certs.keys();
        ca = Certs.cert("Signer", "Signer", keys.getPublic(), keys.getPrivate(), -1, 30);
        site = Certs.cert("Site", "Signer", keys.getPublic(), keys.getPrivate(), -1, 30);
        other = Certs.cert("Other", "Other", keys.getPublic(), keys.getPrivate(), -1, 30);
    }

    @AfterEach
    void close()
    {
        d.window.dispose();
    }

    /** A key ring file: signers and sites, or the given signers alone. */
    File ring(String name, String password, SSLCert... signers) throws Exception
    {
        SSLContext ctx = new SSLContext();
        // With no signers given, slot 0 holds ca and slot 1 holds site; otherwise slot 0 holds
        // just the given certificates and slot 1 is left unset. The browse test shows slot 0 as
        // "Signers" and slot 1 as "Sites".
        ctx.setKeyRing(0, new Vector(asList(signers.length == 0 ? new SSLCert[] { ca } : signers)));
        if (signers.length == 0)
            ctx.setKeyRing(1, new Vector(asList(site)));
        // A null password writes a ring that opens with no password prompt, as the tests that pass
        // no answer rely on.
        return write(name, ctx.exportKeyRings(password));
    }

    File write(String name, byte data[]) throws Exception
    {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    static SSLContext read(File f, String password) throws Exception
    {
        byte data[] = Files.readAllBytes(f.toPath());
        SSLContext ctx = new SSLContext();
        // Fails the calling test if the password does not open the ring, so a bare read(...) call
        // is itself a check.
        assertTrue(ctx.importKeyRings(data, 0, data.length, password));
        return ctx;
    }

    static File classFile(String name) throws Exception
    {
        // Resolves the directory the test classes load from, so a ring saved there as a class can
        // be found by "Open class..." and by Class.forName.
        return new File(new File(keymanTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                        name + ".class");
    }

    @Test
    void startOpensTheWindowOnlyWithoutArgumentOrWithGui()
    {
        keyman.main(new String[] { "other" });
        // Only the Driver's own window is showing: an argument other than "gui" opens nothing.
        assertEquals(1, Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).count());
        keyman.main(new String[] { "gui" });
        // The new window is whichever showing frame is not the Driver's.
        Frame f = Arrays.stream(Frame.getFrames()).filter(w -> w.isShowing() && w != d.window).findFirst().get();
        MenuBar mb = f.getMenuBar();
        boolean enabled[] = new boolean[mb.getMenuCount()];
        for (int i = 0; i < enabled.length; i++)
            enabled[i] = mb.getMenu(i).isEnabled();
        f.dispose();
        // In a fresh window the first two menus and the last menu are enabled, and the third and
        // fourth menus are disabled.
        assertArrayEquals(new boolean[] { true, true, false, false, true }, enabled);
    }

    @Test
    void openFileAsksForThePassword() throws Exception
    {
        File f = ring("ring.kr", "secret1");
        d.run("Open file...", f, asList("secret1"));
        assertEquals(List.of("Signer, Test"), d.rows());
        // Each run's returned text holds the dialogs it raised, so the message can be matched
        // directly.
        assertTrue(d.run("Open file...", f, asList("wrong")).contains("Wrong password or corrupted key ring"));
        // An empty file fails before any password prompt, so no answer is given.
        assertTrue(d.run("Open file...", write("empty", new byte[0])).contains("File is empty"));
    }

    @Test
    void saveAsClassThenOpenClass() throws Exception
    {
        d.run("Open file...", ring("ring.kr", "secret1"), asList("secret1"));
        d.run("Save as class...", asList("KeymanTestRing"), classFile("KeymanTestRing"));
        // Quit closes the rings, so the rows below can only come from the saved class.
        d.run("Quit");
        d.run("Open class...", asList("KeymanTestRing"), asList("secret1"));
        assertEquals(List.of("Signer, Test"), d.rows());
    }

    @Test
    void importFileAndClassAddTheirRings() throws Exception
    {
        // Both rings have no password, so their opens take no password answer.
        File b = ring("b.kr", null, other), a = ring("a.kr", null);
        d.run("Open file...", b);
        d.run("Save as class...", asList("KeymanImportRing"), classFile("KeymanImportRing"));
        d.run("Open file...", a);
        d.run("Import file...", b);
        // Importing appends b's signer after a's, and the window keeps a's rows first.
        assertEquals(List.of("Signer, Test", "Other, Test"), d.rows());
        d.run("Open file...", a);
        d.run("Import class...", asList("KeymanImportRing"));
        assertEquals(List.of("Signer, Test", "Other, Test"), d.rows());
    }

    @Test
    void importCertificateAddsItOnce() throws Exception
    {
        File der = write("site.der", site.encode());
        assertTrue(d.run("Import signer certificate...", der).contains("Site, Test"));
        d.run("Import signer certificate...", der);
        // A second import of the same certificate adds no row.
        assertEquals(List.of("Site, Test"), d.rows());
        assertTrue(d.listLabel().contains("signers"));
        // Importing as a site switches the list to the sites ring; there the certificate is the
        // first and only row.
        d.run("Import site certificate...", der);
        assertEquals(List.of("Site, Test"), d.rows());
        assertTrue(d.listLabel().contains("sites"));
    }

    @Test
    void saveWritesBackWhereTheKeyRingCameFrom() throws Exception
    {
        File f = ring("ring.kr", "secret1");
        d.run("Open file...", f, asList("secret1"));
        d.select(0);
        d.run("Delete");
        d.run("Save");
        SSLContext back = read(f, "secret1");
        // Deleting the only signer leaves slot 0 unset, not an empty ring, after the save.
        assertNull(back.getKeyRing(0));
        assertEquals(1, back.getKeyRing(1).size());
    }

    @Test
    void passwordIsTheOneTheNextSaveUses() throws Exception
    {
        File f = ring("ring.kr", null);
        d.run("Open file...", f);
        d.run("Password...", asList("newpass1"), asList("newpass1"));
        d.run("Save");
        byte data[] = Files.readAllBytes(f.toPath());
        // Once the password is changed, the saved file no longer opens without one.
        assertFalse(new SSLContext().importKeyRings(data, 0, data.length, null));
        read(f, "newpass1");
        // Two entries that differ are rejected.
        assertTrue(d.run("Password...", asList("one1111"), asList("two2222")).contains("Wrong password"));
    }

    @Test
    void browseListsEachRing() throws Exception
    {
        SSLContext ctx = read(ring("ring.kr", null), null);
        // Slot 2 entries pair a certificate chain with its private key.
        ctx.setKeyRing(2, new Vector(List.of((Object)new Object[] { new SSLCert[] { other }, keys.getPrivate() })));
        // Slots 3 and 4 hold ID entries of name bytes, password bytes and two ints; the rows show
        // the first int as Retries and the second as Used.
        ctx.setKeyRing(3, new Vector(List.of((Object)new Object[] { "alice".getBytes(), "pw".getBytes(), 3, 1 })));
        ctx.setKeyRing(4, new Vector(List.of((Object)new Object[] { "bob".getBytes(), "pw".getBytes(), 10, 0 })));
        d.run("Open file...", write("all.kr", ctx.exportKeyRings(null)));
        String expected[][] = { { "Yours", "Other, Test" }, { "Sites", "Site, Test" }, { "Signers", "Signer, Test" },
                                { "Your IDs", "alice ( Retries: 3; Used: 1 )" }, { "User IDs", "bob ( Retries: 10; Used: 0 )" } };
        for (String e[] : expected) {
            // Each ring's menu item switches the list to that ring.
            d.run(e[0]);
            assertEquals(List.of(e[1]), d.rows(), e[0]);
        }
    }

    @Test
    void showTellsTheCertificate() throws Exception
    {
        d.run("Open file...", ring("ring.kr", null));
        d.select(0);
        String shown = d.run("Show");
        StringBuilder fp = new StringBuilder();
        for (byte b : ca.fingerprint())
            fp.append(String.format(":%02X", b));
        for (String s : new String[] { "Belongs to: \nSigner, Test", "Issued by: \nSigner\n", "1024-bit",
                                       ca.getValidity()[0].toString(), ca.getValidity()[1].toString(),
                                       ca.getSerialNumber(), fp.substring(1) })
            assertTrue(shown.contains(s), s + " in " + shown);
    }

    @Test
    void verifyReportsExpiredAndBadlySignedCertificates() throws Exception
    {
        KeyPair otherKeys = Certs.keys();
        // The expired certificate takes -30 and -1 where the others take -1 and 30, and Verify
        // reports it as invalid now.
        SSLCert expired = Certs.cert("Old", "Signer", keys.getPublic(), keys.getPrivate(), -30, -1);
        // Claims "Signer" as issuer but is signed with a different private key, so its signature
        // does not check.
        SSLCert forged = Certs.cert("Forged", "Signer", keys.getPublic(), otherKeys.getPrivate(), -1, 30);
        SSLContext ctx = read(ring("ring.kr", null, ca, expired), null);
        // The chain puts forged first, followed by the ca it claims to be issued by.
        ctx.setKeyRing(2, new Vector(List.of((Object)new Object[] { new SSLCert[] { forged, ca }, keys.getPrivate() })));
        d.run("Open file...", write("all.kr", ctx.exportKeyRings(null)));
        d.run("Verify");
        // dialogs holds only the last run's dialogs: two here, one after later runs. With nothing
        // selected, Verify checks the whole signers ring, and ca on its own raises no dialog.
        assertEquals(2, d.dialogs.size());
        assertTrue(d.dialogs.get(0).contains("This certificate is invalid now:\nBelongs to: \nOld"), d.dialogs.get(0));
        assertTrue(d.dialogs.get(1).contains("Verification done"));
        d.run("Yours");
        d.run("Verify");
        assertTrue(d.dialogs.get(0).contains("This certificate has a corrupted signature:"), d.dialogs.get(0));
        d.run("Signers");
        d.select(0);
        // With ca selected, only it is checked and only the closing dialog appears.
        assertTrue(d.run("Verify").endsWith("Verification done\n"));
        assertEquals(1, d.dialogs.size());
    }

    @Test
    void deleteRemovesTheSelectedEntry() throws Exception
    {
        d.run("Open file...", ring("ring.kr", null, ca, other));
        d.select(0);
        d.run("Delete");
        assertEquals(List.of("Other, Test"), d.rows());
    }

    @Test
    void exportCertificateWritesWhatImportReads() throws Exception
    {
        d.run("Open file...", ring("ring.kr", null));
        d.select(0);
        File f = new File(dir, "ca.der");
        d.run("Export certificate...", f);
        assertEquals(ca, new SSLCert(Files.readAllBytes(f.toPath())));
    }

    @Test
    void exportKeyRingHoldsOnlyTheSelectedEntry() throws Exception
    {
        d.run("Open file...", ring("ring.kr", null, ca, other));
        d.select(1);
        File f = new File(dir, "one.kr");
        d.run("Export key ring file...", asList("pw12345"), f);
        assertEquals(List.of(other), read(f, "pw12345").getKeyRing(0));
        // The row is selected again before the second export.
        d.select(1);
        d.run("Export key ring class...", asList("KeymanExportRing"), classFile("KeymanExportRing"));
        SSLContext ctx = new SSLContext();
        // Loads the generated class by name from the class path and decodes its ring data with no
        // password.
        assertTrue(ctx.importKeyRings(((SSLightKeyRing)Class.forName("KeymanExportRing").getDeclaredConstructor()
                                       .newInstance()).getKeyRingData(), null));
        assertEquals(List.of(other), ctx.getKeyRing(0));
        d.run("New ID...", asList("alice", "3"), asList("secret1"), asList("secret1"));
        d.select(0);
        d.run("Export key ring file...", asList("pw12345"), f = new File(dir, "id.kr"));
        // Exporting an ID leaves the window's own row unchanged.
        assertEquals(List.of("alice ( Retries: 3; Used: 0 )"), d.rows());
        assertEquals("alice", new String((byte[])((Object[])read(f, "pw12345").getKeyRing(3).get(0))[0]));
    }

    @Test
    void connectListsTheSiteChainAndAcceptsOne() throws Exception
    {
        SSLCert server = Certs.cert("localhost", "localhost", keys.getPublic(), keys.getPrivate(), -1, 30);
        // A TLS server on a local port that presents server; Connect lists the chain it sends.
        int port = Certs.server(keys, server);
        assertTrue(d.run("Connect...", asList("127.0.0.1:" + port)).contains("Cipher suite: TLS_"));
        assertEquals(List.of("localhost, Test"), d.rows());
        d.select(0);
        d.run("Import as signer certificate");
        d.run("Signers");
        assertEquals(List.of("localhost, Test"), d.rows());
        // Binding to port 0 and closing at once yields a port that nothing is likely listening on,
        // so the connect fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertTrue(d.run("Connect...", asList("127.0.0.1:" + closed.getLocalPort())).contains("SSL connection failed"));
        // A port that is not a number is rejected before any connection.
        assertTrue(d.run("Connect...", asList("host:abc")).contains("Wrong address format"));
    }

    @Test
    void generateRootCertificate() throws Exception
    {
        // The null answers leave those name fields out, so both the row and the Show text hold
        // only Root CA, Acme and DE.
        d.run("Generate root certificate...", asList("Root CA", null, null, "Acme", "DE", " 512 bits", "  1 month"));
        assertEquals(List.of("Root CA, Acme"), d.rows());
        String shown = d.run("Show");
        assertTrue(shown.contains("Belongs to: \nRoot CA, Acme, DE\nIssued by: \nRoot CA, Acme, DE\n"), shown);
        assertTrue(shown.contains("512-bit"), shown);
        // Takes the line after "Valid to:", which matches Date.toString in the US locale.
        String to = shown.replaceAll("(?s).*Valid to: \n([^\n]*).*", "$1");
        long days = (new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(to).getTime()
                     - System.currentTimeMillis()) / 86400000L;
        assertTrue(days >= 27 && days <= 31, to);
    }

    @Test
    void generateCertificateIsSignedByTheSelectedOne() throws Exception
    {
        // With nothing selected there is no signer, so the window asks for one.
        assertTrue(d.run("Generate certificate...").contains("Select one of Your Certificates"));
        d.run("Generate root certificate...", asList("Root"));
        d.select(0);
        // The new certificate is added after its signer in the same list.
        d.run("Generate certificate...", asList("Leaf"));
        assertEquals(List.of("Root", "Leaf"), d.rows());
        assertTrue(d.run("Show").contains("Belongs to: \nLeaf\nIssued by: \nRoot\n"));
        assertTrue(d.run("Verify").endsWith("Verification done\n"));
        assertEquals(1, d.dialogs.size());
    }

    @Test
    void registerAddsTheIdToItsRing() throws Exception
    {
        d.run("New ID...", asList("alice", "3"), asList("secret1"), asList("secret1"));
        assertEquals(List.of("alice ( Retries: 3; Used: 0 )"), d.rows());
        // An empty retries answer gives 10 retries, as the row shows.
        d.run("New User ID...", asList("bob", ""), asList("secret2"), asList("secret2"));
        assertEquals(List.of("bob ( Retries: 10; Used: 0 )"), d.rows());
        // Too short a password stops registration after the first password prompt.
        assertTrue(d.run("New ID...", asList("carol", "3"), asList("abc")).contains("Invalid password"));
        // A retries answer that is not a number fails before any password is asked.
        assertTrue(d.run("New ID...", asList("dave", "x")).contains("Cannot register"));
    }

    @Test
    void quitClosesTheKeyRings() throws Exception
    {
        d.run("Open file...", ring("ring.kr", null));
        d.run("Quit");
        assertEquals(List.of(), d.rows());
        // After Quit, the menus holding Show and Yours are disabled again.
        assertFalse(((Menu)d.item("Show").getParent()).isEnabled());
        assertFalse(((Menu)d.item("Yours").getParent()).isEnabled());
    }
}
