/*
 * Drives ConnectionsActivity's list of saved connections through its add and edit dialog and the
 * per-card Test and Delete buttons, checking the screen as text and the saved ConnectionConfig
 * values. Tests that connect call SharedServer.attach first and use its port and PASSWORD; the
 * server is stopped once, after all tests. Dialog fields are read by their position among the
 * children of the dialog's view, and cards are found by their heading text.
 */
package com.belvatro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;

import com.belvatro.LocalServer;
import com.belvatro.Screens;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    @AfterClass
    public static void stopServer() {
        SharedServer.stop();
    }

    @Test
    public void addEditTestDeleteAConnection() {
        SharedServer.attach();
        int port = SharedServer.port();
        ConnectionsActivity screen = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        // After attach the list already holds the Local server card for the shared server, shown
        // as user@host:port/database.
        assertTrue(Screens.text(screen).contains("Local server\npostgres@127.0.0.1:" + port + "/postgres"));

        Screens.click(screen, "Add connection");
        fillAndSave("main", "127.0.0.1", String.valueOf(port), "postgres", "postgres", SharedServer.PASSWORD);
        assertTrue(Screens.text(screen).contains("main\npostgres@127.0.0.1:" + port + "/postgres"));
        // The saved list in the belvatro.connections preferences must not hold the password text,
        // yet the edit dialog shows it in field 5.
        String stored = screen.getSharedPreferences("belvatro.connections", Context.MODE_PRIVATE).getString("connections", "");
        assertFalse(stored.contains(SharedServer.PASSWORD));

        clickInCard(screen, "main", "Edit");
        assertEquals(SharedServer.PASSWORD, field(5).getText().toString());
        field(0).setText("renamed");
        save();
        // Saving the edit replaces the card rather than adding one: the old name is gone.
        assertFalse(Screens.text(screen).contains("main\n"));

        clickInCard(screen, "renamed", "Test");
        // Test runs in the background and shows its result in a dialog; await keeps the looper
        // running for up to 30 s until that title appears.
        assertTrue(Screens.await(() -> title().equals("Connection works"), 30_000));
        assertTrue(message().startsWith("PostgreSQL "));

        clickInCard(screen, "renamed", "Delete");
        assertFalse(Screens.text(screen).contains("renamed"));
        // Only the Local server entry is left after the delete.
        assertEquals(1, screen.store.listConnections().size());
    }

    @Test
    public void blankDialogFieldsFallBack() {
        ConnectionsActivity screen = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        assertTrue(Screens.text(screen).contains("No connection"));
        Screens.click(screen, "Add connection");
        // Worked example: name " ", host " db.example ", port "abc", a blank database and user and
        // an empty password give name " db.example " (the untrimmed host), host "db.example", port
        // 5432, database and user "postgres", and a null password.
        fillAndSave(" ", " db.example ", "abc", " ", "", "");
        List saved = screen.store.listConnections();
        assertEquals(1, saved.size());
        ConnectionConfig config = (ConnectionConfig) saved.get(0);
        assertEquals(" db.example ", config.name);
        assertEquals("db.example", config.host);
        assertEquals(5432, config.port);
        assertEquals("postgres", config.database);
        assertEquals("postgres", config.user);
        assertNull(config.password);
        // The constructor leaves id, database and user nullable; such a config still hashes.
        ConnectionConfig bare = new ConnectionConfig(null, "n", "h", 5432, null, null, null, false, false);
        assertEquals(bare.hashCode(), new ConnectionConfig(null, "n", "h", 5432, null, null, null, false, false).hashCode());
    }

    @Test
    public void failedTestShowsTheReason() {
        SharedServer.attach();
        // Both connections are saved straight into the store before the screen is built, so its
        // list shows them.
        ConnectionStore store = new ConnectionStore(RuntimeEnvironment.getApplication(), 0);
        // A port just found free has no listener, so this connection is refused.
        store.saveConnection(new ConnectionConfig("p", "closed port", "127.0.0.1", LocalServer.freePort(), "postgres", "postgres", SharedServer.PASSWORD, false, false));
        store.saveConnection(new ConnectionConfig("w", "wrong password", "127.0.0.1", SharedServer.port(), "postgres", "postgres", "not-it", false, false));
        ConnectionsActivity screen = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();

        clickInCard(screen, "closed port", "Test");
        assertTrue(Screens.await(() -> title().equals("Connection failed"), 30_000));
        assertTrue(message(), message().contains("Connection refused"));

        clickInCard(screen, "wrong password", "Test");
        // The previous result dialog already carries the failed title, so the wait is on the
        // message, which only the second test's dialog has.
        assertTrue(Screens.await(() -> message().contains("password authentication failed"), 30_000));
        assertEquals("Connection failed", title());
    }

    private static void fillAndSave(String... values) {
        // Values go into fields 0 to n-1 in order: name, host and port first, then database and
        // user, and the password at 5.
        for (int i = 0; i < values.length; i++) field(i).setText(values[i]);
        save();
    }

    /** Presses the dialog's Save; the dialog hands the press on through the main looper. */
    private static void save() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(int index) {
        // The dialog's custom view holds the fields as its direct children, in order.
        return (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(index);
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string while no dialog exists, so await conditions can run before the
        // first dialog appears.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Clicks the button with the given text on the card whose heading is the given name. */
    private static void clickInCard(ConnectionsActivity screen, String name, String button) {
        // The heading's parent is the card, so the button is looked for only there and a button
        // with the same label on another card isn't hit.
        View card = find(screen.getWindow().getDecorView(), name);
        find((View) card.getParent(), button).performClick();
    }

    private static View find(View view, String text) {
        // Depth-first, returning the first match or null; visibility is not checked.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
