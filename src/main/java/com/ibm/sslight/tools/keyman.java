/*
 * Edits the key rings held in an SSLContext through an AWT window. It can open or import rings
 * from a class that implements SSLightKeyRing or from a raw file, import single certificates,
 * fetch a site's chain over an SSL connection, generate RSA keys with certificates, register IDs,
 * and write the rings back out. Every menu choice arrives in action, which matches the event
 * target against the menu item fields and then changes the shared context. Afterwards it calls
 * activate or update, which rebuild the list from context.getKeyRing(current_keyring). The
 * current_* fields record where the rings came from, and write uses them to decide where a save
 * goes. write turns the rings into bytes with exportKeyRings, and writeContainer saves those bytes
 * either unchanged or wrapped in a generated class file.
 */
package com.ibm.sslight.tools;

import com.ibm.sslight.SSLCert;
import com.ibm.sslight.SSLContext;
import com.ibm.sslight.SSLException;
import com.ibm.sslight.SSLightKeyRing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class keyman extends Frame
{
    /**
     * action compares each of these items by identity against evt.target, so a new item does
     * nothing until action has a branch for it.
     */
    private MenuItem open_class, open_file, imp_class, imp_file, imp_ca, imp_site,
                     save, save_class, save_file, password, quit, exit, show, verify,
                     delete, exp_cert, exp_krc, exp_krf, accept_signer, accept_site,
                     yours, signers, sites, id, user, reg_id, reg_user, genCert, genRoot,
                     connect;

    /**
     * activate and deactivate enable and disable these menus as a group; userMenu and actionMenu
     * are never disabled, so registering, connecting and generating work even with no rings
     * loaded.
     */
    private Menu fileMenu, editMenu, certMenu, userMenu, actionMenu;
  
    /**
     * On the paths shown, at most one of current_file and current_class is non-null: every open or
     * save that sets one clears the other. current_dir is the directory for whichever is set. A
     * class with a null current_path was found on the CLASSPATH. current_password is the password
     * the rings were opened with or the one chosen in newPassword, and save passes it to write.
     */
    private String current_file, current_path, current_class,
                   current_dir, current_password;
    // key ring types: 0 signers, 1 sites, 2 your certificates, 3 your IDs, 4 user IDs
    private int current_keyring = -1, current_type;

    /**
     * Card panel with two cards: "lwp" holds the list and "ewp" is an empty panel shown when no
     * ring is displayed or while the connect dialogs run.
     */
    private Panel  wp;
    /**
     * list_label heads the list, and file_label and path_label show where the current rings were
     * loaded from or saved to.
     */
    private Label  list_label, file_label, path_label;
    /**
     * Rows match the entries of the displayed ring, or of connection_chain, index for index, so
     * getSelectedIndex is used directly as a Vector or array index.
     */
    private List   cert_list;
    /**
     * Stays null until something is loaded, imported, accepted, generated or registered; each of
     * those paths creates a context when it finds none, and deactivate drops it again.
     */
    private SSLContext context;
    /**
     * While this is non-null the list shows a chain fetched by Connect rather than a ring; update
     * clears it and restores the menu states that updateConnection changed.
     */
    private SSLCert connection_chain[];
    
    // name components shown in the certificate list
    private static int NC[] = {3, 11, 10};
    
    /**
     * Shared prompt buffer passed to the KeymanDialog constructors; only slot 0 is written here,
     * and it is overwritten before each dialog.
     */
    private String prompts[] = new String[2];

    // Helpers for cert name and value extraction
    static String getName(SSLCert cert, int which, int names[], int first)
    {
        // Joins the components names[first..] of the name picked by which, skipping those
        // getNameComponent returns as null, with ", " between them. For example, values "A", null
        // and "C" give "A, C"; with no values at all the result is the empty string, which callers
        // replace with "<unknown>".
        StringBuffer name = new StringBuffer(40);
        // The flag keeps a separator from being written in front of the first value found.
        boolean comma = false;
        String value;
        for (int i = first; i < names.length; i++)
            if ((value = cert.getNameComponent(which, names[i])) != null) {
                if (comma)
                    name.append(", ");
                else
                    comma = true;
                name.append(value);
            }
        return name.toString();
    }
    
    private SSLCert process(int mode) // mode: 0 remove, 1 show, 2 save cert as file, 3 export as key ring class, 4 export as key ring file
    {          
        Vector keyring;
        int keyring_type;

        // -1 means no ring is displayed (after deactivate), so none of the modes has anything to
        // act on.
        if ((keyring_type = current_keyring) == -1)
            return null;
        int cert_index = cert_list.getSelectedIndex();
        // Gives up quietly when there is no selection, no context, no such ring, or the index is
        // past the end of the ring.
        if (cert_index == -1 ||
            context == null ||
            (keyring = context.getKeyRing(keyring_type)) == null ||
            keyring.size() <= cert_index)
            return null;
        // The shortened Vector is handed back with setKeyRing and the list is redrawn, so the row
        // indices stay in step with the ring.
        if (mode == 0) { // remove cert or id
            keyring.removeElementAt(cert_index);
            context.setKeyRing(keyring_type, keyring);
            update(keyring_type);
            return null;
        }
        // Rings 0 and 1 hold SSLCert objects. Ring 2 holds Object[] entries whose first slot is an
        // SSLCert[] chain, and the first certificate of that chain stands for the entry. ID entries
        // hold no certificate, so cert stays null for them.
        SSLCert cert = null;
        if (keyring_type < 2)
            cert = (SSLCert)keyring.elementAt(cert_index);
        else if (keyring_type == 2) cert = ((SSLCert[])((Object[])keyring.elementAt(cert_index))[0])[0];
         // For the ID rings cert is still null here, so Show receives null and displays nothing.
         if (mode == 1)
             return cert;
         else if (mode == 2 && cert != null) { // save cert as file
             // show blocks until the user chooses; a null getFile means the dialog was cancelled.
             FileDialog f = new FileDialog(this, "Certificate location:", FileDialog.SAVE);
             f.show();
             if (f.getFile() == null)
                 return null;
             // The certificate's encode() bytes are written as they are, and try-with-resources
             // closes the stream on every path.
             try (FileOutputStream fout = new FileOutputStream(f.getDirectory() + f.getFile())) {
                 fout.write(cert.encode());
                 return null;
             }
             catch (Exception e) {
                 // The dialog reports the error; the method still returns null, so callers cannot
                 // tell a failed write from a finished one.
                 KeymanDialog kd = new KeymanDialog(this,
                                                    "keyman: Error",
                                                    "Cannot write file:\n" + e.getMessage(),
                                                    true);
                 return null;
             }
         }
         else if (mode == 3 || mode == 4) { // save cert as key ring class or file
             // The single entry is copied into a new context under the same ring number. write is
             // then called with mode - 2, so 3 becomes 1 (class) and 4 becomes 2 (file). Because
             // update is false, the current location fields are not touched, and a file export
             // asks for its own password while a class export passes null.
             SSLContext tmpCon = new SSLContext();
             Vector v = new Vector();
             v.addElement(keyring.elementAt(cert_index));
             tmpCon.setKeyRing(keyring_type, v);
             write(mode - 2, tmpCon, null, false);
             return null;
         }
         else return null;
    }
  
    private void updateConnection(KeymanConnector conn)
    {
        // Clears any ring rows so the list holds only the fetched chain.
        if (cert_list.getItemCount() > 0)
            cert_list.clear();
        if (conn.chain != null) {
            list_label.setText("Certificate chain of the site: " + conn.host + ":" + conn.port);
            // One row per certificate, in the order received; row 0 is later treated as the site
            // certificate and the rest as signers.
            for (int i = 0; i < conn.chain.length; i++) {
                String certName = getName(conn.chain[i], 1, NC, 0);
                if (certName.length() == 0) certName = "<unknown>";
                cert_list.addItem(certName);
            }
            // Kept so that Show and the two accept items can read the certificate at the selected
            // row.
            connection_chain = conn.chain;
            editMenu.enable();
            accept_signer.enable();
            accept_site.enable();
            // Delete is switched off because these rows are not ring entries; update turns it back
            // on when a ring is shown again.
            delete.disable();
        }
        else 
            list_label.setText("No certificates received from the site: " +
                               conn.host + ":" + conn.port);
        // Lays the frame out again for the new label text, then brings the list card to the front.
        validate();
        ((CardLayout)wp.getLayout()).show(wp, "lwp");
    }
    
    private void update(int keyring_type)
    {
        // Empties the list before rows are added for the ring being shown.
        if (cert_list.getItemCount() > 0)
            cert_list.clear();
        // Leaving the chain view reverses the menu changes updateConnection made and drops the
        // chain.
        if (connection_chain != null) {
            accept_signer.disable();
            accept_site.disable();
            delete.enable();
            connection_chain = null;
        }
        // The ID rings (3 and 4) hold no certificates, so Show is disabled for them.
        if (keyring_type > 2) {
            editMenu.enable();
            show.disable();
        }
        else show.enable();
        // Header labels: for a class, the location is its saved file, or "<CLASSPATH>" when it was
        // loaded by name.
        if (current_file != null || current_class != null) {
            file_label.setText(" Key ring: " + (current_file != null
                                                ? current_dir + current_file
                                                : current_class + ".class"));
            if (current_class != null)
                path_label.setText(" Location: " + (current_path != null
                                                    ? current_dir + current_path
                                                    : "<CLASSPATH>"));
            else path_label.setText("");
        }
        else {
            file_label.setText(" Key ring: ");
            path_label.setText("");
        }
        // Recorded before the negative check, so -1 is stored as "nothing shown" and process and
        // verify then do nothing.
        current_keyring = keyring_type;
        if (keyring_type < 0) {
            ((CardLayout)wp.getLayout()).show(wp, "ewp");
            return;
        }
        try {
            Vector keyring;
            int size;
            if (context != null &&
                (keyring = context.getKeyRing(keyring_type)) != null &&
                (size = keyring.size()) != 0)
                {
                    for (int i = 0; i < size; i++) {
                        String idName;
                        // Certificate rings are labelled by getName of the certificate; in ring 2
                        // that is the first certificate of the entry's chain.
                        if (keyring_type <= 2) {
                            SSLCert cert = null;
                            if (keyring_type < 2)
                                cert = (SSLCert)keyring.elementAt(i);
                            else if (keyring_type == 2) {
                                cert = ((SSLCert[])((Object[])keyring.elementAt(i))[0])[0];
                            }
                            idName = getName(cert, 1, NC, 0);
                            if (idName.length() == 0)
                                idName = "<unknown>";
                        }
                        else {
                            // ID entries are Object[] {name bytes, password bytes, Integer
                            // retries, Integer used}, the layout built by the registration branch.
                            // The row label is, for example, "user1 ( Retries: 10; Used: 0 )".
                            int retries =
                                ((Integer)((Object[])keyring.elementAt(i))[2]).intValue();
                            // The name bytes are decoded with the platform default charset, the
                            // same one String.getBytes used when the entry was registered.
                            idName = new String((byte[])((Object[])keyring.elementAt(i))[0]) +
                                     " ( Retries: " + retries +
                                     "; Used: " + ((Integer)((Object[])keyring.elementAt(i))[3]).intValue() + " )";
                        }
                        cert_list.addItem(idName);
                    }
                }
        }
        catch (Exception e) {
            KeymanDialog kd = new KeymanDialog(this,
                                               "keyman: Error",
                                               "Cannot display:\n" + e.toString() + "\n" + e.getMessage(),
                                               true);
        }

        // The heading depends only on the ring number; any other value leaves the previous text in
        // place.
        if (keyring_type == 0)
            list_label.setText("These certificates identify signers that you accept:");
        else if (keyring_type == 1)
            list_label.setText("These certificates identify sites that you accept:");
        else if (keyring_type == 2)
            list_label.setText("These are your private certificates:");
        else if (keyring_type == 3)
            list_label.setText("These are your IDs:");
        else if (keyring_type == 4)
            list_label.setText("These are the IDs of the registerd users:");
        // Makes the frame lay out again for the changed labels and rows, then shows the list card.
        validate();
        ((CardLayout)wp.getLayout()).show(wp, "lwp");
    }
 
    private void activate(int keyring_type)
    {
        // Turns on the items that need loaded rings; deactivate turns the same items off.
        save.enable();
        save_class.enable();
        save_file.enable();
        password.enable();
        editMenu.enable();
        certMenu.enable();
        id.enable();
        user.enable();
        // A negative ring number, as after opening with nothing shown yet, displays the signer
        // ring (0).
        update(keyring_type < 0 ? 0 : keyring_type);
    }
    
    private void deactivate()
    {
        // The rings and the record of where they came from are dropped without saving; the
        // constructor calls this to set the starting state.
        context = null;
        current_path = current_class = current_file = current_password = null;
        save.disable();
        save_class.disable();
        save_file.disable();
        password.disable();
        editMenu.disable();
        certMenu.disable();
        accept_signer.disable();
        accept_site.disable();
        id.disable();
        user.disable();
        // update(-1) clears the labels and the list and shows the empty card.
        update(-1);
    }
    
    private void verify()
    {
        Vector keyring;
        int keyring_type;

        // Works only while a ring is displayed, so the chain view and the empty state do nothing.
        if ((keyring_type = current_keyring) >= 0 && context != null) {
            if ((keyring = context.getKeyRing(keyring_type)) != null &&
                keyring.size() != 0) {
                // With a row selected, only that entry is checked; otherwise all of them are. For
                // example, selecting row 3 checks i = 3 only, while no selection in a ring of 5
                // checks rows 0 to 4.
                int from, to;
                int cert_index = cert_list.getSelectedIndex();
                if (cert_index != -1)
                    from = cert_index;
                else from = 0;
                to = cert_index != -1 ? cert_index + 1 : keyring.size();
                for (int i = from; i < to; i++) {
                    if (keyring_type < 2) {
                        try {
                            SSLCert cert = (SSLCert)keyring.elementAt(i);
                            // A non-zero result of verify(null) counts as invalid; the row is
                            // selected and the certificate shown. Cancelling the dialog ends the
                            // whole check, including the closing message.
                            if (cert.verify(null) != 0) {
                                cert_list.select(i);
                                KeymanDialog kd = new KeymanDialog(this,
                                                                   "keyman: Verification",
                                                                   "This certificate is invalid now:",
                                                                   cert);
                                if (!kd.ok())
                                    return;
                            }
                        }
                        catch (SSLException e) {
                            KeymanDialog kd = new KeymanDialog(this,
                                                               "keyman: Error",
                                                               "exception when verifying cert.",
                                                               true);
                        }
                    }
                    else if (keyring_type == 2) {
                        try {
                            // Each certificate in the chain is checked on its own. From j = 1 on,
                            // certs[j - 1] is also checked with certs[j] as the argument, that is,
                            // each certificate against the next one in the chain. The first
                            // failing link ends the checks for that entry through break.
                            SSLCert certs[] = (SSLCert[])((Object[])keyring.elementAt(i))[0];
                            for (int j = 0; j < certs.length; j++) {
                                if (certs[j].verify(null) != 0) {
                                    cert_list.select(i);
                                    KeymanDialog kd = new KeymanDialog(this,
                                                                       "keyman: Verification",
                                                                       "This certificate is invalid now:",
                                                                       certs[0]);
                                    if (!kd.ok())
                                        return;
                                }
                                if (j > 0) {
                                    if (certs[j - 1].verify(certs[j]) != 0) {
                                        cert_list.select(i);
                                        KeymanDialog kd = new KeymanDialog(this,
                                                                           "keyman: Verification",
                                                                           "This certificate has a corrupted signature:",
                                                                           certs[0]);
                                        if (!kd.ok())
                                            return;
                                        break;
                                    }     
                                }
                            }
                        }
                        catch (SSLException e) {
                            KeymanDialog kd = new KeymanDialog(this,
                                                               "keyman: Error",
                                                               "exception when verifying cert data.",
                                                               true);
                        }
                    }
                    else {
                        // An ID is reported as blocked when its retries (slot 2) are fewer than
                        // its used count (slot 3). For example, retries 10 and used 11 is blocked,
                        // while 10 and 10 is not.
                        if (((Integer)((Object[])keyring.elementAt(i))[2]).intValue() <
                            ((Integer)((Object[])keyring.elementAt(i))[3]).intValue()) {

                            cert_list.select(i);
                            KeymanDialog kd = new KeymanDialog(this,
                                                               "keyman: Verification",
                                                               "This ID is blocked", true);
                            if (!kd.ok())
                                return;
                        }
                    }
                }
                // Shown after the loop unless the user cancelled one of the dialogs above.
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Verification", "Verification done", true);
                kd.ok();
            }
        }
    }
    
    /**
     * Asks for the password twice and stores it in current_password only when both entries match;
     * a cancel or a mismatch returns false and leaves current_password as it was.
     */
    private boolean newPassword()
    { 
        prompts[0] = "New password:";
        KeymanDialog kd = new KeymanDialog(this, "keyman: New password", prompts, KeymanDialog.PASSWORD);
        if (kd.ok()) {
            String password1 = kd.getInput(0);
            prompts[0] = "Retype new password:";
            kd = new KeymanDialog(this, "keyman: New password:", prompts, KeymanDialog.PASSWORD);
            if (kd.ok()) {
                String password2 = kd.getInput(0);
                // The == test accepts two null inputs; otherwise equals compares the text.
                if (password2 == password1 ||
                    password2 != null && password2.equals(password1)) {
                    current_password = password1;
                    return true;
                }
                else
                    kd = new KeymanDialog(this, "keyman: Error", "Wrong password", true);
            }
        }
        return false;
    }
    
    /**
     * Scans from the last character to the first. Letters and '_' are allowed anywhere; digits and
     * '.' are allowed only when not in position 0 and not right after a '.'. So "a.b1" passes,
     * while "1a", ".a", "a..b" and "a.1" fail. An empty name passes because the loop never runs.
     */
    private boolean testClassName(String name)
    {
        int l = name.length();
        char c;
        while (--l >= 0) {
            c = name.charAt(l);
            if (!((c >= 'A' && c <= 'Z') ||
                  (c >= 'a' && c <= 'z') ||
                  c == '_' ||
                  ((c >= '0' && c <= '9') || c == '.') &&
                  l > 0 && name.charAt(l - 1) != '.'))
                {
                    // Any failing character reports the whole name and stops the scan.
                    KeymanDialog kd = new KeymanDialog(this,
                                                       "keyman: Error", "Illegal class name: " + name, true);
                    return false;
                }
        }
        return true;
    }
    
    /**
     * Mode 0 saves to the current location, 1 saves as a class and 2 as a file. With update true
     * the chosen location becomes the current one and the header labels follow it; with update
     * false (export) the current fields are left alone.
     */
    private void write(int mode, SSLContext context, String password, boolean update)
    {
        String dir = null, file = null;
        String className = null;
        String prompt[] = new String[2];
        // Class output (mode 1) never asks for a password here. For a save with nothing loaded
        // yet, a new password is chosen. For a save of loaded rings that had no password, password
        // stays null. For an export, a password is asked for, and cancelling ends the export.
        if (mode != 1 && password == null)
            if (update) {
                if (current_class == null && current_file == null) {
                    if (!newPassword())
                        return;
                    password = current_password;
                }
            }
            else {
                prompts[0] = "Password:";
                KeymanDialog kd = new KeymanDialog(this, "keyman: Password", prompts, KeymanDialog.PASSWORD);
                if (kd.ok())
                    password = kd.getInput(0);
                else return;
            }
        // The class name prompt is filled with current_class when saving; the labels show the
        // pending state until the class file is written.
        if (mode == 1) {
            prompt[0] = "Class name:";
            if (update) {
                file_label.setText(" Key ring: ");
                path_label.setText(" Location: ");
                prompt[1] = current_class;
            }
            KeymanDialog kd = new KeymanDialog(this, "keyman: New key ring class", prompt, KeymanDialog.NAME);
            kd.ok();
            // A cancelled or invalid name restores the labels by redrawing with update.
            if ((className = kd.getInput(0)) == null ||
                !testClassName(className)) {
                update(current_keyring);
                return;
            }
            if (update) {
                file_label.setText(" Key ring: " + className + ".class");
                path_label.setText(" Location: ");
            }
            // The save dialog starts at the known directory and suggests the previous file, or
            // className + ".class".
            FileDialog f = new FileDialog(this, "Key ring class location:", FileDialog.SAVE);
            if (current_path != null)
                f.setDirectory(current_dir);
            if (current_path != null && update)
                f.setFile(current_path);
            else
                f.setFile(className + ".class");
            f.show();
            if (f.getFile() == null) {
                update(current_keyring);
                return;
            }
            dir = f.getDirectory();
            file = f.getFile();
            if (update)
                path_label.setText(" Location: " + dir + file);
        }
        else if (mode == 2) {
            if (update) {
                file_label.setText(" Key ring: ");
                path_label.setText("");
            }
            FileDialog f = new FileDialog(this, "New key ring file:", FileDialog.SAVE);
            if (current_file != null) {
                f.setDirectory(current_dir);
                if (update)
                    f.setFile(current_file);
            }
            f.show();
            if (f.getFile() == null) {
                update(current_keyring);
                return;
            }
            dir = f.getDirectory();
            file = f.getFile();
            if (update)
                file_label.setText(" Key ring: " + dir + file);
        }
        else
            if (current_class != null) {
                className = current_class;
                if (current_path == null) {
                    FileDialog f = new FileDialog(this, "Key ring class location:", FileDialog.SAVE);
                    f.setFile(className + ".class");
                    f.show();
                    if (f.getFile() == null) {
                        update(current_keyring);
                        return;
                    }
                    dir = f.getDirectory();
                    file = f.getFile();
                    file_label.setText(" Key ring: " + dir + file);
                    mode = 1;
                }
                else {
                    dir = current_dir;
                    file = current_path;
                }
            }
            else if (current_file != null) {
                dir = current_dir;
                file = current_file;
            }
            else
                return;
        // exportKeyRings turns the rings into bytes under the password; a null result is reported
        // as empty rings and nothing is written.
        try {
            byte data[];
            if (context != null &&
                (data = context.exportKeyRings(password)) != null) {
                // A non-null className makes writeContainer wrap the bytes in a class; null writes
                // them raw. In mode 0 this follows whether the rings came from a class or a file.
                if (!writeContainer(className,
                                    dir + file,
                                    data)) {
                    update(current_keyring);
                    return;
                }
                // The location is recorded only after the write has succeeded, and only when
                // update is set.
                if (update)
                    if (mode == 1) {
                        current_file = null;
                        current_class = className;
                        current_path = file;
                        current_dir = dir;
                    }
                    else if (mode == 2) {
                        current_file = file;
                        current_dir = dir;
                        current_class = null;
                        current_path = null;
                    }
                // Re-enables the save items, which matters after the first save of newly made
                // rings.
                activate(current_keyring);
            }
            else {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Warning",
                                                   "Key rings are empty",
                                                   true);
            }
        }
        catch (Exception e) {
            KeymanDialog kd = new KeymanDialog(this,
                                               "keyman: Error",
                                               "Cannot open file:\n" + e.getMessage(),
                                               true);
        }
        // Redrawn on every path that reaches this point, so labels changed during the prompts
        // always match the state.
        update(current_keyring);
    }
    
    private Panel listPanel()
    {
        // One column: the bold heading above a 13-row list that allows a single selection, both
        // stretched to fill the panel.
        GridBagLayout bag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        Panel p = new Panel();
        p.setLayout(bag);
        p.setBackground(Color.lightGray);
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.ipadx = 200;
	list_label = new Label("");
        bag.setConstraints(list_label, c);
	list_label.setFont(new Font("Helvetica", Font.BOLD, 12));
        p.add(list_label);
        cert_list = new List(13, false);
        cert_list.setFont(new Font("Helvetica", Font.PLAIN, 12));
        cert_list.setBackground(Color.white);
        bag.setConstraints(cert_list, c);
        p.add(cert_list);
        return p;
    }
 
    /**
     * Skips the certificate if one already in the ring is equal to it, and returns whether it was
     * appended; callers select the last row only when it was.
     */
    private static boolean add(Vector keyring, SSLCert cert)
    {
        for (int i = 0; i < keyring.size(); i++)
            if (((SSLCert)keyring.elementAt(i)).equals(cert))
                return false;
        keyring.addElement(cert);
        return true;
    }
    
    public boolean action(Event evt, Object param)
    {
        // Each branch handles one menu item and returns true; false tells AWT the event was not
        // handled here.
        if (evt.target == signers) {
            update(0);
            return true;
        }
        else if (evt.target == sites) {
            update(1);
            return true;
        }
        else if (evt.target == yours) {
            update(2);
            return true;
        }
        else if (evt.target == id) {
            update(3);
            return true;
        }
        else if (evt.target == user) {
            update(4);
            return true;
        }
        else if (evt.target == show) {
            // The ID rings have nothing to show.
            if (current_keyring >= 3)
                return true;
            // In the chain view, row 0 is the site certificate and every later row is a signer.
            if (connection_chain != null) {
                int i;
                if ((i = cert_list.getSelectedIndex()) != -1) {
                    String hdr = i == 0
                                 ? "Site certificate:"
                                 : "Signer certificate:";
                    KeymanDialog kd = new KeymanDialog(this, "keyman: Show",
                                                       hdr, connection_chain[i]);
                }
                return true;
            }
            // Ring view: the heading follows the ring, and process(1) finds the selected
            // certificate.
            String hdr;
            if (current_keyring == 0)
                hdr = "Signer certificate:";
            else if (current_keyring == 1)
                hdr = "Site certificate:";
            else hdr = "Your certificate:";
            SSLCert cert;
            if ((cert = process(1)) != null) {
                KeymanDialog kd = new KeymanDialog(this, "keyman: Show", hdr, cert);
            }
            return true;
        }
        else if (evt.target == verify) {
            verify();
            return true;
        }
        else if (evt.target == delete) {
            process(0);
            return true;
        }
        else if (evt.target == exp_cert) {
            process(2);
            return true;
        }
        else if (evt.target == exp_krc) {
            process(3);
            return true;
        }
        else if (evt.target == exp_krf) {
            process(4);
            return true;
        }
        else if (evt.target == accept_signer ||
                 evt.target == accept_site) {
            // Copies the selected chain certificate into ring 0 or 1, creating the context or the
            // ring if needed; an equal certificate already there is not added again. The list
            // keeps showing the chain, and certMenu is enabled so the user can open the ring.
            int i;
            if (connection_chain != null && (i = cert_list.getSelectedIndex()) != -1) {
                SSLContext tmpContext = context == null
                                        ? new SSLContext()
                                        : context;
                Vector keyring = tmpContext.getKeyRing(evt.target == accept_signer
                                                       ? 0
                                                       : 1);
                if (keyring == null)
                    keyring = new Vector();
                add(keyring, connection_chain[i]);
                tmpContext.setKeyRing(evt.target == accept_signer
                                      ? 0
                                      : 1,
                                      keyring);
                context = tmpContext;
                certMenu.enable();
            }
            return true;
        }
        else if (evt.target == connect) {
            ((CardLayout)wp.getLayout()).show(wp, "ewp");
            // Shows the empty card while the dialogs run; updateConnection brings the list back on
            // success.
            prompts[0] = "Address <host:port>:";
            KeymanDialog kd = new KeymanDialog(this, "keyman: Connect", prompts, KeymanDialog.NAME);
            kd.ok();
            String address;
            if ((address = kd.getInput(0)) == null)
                return true;
            // Splits at the first ':' and defaults to port 443. For example, "host:8443" gives
            // host "host" and port 8443, "host" alone gives port 443, and "host:x" fails to parse
            // and shows an error.
            String host = address;
            int port = 443;
            int i = host.indexOf(':');
            if (i != -1) {
                try {
                    port = Integer.parseInt(host.substring(i + 1));
                    host = host.substring(0, i);
                }
                catch (Exception e) {
                    kd = new KeymanDialog(this, "keyman: Error",
                                          "Wrong address format:\n" + address,
                                          true);
                    return true;
                }
            }
            // Progress dialog; the false flag leaves it open until dispose is called on either
            // outcome below.
            KeymanDialog kdc = new KeymanDialog(this, "keyman: Connecting",
                                                "Connection to : " + host + ":" + port + " ....",
                                                false);
            try {
                // Constructing the connector is the step that can fail: its exception leads to the
                // failure dialog. On success its host, port, cs, cm and chain fields are read.
                KeymanConnector conn = new KeymanConnector(host, port);
                kdc.dispose();
                kd = new KeymanDialog(this, "keyman: Connect",
                                      "SSL connection: " + host + ":" + port +
                                      "\nCipher suite: " + conn.cs + "\nCompression method: " + conn.cm,
                                      true);
                // The chain replaces the list only if the user confirms the connection summary.
                if (kd.ok()) {
                    updateConnection(conn);
                }
            }
            catch (Exception e) {
                kdc.dispose();
                kd = new KeymanDialog(this, "keyman: Error",
                                      "SSL connection failed:\n" + e, 
                                      true);
            }
            return true;
        }
        else if (evt.target == genRoot ||
                 evt.target == genCert) {
            int cert_index;
            Vector keyring;
            Object signer[] = null;
            String title;
            if (evt.target == genCert) {
                // The signer must be a selected entry of ring 2; such an entry is an Object[]
                // holding the SSLCert[] chain in slot 0 and the PrivateKey in slot 1.
                if (current_keyring == 2 &&
                    (cert_index = cert_list.getSelectedIndex()) != -1 &&
                    context != null &&
                    (keyring = context.getKeyRing(2)) != null &&
                    keyring.size() > cert_index)
                    {
                        signer = (Object[])keyring.elementAt(cert_index);
                        title = "keyman: Private key and certificate generation";
                    }
                else {
                    KeymanDialog kd = new KeymanDialog(this, "keyman: Error",
                                                       "Select one of Your Certificates\nto be used as the Signer Certificate",
                                                       true);
                    return true;
                }
            }
            else
                title = "keyman: Private key and root certificate generation";
            // Even slots hold the field labels and odd slots the entered values. After OK the
            // labels are swapped for the attribute short names CN, L, OU, O and C, so each pair
            // becomes (attribute, value) for the name builder.
            String prompt[] = new String[10];
            prompt[0] = "Name:";
            prompt[2] = "Location:";
            prompt[4] = "Organizational Unit:";
            prompt[6] = "Organization:";
            prompt[8] = "Country:";
            KeymanDialog kd = new KeymanDialog(this, title, prompt, KeymanDialog.CERT);
            if (kd.ok()) {
                prompt[0] = "CN";
                prompt[2] = "L";
                prompt[4] = "OU";
                prompt[6] = "O";
                prompt[8] = "C";
                int i;
                // Copies the five inputs into the odd slots; a null input leaves that attribute
                // out later.
                for (i = 0; i < 5; i++)
                    prompt[i * 2 + 1] = kd.getInput(i);
                // Progress dialog kept open during key generation; it is disposed on success and
                // on failure.
                KeymanDialog kdc = new KeymanDialog(this, "keyman: Certificate generation",
                                                    "Generating X.509" +
                                                    (evt.target == genRoot ? " root " : " ") + "certificate\n" +
                                                    "Key: RSA /" + kd.keyLength.getSelectedItem() +
                                                    "\nMay take a while...",
                                                    false);
                // Validity starts now. The end date comes from rolling the year of a UTC calendar
                // forward by one, or from moving its date forward by one month.
                Date[] defaultValidity = new Date[2];
                defaultValidity[0] = new Date();
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // The validity choice is matched by its exact display text, leading spaces
                // included; any other choice gives one month.
                if (kd.validityPeriode.getSelectedItem().equals("   1 year"))
                    calendar.roll(GregorianCalendar.YEAR, true);
                else calendar.add(GregorianCalendar.MONTH, 1);
                defaultValidity[1] = calendar.getTime();
                try {
                    // An RSA key pair of the chosen length and a certificate for its public key,
                    // named by the entered components; empty fields are left out.
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                    // Choice index 0 gives 1024-bit keys and any other index gives 512.
                    kpg.initialize(kd.keyLength.getSelectedIndex() == 0 ? 1024 : 512);
                    KeyPair kp = kpg.generateKeyPair();
                    X500NameBuilder nb = new X500NameBuilder();
                    // BCStyle turns each short name into its OID, and null values are skipped.
                    for (i = 0; i < 5; i++)
                        if (prompt[i * 2 + 1] != null)
                            nb.addRDN(BCStyle.INSTANCE.attrNameToOID(prompt[i * 2]), prompt[i * 2 + 1]);
                    X500Name subject = nb.build();
                    // A root certificate is issued by itself. Any other is issued by the selected
                    // entry, signed with its private key, and its chain goes on with the signer's.
                    SSLCert signers[] = signer == null ? new SSLCert[0] : (SSLCert[])signer[0];
                    // The issuer name is read back from the signer's first certificate by parsing
                    // its encoding with X509CertificateHolder.
                    X500Name issuer = signer == null
                                      ? subject
                                      : new X509CertificateHolder(signers[0].encode()).getSubject();
                    PrivateKey signKey = signer == null ? kp.getPrivate() : (PrivateKey)signer[1];
                    // Serial number: a random non-negative integer of up to 64 bits. The
                    // certificate is signed with SHA256withRSA using signKey, which is the new key
                    // for a root and the signer's key otherwise.
                    X509CertificateHolder holder =
                        new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                                                        defaultValidity[0], defaultValidity[1],
                                                        subject, kp.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(signKey));
                    // The new certificate comes first, followed by the signer's chain. For
                    // example, a signer chain of 2 gives a chain of 3, and a root certificate
                    // gives a chain of 1.
                    SSLCert chain[] = new SSLCert[signers.length + 1];
                    chain[0] = new SSLCert(holder.getEncoded());
                    System.arraycopy(signers, 0, chain, 1, signers.length);
                    SSLContext tmpCon = context == null
                                        ? new SSLContext()
                                        : context;
                    if ((keyring = tmpCon.getKeyRing(2)) == null)
                        keyring = new Vector();
                    // Stored in the same {chain, private key} layout that update, verify and
                    // genCert read back.
                    Object entry[] = { chain, kp.getPrivate() };
                    keyring.addElement(entry);
                    tmpCon.setKeyRing(2, keyring);
                    context = tmpCon;
                    kdc.dispose();
                    // Shows ring 2 and selects the last row, which is the new entry.
                    activate(2);
                    cert_list.select(cert_list.getItemCount() - 1);
                }
                catch (Exception e) {
                    // The progress dialog is disposed only after the error dialog has been
                    // created.
                    kd = new KeymanDialog(this, "keyman: Error", "Cannot generate certificate:\n" + e, true);
                    kdc.dispose();
                    return true;
                }
            }
            return true;
        }
        else if (evt.target == imp_ca ||
                 evt.target == imp_site) {
            // Loads one certificate file into the signer ring (imp_ca) or the site ring
            // (imp_site).
            FileDialog f = new FileDialog(this, evt.target == imp_ca
            			  ? "Import signer certificate:"
                                  : "Import site certificate:",
                                  FileDialog.LOAD);
            f.show();
            if (f.getFile() == null)
                return true;
            String fileName = f.getDirectory() + f.getFile();
            try {
                File     fi = new File(fileName);
                byte data[];
                FileInputStream  fin = new FileInputStream(fi);
                int l;
                // An empty file is rejected before any parsing; the length is cast to int for the
                // buffer size.
                if ((l = (int)fi.length()) == 0) {
                    KeymanDialog kd = new KeymanDialog(this, "keyman: Error",
                                                       "File is empty:\n" + fileName, true);
                    fin.close();
                    return true;
                }
                data = new byte[l];
                // A single read call fills the buffer that was sized to the file length.
                fin.read(data);
                fin.close();
                // The raw file bytes go to the SSLCert constructor.
                SSLCert cert = new SSLCert(data);
                KeymanDialog kd = new KeymanDialog(this, "keyman: Import",
            			  evt.target == imp_ca
            			  ? "Signer certificate:"
                                  : "Site certificate:", cert);
                // The certificate is shown first and added only if the user confirms.
                if (!kd.ok())
                    return true;
                SSLContext tmpCon = context == null
                			? new SSLContext()
                			: context;
                int type = evt.target == imp_ca
                	       ? 0
                	       : 1;
                Vector keyring;
                if ((keyring = tmpCon.getKeyRing(type)) == null)
                	keyring = new Vector();
                // Duplicates are not added, but the ring is still stored and shown.
                boolean newCert = add(keyring, cert);
                tmpCon.setKeyRing(type, keyring);
                context = tmpCon;
                activate(type);
                if (newCert)
                    cert_list.select(cert_list.getItemCount() - 1);
                return true;
            }
            catch (FileNotFoundException e) {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Error",
            					   "Cannot open file:\n" + e.toString() + "\n" + e.getMessage(),
            					   true);
            }
            catch (IOException e) {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Error",
            					   "Cannot read file:\n" + e.toString() + "\n" + e.getMessage(),
            					   true);
            }
            // Reached only after an I/O error; it restores the labels and the list.
            update(current_keyring);
            return true;
        }
        else if (evt.target == open_class ||
                 evt.target == imp_class) {
            // Opening clears the label before the prompt, while importing keeps the current one.
            if (evt.target == open_class)
                file_label.setText(" Key ring: ");
            String title = evt.target == open_class
                            ? "keyman: Open key ring class"
    		            : "keyman: Import key ring class";
            prompts[0] = "Class name:";
            KeymanDialog kd = new KeymanDialog(this, title, prompts, KeymanDialog.NAME);
            kd.ok();
            String className;
            if ((className = kd.getInput(0)) == null) {
                update(current_keyring);
                return true;
            }
            file_label.setText(" Key ring: " + className + ".class");
            try {
                // The class is found by name on the classpath, instantiated with its no-argument
                // constructor, and cast to SSLightKeyRing; any failure lands in the generic
                // "Cannot load class" handler.
                SSLightKeyRing keyRingClass =
                    (SSLightKeyRing)Class.forName(className).newInstance();
                String data = keyRingClass.getKeyRingData();
                // Open replaces the rings with a new context; import merges into the current one,
                // or into a new one if none exists.
                SSLContext tmpCon = evt.target == open_class ||
                                    context == null
                                    ? new SSLContext()
                                    : context;
                String password = null;
                // The first attempt is made without a password. If it fails, a password is asked
                // for, and a second failure throws SSLException, which is reported as a wrong
                // password or corrupted ring.
                if (!tmpCon.importKeyRings(data, null)) {
                    prompts[0] = "Password:";
                    kd = new KeymanDialog(this, "keyman: Password", prompts, KeymanDialog.PASSWORD);
                    if (kd.ok())
                        password = kd.getInput(0);
                    else {
                        update(current_keyring);
                        return true;
                    }
                    if (!tmpCon.importKeyRings(data, password))
                        throw new SSLException();
                }
                context = tmpCon;
                // Only Open records the source. A null current_path marks a CLASSPATH class, so a
                // later plain save asks where to write it.
                if (evt.target == open_class) {
                    current_class = className;
                    current_path = null;
                    current_file = null;
                    current_password = password;
                }
                // A current_keyring of -1 is shown as ring 0 by activate.
                activate(current_keyring);
                return true;
            }
            catch (SSLException e) {
                kd = new KeymanDialog(this,
                                      "keyman: Error",
                                      "Wrong password or corrupted key ring:\n" + e.toString(),
                                      true);
            }
            catch (Exception e) {
                kd = new KeymanDialog(this,
                                      "keyman: Error", 
                                      "Cannot load class:\n" + e.toString() + "\n" + e.getMessage(),
                                      true);
            }
            update(current_keyring);
            return true;
        }
        else if (evt.target == open_file ||
                 evt.target == imp_file) {
            if (evt.target == open_file)
                file_label.setText(" Key ring: ");
            // Same flow as the class branch, but the rings are read from a file picked in a
            // dialog.
            String title = evt.target == open_file
                           ? "Open key ring file"
    		           : "Import key ring file";
            FileDialog f = new FileDialog(this, title, FileDialog.LOAD);
            f.show();
            if (f.getFile() == null) {
                update(current_keyring);
                return true;
            }
            try {
                String dir, file;
                File     fi = new File((dir = f.getDirectory()) + (file = f.getFile()));
                file_label.setText(" Key ring: " + dir + file);
                byte data[];
                FileInputStream  fin = new FileInputStream(fi);
                int l;
                // An empty file is rejected; the stream is closed and the display restored before
                // returning.
                if ((l = (int)fi.length()) == 0) {
                    KeymanDialog kd = new KeymanDialog(this, "keyman: Error",
                                                       "File is empty:\n" + dir + file, true);
                    fin.close();
                    update(current_keyring);
                    return true;
                }
                data = new byte[l];
                fin.read(data);
                fin.close();
                SSLContext tmpCon = evt.target == open_file ||
                                    context == null
                                    ? new SSLContext()
                                    : context;
                String password = null;
                // The byte-array form of importKeyRings is used with an offset and length covering
                // the whole buffer; it is tried without a password first, as in the class branch.
                if (!tmpCon.importKeyRings(data, 0, data.length, null)) {
                    prompts[0] = "Password:";
                    KeymanDialog kd = new KeymanDialog(this, "keyman: Password", prompts, KeymanDialog.PASSWORD);
                    if (kd.ok())
                        password = kd.getInput(0);
                    else {
                        update(current_keyring);
                        return true;
                    }
                    if (!tmpCon.importKeyRings(data, 0, data.length, password))
                        throw new SSLException();
                }
                context = tmpCon;
                // Opening records the file and directory as the save target and clears the class
                // fields; importing leaves the location unchanged.
                if (evt.target == open_file) {
                    current_file = file;
                    current_path = null;
                    current_class = null;
                    current_dir = dir;
                    current_password = password;
                }
                activate(current_keyring);
                return true;
            }
            catch (SSLException e) {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Error",
                                                   "Wrong password or corrupted key ring:\n" + e.toString() + "\n",
                                                   true);
            }
            catch (FileNotFoundException e) {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Error",
                                                   "Cannot open file:\n" + e.toString() + "\n" + e.getMessage(),
                                                   true);
            }
            catch (IOException e) {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Error",
                                                   "Cannot read file:\n" + e.toString() + "\n" + e.getMessage(),
                                                   true);
            }
            update(current_keyring);
            return true;
        }
        else if (evt.target == save) {
            // Save and both "Save as" items pass current_password, so write asks for a password
            // only when none is known.
            write(0, context, current_password, true);
            return true;
        }
        else if (evt.target == save_class) {
            write(1, context, current_password, true);
            return true;
        }
        else if (evt.target == save_file) {
            write(2, context, current_password, true);
            return true;
        }
        else if (evt.target == password) {
            // Only current_password changes; the rings keep their old password until the next save
            // writes them.
            newPassword();
            return true;
        }
        else if (evt.target == reg_id ||
                 evt.target == reg_user) {
            String user_name;
            // Retries default to 10 when the field is left empty; prompt[3] puts "10" in the
            // second field.
            int retries = 10;
            String title;
            try {
                title = evt.target == reg_id
                        ? "keyman: New user ID"
                        : "keyman: New user";
                String prompt[] = new String[4];
                prompt[0] = "User ID:";
                prompt[2] = "Retries:";
                prompt[3] = "10";
                KeymanDialog kd = new KeymanDialog(this, title, prompt, KeymanDialog.NAME);
                if (kd.ok()) {
                    user_name = kd.getInput(0);
                    String str = kd.getInput(1);
                    // A value that is not a number makes the Integer constructor throw, and the
                    // outer catch reports "Cannot register".
                    if (str != null && str.length() != 0)
                        retries = new Integer(str).intValue();
                    // Names shorter than 2 characters are rejected before any password is asked
                    // for.
                    if (user_name == null ||
                        user_name.length() < 2) {
                        KeymanDialog kdc = new KeymanDialog(this,
                                                            "keyman: Error",
                                                            "Invalid user ID: \nUser ID must be at least 1 characters long.",
                                                            true);
                        return true;
                    }
                    prompts[0] = "Password for " + user_name + ":";
                    KeymanDialog kdc = new KeymanDialog(this, title, prompts, KeymanDialog.PASSWORD);
                    String password;
                    if (kdc.ok()) {
                        password = kdc.getInput(0);
                        // The password must have at least 7 characters, and it is asked for twice;
                        // a mismatch adds nothing.
                        if (password == null ||
                            password.length() < 7) {
                            KeymanDialog kdcd = new KeymanDialog(this,
                                                                 "keyman: Error",
                                                                 "Invalid password: \nPassword must be at least 7 characters long.",
                                                                 true);
                            return true;
                        }
                        prompts[0] = "Retype password for " + user_name + ":";
                        kdc = new KeymanDialog(this, title, prompts, KeymanDialog.PASSWORD);
                        if (kdc.ok()) {
                            String password1 = kdc.getInput(0);
                            if (password1.equals(password)) {
                                // A missing context or ring is created here, so a first
                                // registration works with nothing loaded.
                                context = context == null
                                          ? new SSLContext()
                                          : context;
                                int type = evt.target == reg_id
                                           ? 3
                                           : 4;
                                Vector keyring;
                                if ((keyring = context.getKeyRing(type)) == null)
                                    keyring = new Vector();
                                // The entry layout read by update and verify: name bytes, password
                                // bytes (default charset), retries, and a used count that starts
                                // at 0.
                                Object entry[] = { user_name.getBytes(), password.getBytes(),
                                                   new Integer(retries), new Integer(0) };
                                keyring.addElement(entry);
                                context.setKeyRing(type, keyring);
                                activate(type);
                                // Selects the new entry, which is the last row.
                                if (cert_list.getItemCount() > 0)
                                cert_list.select(cert_list.getItemCount() - 1);
                            }
                            else
                                kdc = new KeymanDialog(this, "keyman: Error", "Wrong password", true);
                        }
                    }
                }
                return true;
            }
            catch (Exception e) {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Error", 
                                                   "Cannot register:\n" + e.toString() + "\n" + e.getMessage(),
                                                   true);
                return true;
            }
        }
        else if (evt.target == quit) {
            // Drops the rings in memory without saving and returns to the empty state.
            deactivate();
            return true;
        }
        else if (evt.target == exit) {
            System.exit(0);
            return true;
        }
	// Any other target is not handled here.
	return false;
    }
    
    public boolean handleEvent(Event evt)
    {
        // Closing the window ends the program; every other event goes to the superclass, which
        // passes menu actions on to action.
        if (evt.id == Event.WINDOW_DESTROY) {
            System.exit(0);
	}
	return super.handleEvent(evt);
    }
    
    public keyman()
    {
        // Builds the frame: two location labels at the top, the card panel in the centre, and the
        // menu bar.
        super("keyman");
        MenuBar mb = new MenuBar();
        setLayout(new BorderLayout());
        Panel p = new Panel();
        p.setBackground(Color.lightGray);
        p.setLayout(new BorderLayout());
        file_label = new Label("");
        file_label.setFont(new Font("Helvetica", Font.BOLD, 14));
	p.add("North", file_label);
        path_label = new Label("");
        path_label.setFont(new Font("Helvetica", Font.BOLD, 14));
	p.add("South", path_label);
	add("North", p);
        wp = new Panel();
        wp.setBackground(Color.lightGray);
        wp.setLayout(new CardLayout());
        wp.add("lwp", listPanel());
        Panel dp;
        // The "ewp" card is an empty panel, shown when no ring is displayed.
        wp.add("ewp", dp = new Panel());
        dp.setBackground(Color.lightGray);
        add("Center", wp);
        open_class = new MenuItem("Open class...");
        open_file = new MenuItem("Open file...");
        imp_class = new MenuItem("Import class...");
        imp_file = new MenuItem("Import file...");
        imp_ca = new MenuItem("Import signer certificate...");
        imp_site = new MenuItem("Import site certificate...");
        save = new MenuItem("Save");
        save_class = new MenuItem("Save as class...");
        save_file = new MenuItem("Save as file...");
        password = new MenuItem("Password...");
        quit = new MenuItem("Quit");
        exit = new MenuItem("Exit");
        show = new MenuItem("Show");
        verify = new MenuItem("Verify");
        delete = new MenuItem("Delete");
        exp_cert = new MenuItem("Export certificate...");
        exp_krc = new MenuItem("Export key ring class...");
        exp_krf = new MenuItem("Export key ring file...");
        accept_signer = new MenuItem("Import as signer certificate");
        accept_site = new MenuItem("Import as site certificate");

        yours = new MenuItem("Yours");
        sites = new MenuItem("Sites");
        signers = new MenuItem("Signers");
        id = new MenuItem("Your IDs");
        user = new MenuItem("User IDs");
        reg_id = new MenuItem("New ID...");
        reg_user = new MenuItem("New User ID...");
        connect = new MenuItem("Connect...");
        genCert = new MenuItem("Generate certificate...");
        genRoot = new MenuItem("Generate root certificate...");

        fileMenu = new Menu("File");
        fileMenu.add(open_class);
        fileMenu.add(open_file);
        fileMenu.add(imp_class);
        fileMenu.add(imp_file);
        fileMenu.add(imp_ca);
        fileMenu.add(imp_site);
        fileMenu.add(password);
        fileMenu.add(save);
        fileMenu.add(save_class);
        fileMenu.add(save_file);
        fileMenu.add(quit);
        fileMenu.add(exit);

        editMenu = new Menu("Edit");
        editMenu.add(show);
        editMenu.add(verify);
        editMenu.add(delete);
        editMenu.add(exp_cert);
        editMenu.add(exp_krc);
        editMenu.add(exp_krf);
        editMenu.add(accept_signer);
        editMenu.add(accept_site);

        certMenu = new Menu("Certificates");
        certMenu.add(yours);
        certMenu.add(sites);
        certMenu.add(signers);
        
        userMenu = new Menu("Users");
        userMenu.add(id);
        userMenu.add(user);
        userMenu.add(reg_id);
        userMenu.add(reg_user);

        actionMenu = new Menu("Action");
        actionMenu.add(connect);
        actionMenu.add(genCert);
        actionMenu.add(genRoot);
        
        mb.setFont(new Font("Helvetica", Font.BOLD, 12));
        mb.add(fileMenu);
        mb.add(actionMenu);
        mb.add(editMenu);
        mb.add(certMenu);
        mb.add(userMenu);
        setMenuBar(mb);
        // Sets the starting state: no context, ring menus disabled, and the empty card.
        deactivate();
        resize(600, 400);
    }
    
    private static int putByte(byte[] buffer, int b, int offset)
    {
        // Stores the low 8 bits of b. Every put* helper returns the next free offset, so calls
        // chain as o = put...(..., o).
        buffer[offset++] = (byte)b;
        return offset;
    }
    
    private static int putShort(byte[] buffer, int s, int offset)
    {
        // Writes two bytes, high byte first; for example 0xc080 becomes C0 then 80.
        for (int i = 8; i >= 0; i -= 8)
            buffer[offset++] = (byte)(s >> i);
        return offset;
    }
    
    private static int putLong(byte[] buffer, long l, int offset)
    {
        // Writes all eight bytes of l, most significant first.
        for (int i = 56; i >= 0; i -= 8)
            buffer[offset++] = (byte)(l >> i);
        return offset;
    }
    
    private static int putLong(byte[] buffer, long l, int n, int offset)
    {
        // Writes only the low n bytes of l, most significant first; for example 0x010203 with n =
        // 3 gives 01 02 03.
        for (int i = n * 8 - 8; i >= 0; i -= 8)
            buffer[offset++] = (byte)(l >> i);
        return offset;
    }
    
    private static int putString(byte[] buffer, String str, int offset)
    {
        int i = str.length();
        // The deprecated getBytes form keeps the low 8 bits of each char. Exactly length bytes are
        // written, with no length prefix and no terminator.
        str.getBytes(0, i, buffer, offset);
        return offset + i;
    }
    
    private boolean writeContainer(String className,
                                   String fileName,
                                   byte[] keyRings)
    {
        byte[] content;
        int contentSize;
        // With a class name, the rings are wrapped in a generated class file in a 40960-byte
        // buffer; without one, the bytes are written unchanged.
        if (className != null) {
            /* class file implementing SSLightKeyRing, the key rings
               are stored 7 bits per character in a string constant */
            content = new byte[10 * 4096];
            int o = 0;
            o = putLong(content, -3819410108756852691L, o);	/* class file header */
            o = putLong(content, 7608620649218062L, o);
            o = putLong(content, 504428477099346432L, o);
            o = putLong(content, 288238111387942920L, o);
            o = putLong(content, 864705422274854938L, o);
            o = putLong(content, 5630599384017228L, o);
            o = putLong(content, 7665538200540832110L, o);
            o = putLong(content, 7435253269412802151L, o);
            o = putLong(content, 4251679536773158401L, o);
            // Two bytes are reserved for the length of the encoded string and filled in once the
            // length is known.
            int encoded_size_offset = o; o += 2;    /* encoded string length */
            // i counts the bits waiting in msb. Each input byte adds 8, and every 7 waiting bits
            // become one character with the high bit clear. A zero character is written as the two
            // bytes C0 80, the modified UTF-8 form of NUL that class-file strings use. Higher bits
            // of msb that overflow the int are never read, because only the 7 bits at position i
            // are taken.
            int i = 0;
            int b, msb = 0;
            // Example: input FF 00. After FF, 7F is written and 1 bit waits. After 00 there are 9
            // bits, so 40 is written and 2 bits wait. The tail below pads those 2 bits to a zero
            // character, written as C0 80.
            for (int k = 0; k < keyRings.length || i >= 7;) {
                b = keyRings[k++] & 0xff;
                msb = msb << 8 | b;
                i += 8;
                while (i >= 7) {
                    i -= 7;
                    byte c = (byte)(msb >>> i & 0x7f);
                    if (c == 0)
                        o = putShort(content, 0xc080, o);
                    else
                        o = putByte(content, c, o);
                }
            }
            // Any leftover bits are moved to the top of a final 7-bit character and padded with
            // zeros.
            if (i > 0) {
                b = ((byte)(msb << 7 - i & 0x7f));
                if (b == 0)
                    o = putShort(content, 0xc080, o);
                else o = putByte(content, b, o);
            }
            // The length counts the bytes written for the string, including the two-byte form of
            // each zero character.
            int l = o - encoded_size_offset - 2;
            // Strings longer than 32767 bytes are refused with a dialog, and nothing is written.
            if (l > 16383 * 2 + 1) {
                KeymanDialog kd = new KeymanDialog(this,
                                                   "keyman: Error",
                                                   "Key ring class content size is " + l + " bytes,\n" +
                                                   "which exceeds the maximum of " + (16383 * 2 + 1) + " bytes",
                                                   true);
                return false;
            }
            // Fills in the two-byte length reserved before the string.
            putShort(content, l, encoded_size_offset);	/* size */
            o = putLong(content, 72066649497037166L, o);
            o = putLong(content, 7598766645297167465L, o);
            o = putLong(content, 474215628289L, 5, o);
            // The name is checked again here, and its dots are then turned into slashes for the
            // name written into the class.
            if (!testClassName(className)) return false;
            className = className.replace('.', '/');
            String shortName = className;
            // shortName is the part after the last slash; it is written with ".java" appended,
            // with a length prefix covering both parts.
            if ((i = className.lastIndexOf('/')) >= 0)
                shortName = className.substring(i + 1);
            // Length prefix, then the slash-form class name.
            o = putShort(content, className.length(), o);
            o = putString(content, className, o);
            o = putByte(content, 1, o);
            o = putShort(content, shortName.length() + ".java".length(), o);
            o = putString(content, shortName, o);
            o = putString(content, ".java", o);
            o = putLong(content, 72062281716098305L, o);
            o = putLong(content, 3733320570729569L, o);
            o = putLong(content, 7959081417901958401L, o);
            o = putLong(content, 2891133133090932L, o);
            o = putLong(content, 7597412536614391628L, o);
            o = putLong(content, 7597121009072562789L, o);
            o = putLong(content, 8238316693720727808L, o);
            o = putLong(content, 1318545757743165292L, o);
            o = putLong(content, 7020662322078446185L, o);
            o = putLong(content, 7955392142255213679L, o);
            o = putLong(content, 7161124000753674593L, o);
            o = putLong(content, 7092155057814112851L, o);
            o = putLong(content, 8031451281711589740L, o);
            o = putLong(content, 25857L, 2, o);
            // The interface name is written with a length prefix; replacing dots with slashes
            // keeps the length the same.
            shortName = "com.ibm.sslight.SSLightKeyRing";
            o = putShort(content, shortName.length(), o);
            o = putString(content, shortName.replace('.', '/'), o);
            o = putLong(content, 72073431284468581L, o);
            o = putLong(content, 8742165749579407732L, o);
            o = putLong(content, 6989868167159969377L, o);
            o = putLong(content, 3417213344072814434L, o);
            o = putLong(content, 7666643290552273771L, o);
            o = putLong(content, 7311966082790016097L, o);
            o = putLong(content, 8385984122874626052L, o);
            o = putLong(content, 281487861678089L, o);
            o = putLong(content, 7318435293822979L, o);
            o = putLong(content, 281578056515585L, o);
            o = putLong(content, 4503599629205505L, o);
            o = putLong(content, 281474977018368L, o);
            o = putLong(content, 481885160128708627L, o);
            o = putLong(content, 25769869312L, o);
            o = putLong(content, 2251804109504522L, o);
            o = putLong(content, 281543696187421L, o);
            o = putLong(content, 281479271677957L, o);
            o = putLong(content, 3077928894775427072L, o);
            o = putLong(content, 72078484758857216L, o);
            o = putLong(content, 72057594054707200L, o);
            o = putLong(content, 864702123588194304L, o);
            o = putLong(content, 41781458632704L, o);
            o = putLong(content, 6674407686150L, o);
            o = putLong(content, -5692549928979524864L, o);
            o = putLong(content, 15393213120512L, o);
            o = putLong(content, 216174981170595072L, o);
            o = putLong(content, 72058693918654464L, o);
            o = putLong(content, 131087L, 3, o);
            // Only the first contentSize bytes of the buffer are written.
            contentSize = o;
        }
        else {
            content = keyRings;
            contentSize = keyRings.length;
        }
        // A write failure shows a dialog and returns false, so write leaves the recorded location
        // unchanged.
        try (FileOutputStream kout = new FileOutputStream(fileName)) {
            kout.write(content, 0, contentSize);
        } catch (Exception e) {
            KeymanDialog kd = new KeymanDialog(this,
                                               "keyman: Error",
                                               "Cannot write file:\n" + e.getMessage(),
                                               true);
            return false;
        }
	return true;
    }

    public static void main(String args[])
    {
        try {
            // Opens the window when there are no arguments or the first argument is "gui"; any
            // other arguments do nothing.
            if (args.length == 0 || args[0].compareTo("gui") == 0)
                new keyman().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
