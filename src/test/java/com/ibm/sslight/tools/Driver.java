/*
 * A test harness that opens a keyman window, finds menu items by label and fires them as AWT
 * action events on the event thread. Meanwhile a polling thread answers each modal dialog the
 * action raises from a list of prepared answers. Answers are used in the order the dialogs appear:
 * a File for each FileDialog, and a List of field and choice values for each dialog with text
 * fields. run fails if a dialog cannot be answered or if answers are left over, and the helpers
 * read the window's list and labels by their position in component order.
 */
package com.ibm.sslight.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives a keyman window through its menus as AWT delivers them. A helper thread watches for the
 * dialogs that come up and answers each on the event thread.
 */
class Driver
{
    final keyman window = new keyman();
    /** The text of every dialog that came up during the last run. */
    final java.util.List<String> dialogs = new ArrayList<>();
    /**
     * Dialogs already handled, kept by identity for the life of the Driver, so a dialog still
     * showing at the next poll is not answered twice.
     */
    private final Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    Driver()
    {
        // Shown at once so that menus and components are realized before any run.
        window.show();
    }

    MenuItem item(String label)
    {
        MenuBar mb = window.getMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            Menu m = mb.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j).getLabel().equals(label))
                    return m.getItem(j);
        }
        // Returns the first exact label match across all menus; an unknown label is a test error.
        throw new IllegalArgumentException(label);
    }

    /**
     * Runs a menu item. Each dialog with text fields or a FileDialog takes the next answer: for a
     * FileDialog (AWT's own, which the tests ask for) a File; otherwise a List of the values of its
     * fields (null leaves one as it is) followed by the items to select in its choices, then OK.
     * Other dialogs get OK. Returns the text of the other dialogs joined.
     */
    String run(String label, Object... answers) throws Exception
    {
        MenuItem mi = item(label);
        assertTrue(mi.isEnabled(), label + " is disabled");
        dialogs.clear();
        // One-element arrays, so the lambdas can update the answer index and the failure.
        int next[] = { 0 };
        AtomicBoolean done = new AtomicBoolean();
        RuntimeException failure[] = { null };
        Thread helper = new Thread(() -> {
            // Polls every 20 ms; a dialog is picked up once it is modal, showing and not yet in
            // answered.
            while (!done.get()) {
                for (Window w : window.getOwnedWindows())
                    if (w instanceof Dialog && ((Dialog)w).isModal() && w.isShowing() && answered.add(w))
                        EventQueue.invokeLater(() -> {
                            try {
                                answer((Dialog)w, answers, next);
                            }
                            catch (RuntimeException e) { // an unexpected dialog: close it, fail the run
                                failure[0] = e;
                                w.dispose();
                            }
                        });
                try { Thread.sleep(20); } catch (InterruptedException e) { }
            }
        });
        helper.start();
        // on the event thread, as AWT delivers it, so that each modal dialog runs its own event loop
        EventQueue.invokeAndWait(() -> window.postEvent(new Event(mi, Event.ACTION_EVENT, label)));
        // The action, including every modal dialog it opened, has returned, so the helper can
        // stop.
        done.set(true);
        helper.join();
        // A failure recorded on the event thread is rethrown here, with the dialog texts seen so
        // far.
        if (failure[0] != null)
            throw new AssertionError("dialogs: " + dialogs, failure[0]);
        // Every prepared answer must have been used; for example, a run given two answers that
        // raised only one dialog fails here.
        assertEquals(answers.length, next[0], "dialogs answered: " + dialogs);
        return String.join("\n", dialogs);
    }

    private void answer(Dialog d, Object answers[], int next[])
    {
        java.util.List<Component> parts = new ArrayList<>();
        // Depth-first, in the order the containers hold their components, so labels, fields and
        // choices are matched by that order.
        collect(d, parts);
        StringBuilder text = new StringBuilder();
        java.util.List<TextField> fields = new ArrayList<>();
        java.util.List<Choice> choices = new ArrayList<>();
        java.util.List<Button> buttons = new ArrayList<>();
        for (Component c : parts)
            if (c instanceof Label)
                text.append(((Label)c).getText()).append('\n');
            else if (c instanceof TextArea)
                text.append(((TextArea)c).getText()).append('\n');
            else if (c instanceof TextField)
                fields.add((TextField)c);
            else if (c instanceof Choice)
                choices.add((Choice)c);
            else if (c instanceof Button)
                buttons.add((Button)c);
        if (d instanceof FileDialog) { // AWT's own: the path goes into its last field, then Enter
            TextField name = fields.get(fields.size() - 1);
            // The answer must be a File; any other type throws ClassCastException, which run
            // reports as a failure.
            name.setText(((File)answers[next[0]++]).getPath());
            name.dispatchEvent(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, name.getText()));
            return;
        }
        dialogs.add(text.toString());
        // The first button in component order is taken as OK.
        Button press = buttons.get(0);
        // A dialog with no text fields takes no answer, so its choices keep their current
        // selections.
        if (!fields.isEmpty()) {
            // Example: with two fields and one choice, ["a", null, "X"] sets the first field to a,
            // leaves the second as it is and selects X in the choice.
            java.util.List<String> values = (java.util.List<String>)answers[next[0]++];
            for (int i = 0; i < values.size(); i++)
                if (values.get(i) != null && i < fields.size())
                    fields.get(i).setText(values.get(i));
                else if (values.get(i) != null)
                    choices.get(i - fields.size()).select(values.get(i));
        }
        // Posted as an old-style Event, like the menu action, so the dialog's own action handling
        // runs.
        press.postEvent(new Event(press, Event.ACTION_EVENT, press.getLabel()));
    }

    private static void collect(Container c, java.util.List<Component> parts)
    {
        // Pre-order: each container comes before its children.
        for (Component part : c.getComponents()) {
            parts.add(part);
            if (part instanceof Container)
                collect((Container)part, parts);
        }
    }

    private <T extends Component> T find(Class<T> type, int index)
    {
        java.util.List<Component> parts = new ArrayList<>();
        collect(window, parts);
        parts.removeIf(c -> !type.isInstance(c));
        // index counts only components of the given type, in collect order; too few of them throws
        // IndexOutOfBoundsException.
        return type.cast(parts.get(index));
    }

    /** The rows of the list. */
    java.util.List<String> rows()
    {
        return java.util.Arrays.asList(find(List.class, 0).getItems());
    }

    void select(int row)
    {
        find(List.class, 0).select(row);
    }

    /** The label above the list. */
    String listLabel()
    {
        // The third Label in the window, counting in collect order.
        return find(Label.class, 2).getText();
    }
}
