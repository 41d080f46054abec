/*
 * Builds AWT dialogs for three uses: a read-only message with an optional OK button, a certificate
 * summary with OK and Cancel, and a form of labelled text fields that can be masked and, in CERT
 * mode, extended with key-length and validity choices. Each constructor lays out one panel with
 * GridBagLayout and shows the dialog centred on the parent frame. The event handlers dispose the
 * dialog, record the outcome in state and call notifyAll. A caller then blocks in ok() for that
 * outcome and reads the entered values with getInput.
 */
package com.ibm.sslight.tools;

import com.ibm.sslight.SSLCert;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.util.Date;

class KeymanDialog extends Dialog {

    /**
     * Values for the form constructor's mode: NAME leaves text visible, PASSWORD echoes '*', and
     * CERT adds the key and validity choices after the fifth field.
     */
    static final int NAME = 0;
    static final int PASSWORD = 1;
    static final int CERT = 2;

    private static final int[] NC = { 3, 7, 11, 10, 6 };
    private static final String[] buttonString = { "OK", "Cancel" };
    private static final int[] whichName = { 1, 0 };
    private static final String[] nameString = { "Belongs to: ", "Issued by: " };
    private static final String[] validString = { "Valid from: ", "Valid to: " };
    private static final Font font12 = new Font("Helvetica", Font.BOLD, 12);
    private static final Font font_plain12 = new Font("Helvetica", Font.PLAIN, 12);
    private static final Font font = new Font("Helvetica", Font.BOLD, 10);
    private static final Font font_plain = new Font("Helvetica", Font.PLAIN, 10);

    /**
     * Set on the first event so that the first text field is given focus only once.
     */
    private boolean focus = false;
    private Button[] button;
    private Label[] label;
    private TextField[] text;
    int mode;
    /**
     * 0 while the dialog is open, 1 after the OK (first) button, 2 after the second button or
     * after the window is closed.
     */
    int state;
    /**
     * Created only by the form constructor in CERT mode and null otherwise; its first item, 1024
     * bits, is selected unless the user changes it.
     */
    Choice keyLength;
    Choice validityPeriode;

    public synchronized boolean action(Event event, Object what) {
        // Selecting a choice also fires an action, and returning here keeps the dialog open.
        if (event.target == keyLength || event.target == validityPeriode) {
            return true;
        }
        dispose();
        // Only a second button counts as cancel, so a one-button dialog always ends with state 1.
        // The notifyAll wakes a thread waiting in ok().
        state = (button.length > 1 && event.target == button[1]) ? 2 : 1;
        notifyAll();
        return true;
    }

    public synchronized boolean handleEvent(Event event) {
        // Closing the window is treated like Cancel.
        if (event.id == Event.WINDOW_DESTROY) {
            dispose();
            state = 2;
            notifyAll();
            return true;
        }
        // The info and certificate dialogs have no text fields, so this only happens in the form
        // dialog, on whichever event arrives first.
        if (!focus && text != null) {
            focus = true;
            text[0].requestFocus();
        }
            return super.handleEvent(event);
    }

    /**
     * Waits only while no outcome is recorded, so a call made after the dialog has closed returns
     * at once. An interrupt ends the wait and leaves state unchanged, which gives false if it is
     * still 0.
     */
    synchronized boolean ok() {
        if (state == 0) {
            try {
                wait();
            } catch(Exception e) {
            }
        }
        if (state != 1) {
            return(false);
        }
        return(true);
    }

    /**
     * which is the zero-based row of the form, that is, the pair index in the field array. Returns
     * null unless the dialog ended with OK and that row holds non-empty text.
     */
    String getInput(int which) {
        String value;
        if (state == 1 &&
            text != null &&
            text.length > which &&
            ((value = text[which].getText()) != null) &&
            value.length() != 0) {
                return value;
        }
        return null;
    }

    /**
     * Formats bytes as colon-separated uppercase hex pairs, so {0x0A, (byte)0xFF} gives "0A:FF"
     * and an empty array gives an empty string.
     */
    private String toHexString(byte[] ba) {
        StringBuffer sb = new StringBuffer(64);
        for (int i = 0; i < ba.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            byte b = ba[i];
            // The mask undoes sign extension: for (byte)0xFF, b >> 4 is -1, and & 0xf turns that
            // into 15, which is 'F'.
            sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xf));
            sb.append("0123456789ABCDEF".charAt(b & 0xf));
        }
        return sb.toString();
    }

    private void showDialog(Frame f) {
        // pack comes first so that size() reports the laid-out preferred size used for centring.
        pack();
        Point loc = f.location();
        Dimension dim = f.size();
        Dimension ddim = size();
        // Centres on the frame: a frame at x=100 that is 600 wide, with a 200-wide dialog, gives x
        // = 100 + 300 - 100 = 300.
        reshape(loc.x + dim.width / 2 - ddim.width / 2,
                loc.y + dim.height / 2 - ddim.height / 2,
                ddim.width, ddim.height);
        show();
    }

    /**
     * Replaces the button array, and action treats index 1 as cancel, so the order of str matters.
     */
    private Panel showButton(String[] str, int num) {
        button = new Button[num];
        Panel p = new Panel();
        p.setLayout(new FlowLayout(FlowLayout.CENTER));
        p.setBackground(Color.lightGray);
        for (int i = 0; i < num; i++) {
            button[i] = new Button(str[i]);
            button[i].setFont(font12);
            button[i].setBackground(Color.lightGray);
            p.add(button[i]);
        }
        return p;
    }

    /**
     * info is shown read-only in a 5 by 60 text area. A modal dialog gets a single OK button; a
     * non-modal one gets none and can only be closed from the window.
     */
    KeymanDialog(Frame f, String title, String info, boolean modal) {
        super(f, title, modal);
        GridBagConstraints c = new GridBagConstraints();
        Panel p = new Panel();
        p.setBackground(Color.lightGray);
        p.setLayout(new GridBagLayout());
	c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        Label l = new Label(title);
        l.setFont(font12);
        l.setBackground(Color.gray);
        l.setForeground(Color.white);
        ((GridBagLayout)p.getLayout()).setConstraints(l,c);
        p.add(l);
        TextArea ta = new TextArea(info, 5, 60, TextArea.SCROLLBARS_NONE);
        ta.setEditable(false);
        ta.setFont(font12);
        ((GridBagLayout)p.getLayout()).setConstraints(ta,c);
        p.add(ta);
        if (modal) {
            Panel bp = showButton(buttonString, 1);
            ((GridBagLayout)p.getLayout()).setConstraints(bp,c);
            p.add(bp);
        }
        add("Center", p);
        showDialog(f);
    }

    /**
     * Always modal with OK and Cancel, so the caller learns through ok() whether the shown
     * certificate was accepted or rejected.
     */
    KeymanDialog(Frame f, String title, String subject, SSLCert cert) {
        super(f, title, true);
        GridBagConstraints c = new GridBagConstraints();
        Panel p = new Panel();
        p.setBackground(Color.lightGray);
        p.setLayout(new GridBagLayout());
	c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
	// GridBagLayout.setConstraints copies the constraints, so these margins apply only to the
	// heading and can be cleared right after.
	c.insets = new Insets(8,8,0,8);
        Label l = new Label(subject);
        l.setFont(font12);
        l.setBackground(Color.gray);
        l.setForeground(Color.white);
        ((GridBagLayout)p.getLayout()).setConstraints(l,c);
	c.insets = new Insets(0,0,0,0);
        p.add(l);

	// Set preferred size
	c.ipadx = 150;
	// Caption cells use lc with gridwidth 1, and each value cell uses c with REMAINDER, which ends
	// the row; together they make two columns.
	GridBagConstraints lc = new GridBagConstraints();
        lc.fill = GridBagConstraints.BOTH;
        lc.gridwidth = 1;
	lc.insets = new Insets(0,8,0,0);

	for (int i = 0; i < nameString.length; i++) {
            l = new Label(nameString[i]);
            l.setFont(font);
            ((GridBagLayout)p.getLayout()).setConstraints(l,lc);
            p.add(l);
            // whichName and nameString are read as parallel arrays, so both must keep the same
            // length and order.
            l = new Label(keyman.getName(cert, whichName[i], NC, 0));
            l.setFont(font_plain);
            ((GridBagLayout)p.getLayout()).setConstraints(l,c);
            p.add(l);
        }

	// Index 0 fills the Valid from row and index 1 the Valid to row, so the array must hold at
	// least two dates.
	Date[] validity = cert.getValidity();
	for (int i = 0; i < validString.length; i++) {
            l = new Label(validString[i]);
            l.setFont(font);
            ((GridBagLayout)p.getLayout()).setConstraints(l,lc);
            p.add(l);
            l = new Label(validity[i].toString());
            l.setFont(font_plain);
            ((GridBagLayout)p.getLayout()).setConstraints(l,c);
            p.add(l);
        }

        l = new Label("Key: ");
        l.setFont(font);
        ((GridBagLayout)p.getLayout()).setConstraints(l,lc);
        p.add(l);
        l = new Label(cert.getKeyInfo() + "-bit");
        l.setFont(font_plain);
        ((GridBagLayout)p.getLayout()).setConstraints(l,c);
        p.add(l);

        String num = cert.getSerialNumber();
        // The serial number row is left out when the certificate returns none.
        if (num != null) {
            l = new Label("Serial number: ");
            l.setFont(font);
            ((GridBagLayout)p.getLayout()).setConstraints(l,lc);
            p.add(l);
            l = new Label(num);
            l.setFont(font_plain);
            ((GridBagLayout)p.getLayout()).setConstraints(l,c);
            p.add(l);
        }
        l = new Label("Fingerprint: ");
        l.setFont(font);
        ((GridBagLayout)p.getLayout()).setConstraints(l,lc);
        p.add(l);
        l = new Label(toHexString(cert.fingerprint()));
        l.setFont(font_plain);
        ((GridBagLayout)p.getLayout()).setConstraints(l,c);
        p.add(l);
        Panel bp = showButton(buttonString, 2);
        ((GridBagLayout)p.getLayout()).setConstraints(bp,c);
        p.add(bp);
	add("Center", p);
	showDialog(f);
    }

    /**
     * field holds captions and initial values in alternating entries and must have even length. A
     * null value starts its field empty.
     */
    KeymanDialog(Frame f, String title, String[] field, int mode) {
        super(f, title, true);
        GridBagConstraints c = new GridBagConstraints();
        Panel p = new Panel();
        p.setBackground(Color.lightGray);
        p.setLayout(new GridBagLayout());
	c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        Label l = new Label(title);
        l.setFont(font12);
        l.setBackground(Color.gray);
        l.setForeground(Color.white);
        ((GridBagLayout)p.getLayout()).setConstraints(l,c);
        p.add(l);
        label = new Label[field.length/2];
        text = new TextField[label.length];
        for (int i = 0; i < field.length; i +=2) {
            c.weightx = 0.0;
            c.ipadx = 0;
            // RELATIVE places the caption next-to-last in the row, and REMAINDER then lets the
            // text field take the rest.
            c.gridwidth = GridBagConstraints.RELATIVE;
            l = label[i/2] = new Label(field[i]);
            l.setFont(font12);
            l.setBackground(Color.lightGray);
            ((GridBagLayout)p.getLayout()).setConstraints(l,c);
            p.add(l);
            c.weightx = 1.0;
            c.ipadx = 250;
            c.gridwidth = GridBagConstraints.REMAINDER;
            TextField tf = text[i/2] = new TextField((field[i+1] == null) ? "" : field[i+1]);
            tf.setFont(font_plain12);
            ((GridBagLayout)p.getLayout()).setConstraints(tf,c);
            if (mode == PASSWORD) {
                tf.setEchoCharacter('*');
            }
            p.add(tf);

            // i is 8 at the fifth pair, so in CERT mode the two choices appear right after the
            // fifth field.
            if (i == 8 && mode == CERT) {
                c.ipadx = 0;
                if (mode == CERT) {
                    c.weightx = 0.0;
                    c.gridwidth = GridBagConstraints.RELATIVE;
                    l = new Label("RSA key length:");
                    l.setFont(font12);
                    l.setBackground(Color.lightGray);
                    ((GridBagLayout)p.getLayout()).setConstraints(l,c);
                    p.add(l);
                    c.weightx = 1.0;
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    keyLength = new Choice();
                    keyLength.add("1024 bits");
                    keyLength.add(" 512 bits");
                    keyLength.setBackground(Color.lightGray);
                    ((GridBagLayout)p.getLayout()).setConstraints(keyLength,c);
                    p.add(keyLength);

                    c.weightx = 0.0;
                    c.gridwidth = GridBagConstraints.RELATIVE;
                    l = new Label("Validity periode:");
                    l.setFont(font12);
                    l.setBackground(Color.lightGray);
                    ((GridBagLayout)p.getLayout()).setConstraints(l,c);
                    p.add(l);
                    c.weightx = 1.0;
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    validityPeriode = new Choice();
                    validityPeriode.add("   1 year");
                    validityPeriode.add("  1 month");
                    validityPeriode.setBackground(Color.lightGray);
                    ((GridBagLayout)p.getLayout()).setConstraints(validityPeriode,c);
                    p.add(validityPeriode);
                }
                c.ipadx = 250;
                // This assigns the parameter, not the mode field, so every field after the fifth
                // is echoed with '*' and the choices are not added again.
                mode = PASSWORD;
            }
        }
        // c still carries ipadx 250 and REMAINDER here, so the button row spans the full width.
        Panel bp = showButton(buttonString, 2);
        ((GridBagLayout)p.getLayout()).setConstraints(bp,c);
        p.add(bp);
	add("Center", p);
	showDialog(f);
    }
}
