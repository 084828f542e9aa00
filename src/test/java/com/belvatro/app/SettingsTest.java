/*
 * Exercises the settings screen and the main screen's shortcuts, and checks how saved server
 * settings reach the files a local PostgreSQL server starts from. Tests seed or read the
 * ServerSettings preferences directly and find input fields by walking the view tree in layout
 * order. They press buttons by their visible label and observe the results through preferences,
 * toasts, and the services and activities Robolectric records as started. The default locale is
 * restored after each test, since the language tests can change it.
 */
package com.belvatro.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.callbacks.MainActivityTask;
import app.postgres.ServerPaths;
import app.postgres.ServerSettings;

import com.belvatro.LocalServer;
import com.belvatro.PostgresService;
import com.belvatro.Screens;
import com.drmasnavi.belvatro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * This is the exact pg_hba line expected in LAN mode; because it is matched with contains(),
     * its spacing must match character for character.
     */
    private static final String LAN_RULE = "host    all             all             0.0.0.0/0               scram-sha-256";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences are taken from ServerSettings, so the tests read and write the same store
     * the screen uses.
     */
    private final SharedPreferences prefs = new ServerSettings(app).prefs;
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Returns every view of the given type in depth-first order, starting from the decor view;
     * index-based lookups such as fields.get(0) rely on this order.
     */
    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            // This recursion descends into every child of every ViewGroup, so nested layouts are
            // included.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Fills the server tab's port, connections and buffers fields and presses Apply. */
    private static void apply(SettingsActivity screen, String port, String connections, String buffers) {
        // The indexes assume port, connections and buffers are the first three EditTexts in tree
        // order on the server tab.
        List<EditText> fields = views(screen, EditText.class);
        fields.get(0).setText(port);
        fields.get(1).setText(connections);
        fields.get(2).setText(buffers);
        Screens.click(screen, screen.getString(R.string.action_apply));
    }

    @Test
    public void serverSettingsAreShownAndApplied() {
        prefs.edit().putInt("port", 6543).putString("listen_mode", "lan").putBoolean("unix_socket", false)
                .putInt("max_connections", 50).putInt("shared_buffers_mb", 64).commit();
        SettingsActivity screen = settings();
        List<EditText> fields = views(screen, EditText.class);
        assertEquals("6543", text(fields.get(0)));
        assertEquals("50", text(fields.get(1)));
        assertEquals("64", text(fields.get(2)));
        // With listen_mode "lan" the first radio button is checked, and with unix_socket false the
        // first checkbox is clear.
        assertTrue(views(screen, RadioButton.class).get(0).isChecked());
        assertFalse(views(screen, CheckBox.class).get(0).isChecked());

        Screens.click(screen, app.getString(R.string.tab_files));
        // The files tab has index 2; the test then returns to the server tab before changing
        // options.
        assertEquals(2, screen.selectedTab);
        Screens.click(screen, app.getString(R.string.tab_server));
        Screens.click(screen, app.getString(R.string.opt_listen_loopback));
        Screens.click(screen, app.getString(R.string.opt_unix_socket));
        apply(screen, "7000", "60", "96");

        assertEquals(7000, prefs.getInt("port", 0));
        assertEquals("loopback", prefs.getString("listen_mode", null));
        assertTrue(prefs.getBoolean("unix_socket", false));
        assertEquals(60, prefs.getInt("max_connections", 0));
        assertEquals(96, prefs.getInt("shared_buffers_mb", 0));
        assertEquals(app.getString(R.string.msg_applied), ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(screen).getNextStartedService();
        assertEquals(PostgresService.class.getName(), restart.getComponent().getClassName());
        // Apply sends a RESTART action to PostgresService as well as saving the values.
        assertEquals("com.belvatro.action.RESTART", restart.getAction());
        // After Apply the screen is back on tab 0, and the fields show the saved values.
        assertEquals(0, screen.selectedTab);
        assertEquals("7000", text(views(screen, EditText.class).get(0)));
    }

    @Test
    public void applyClampsNumbersAndFallsBackOnBadOnes() {
        SettingsActivity screen = settings();
        // Values are clamped to port 1..65535, connections 1..500 and buffers 4..512, so 70000, 0
        // and 1 become 65535, 1 and 4.
        apply(screen, "70000", "0", "1");
        assertEquals(65535, prefs.getInt("port", 0));
        assertEquals(1, prefs.getInt("max_connections", 0));
        assertEquals(4, prefs.getInt("shared_buffers_mb", 0));
        // The upper bounds clamp too: 0, 501 and 513 become 1, 500 and 512.
        apply(screen, "0", "501", "513");
        assertEquals(1, prefs.getInt("port", 0));
        assertEquals(500, prefs.getInt("max_connections", 0));
        assertEquals(512, prefs.getInt("shared_buffers_mb", 0));
        // Empty, non-numeric and out-of-int-range input do not clamp; each falls back to its
        // default.
        apply(screen, "", "many", "99999999999");
        int memory = new ServerSettings(app).totalMemMb;
        assertEquals(5432, prefs.getInt("port", 0));
        assertEquals(20, prefs.getInt("max_connections", 0));
        // The buffers default follows device memory: under 2048 MB gives 32, under 4096 MB gives
        // 64, otherwise 128. For example, 3000 MB yields 64.
        assertEquals(memory < 2048 ? 32 : memory < 4096 ? 64 : 128, prefs.getInt("shared_buffers_mb", 0));
    }

    @Test
    public void nextStartWritesTheSettingsAndTheLanRules() throws Exception {
        SettingsActivity screen = settings();
        Screens.click(screen, app.getString(R.string.opt_listen_lan));
        Screens.click(screen, app.getString(R.string.opt_unix_socket));
        apply(screen, "6000", "30", "48");
        // The server is started after Apply, so its configuration files are written from the saved
        // settings; the data directory is read from the running service.
        PostgresService service = LocalServer.start(null);
        File data = service.runtime.paths.dataDir;
        try {
            assertTrue(service.runtime.isPostmasterAlive());
            String conf = Files.readString(new File(data, "belvatro.conf").toPath());
            // The port line is compared with the port the service reports, not with the 6000 that
            // was applied.
            assertTrue(conf, conf.contains("port = " + service.prefs.getPort() + "\n"));
            // LAN mode writes listen_addresses '*', and a cleared unix socket option writes an
            // empty unix_socket_directories.
            assertTrue(conf, conf.contains("listen_addresses = '*'\n") && conf.contains("unix_socket_directories = ''\n"));
            assertTrue(conf, conf.contains("max_connections = 30\n") && conf.contains("shared_buffers = 48MB\n"));
            // postgresql.conf must include belvatro.conf, otherwise the written settings would not
            // take effect.
            assertTrue(Files.readString(new File(data, "postgresql.conf").toPath()).contains("include 'belvatro.conf'"));
            assertTrue(Files.readString(new File(data, "pg_hba.conf").toPath()).contains(LAN_RULE));
        } finally {
            LocalServer.stop(service);
        }

        Screens.click(screen, app.getString(R.string.opt_listen_loopback));
        apply(screen, "6000", "30", "48");
        service = LocalServer.start(null);
        try {
            // After switching to loopback and starting again, the listen address becomes
            // 127.0.0.1.
            assertTrue(Files.readString(new File(data, "belvatro.conf").toPath()).contains("listen_addresses = '127.0.0.1'\n"));
            String hba = Files.readString(new File(data, "pg_hba.conf").toPath());
            // The LAN rule is gone and the loopback rule is present, so pg_hba.conf is rewritten
            // on this start and the rule is not left from the earlier one.
            assertFalse(hba, hba.contains(LAN_RULE));
            assertTrue(hba, hba.contains("host    all             all             127.0.0.1/32            scram-sha-256"));
        } finally {
            LocalServer.stop(service);
        }
    }

    @Test
    public void choosingALanguageSavesItAndRecreatesInThatLanguage() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity before = controller.get();
        Screens.click(before, app.getString(R.string.tab_language));
        Screens.click(before, app.getString(R.string.lang_fa));
        // Choosing Persian saves "fa" under app_language and shows a toast.
        assertEquals("fa", prefs.getString("app_language", null));
        assertEquals(app.getString(R.string.msg_language_changed), ShadowToast.getTextOfLatestToast());
        // Recreation is detected by the controller returning a new activity instance, within 5
        // seconds.
        assertTrue(Screens.await(() -> controller.get() != before, 5_000));
        SettingsActivity after = controller.get();
        assertTrue(Screens.text(after).contains("تنظیمات"));
        // Persian lays the screen out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, after.getWindow().getDecorView().getLayoutDirection());
        // A screen built after the change also uses the chosen language.
        LicenseActivity other = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertTrue(Screens.text(other).contains("شناسه نرم‌افزار"));
    }

    @Test
    public void arabicIsRightToLeftEnglishLeftToRightAndTheSameLanguageDoesNothing() {
        String[][] cases = {{"ar", "الإعدادات"}, {"en", "Settings"}};
        for (String[] language : cases) {
            // The language is saved before the screen is built, so the screen starts in it; the
            // loop leaves app_language at "en".
            prefs.edit().putString("app_language", language[0]).commit();
            SettingsActivity screen = settings();
            assertTrue(Screens.text(screen).contains(language[1]));
            int direction = language[0].equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
            assertEquals(direction, screen.getWindow().getDecorView().getLayoutDirection());
        }
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = controller.get();
        Screens.click(screen, app.getString(R.string.tab_language));
        // Clearing the toasts first means the count below only sees toasts from the next click.
        ShadowToast.reset();
        Screens.click(screen, app.getString(R.string.lang_en));
        // A condition that is never true simply waits 200 ms, giving any pending recreation time
        // to happen before the check.
        Screens.await(() -> false, 200);
        // The same instance and zero toasts show that choosing the current language neither
        // recreates the screen nor reports a change.
        assertSame(screen, controller.get());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("en", prefs.getString("app_language", null));
    }

    @Test
    public void configurationFilesAreEditedSavedReloadedAndRestartAsked() throws Exception {
        File data = new ServerPaths(app).dataDir;
        assertTrue(data.mkdirs());
        File conf = new File(data, "postgresql.conf");
        File hba = new File(data, "pg_hba.conf");
        Files.writeString(conf.toPath(), "port = 5432\n");
        // The files are written before the screen is built, so the files tab loads them into its
        // two editors.
        Files.writeString(hba.toPath(), "local all all trust\n");
        SettingsActivity screen = settings();
        Screens.click(screen, app.getString(R.string.tab_files));
        List<EditText> editors = views(screen, EditText.class);
        assertEquals("port = 5432\n", text(editors.get(0)));
        assertEquals("local all all trust\n", text(editors.get(1)));

        editors.get(0).setText("port = 6000\n");
        Screens.click(screen, app.getString(R.string.action_save));
        assertEquals("port = 6000\n", Files.readString(conf.toPath()));
        assertEquals(app.getString(R.string.msg_saved), ShadowToast.getTextOfLatestToast());

        editors.get(0).setText("unsaved");
        // Reload discards the unsaved editor text and reads the file from disk again.
        Screens.click(screen, app.getString(R.string.action_reload));
        assertEquals("port = 6000\n", text(views(screen, EditText.class).get(0)));

        Screens.click(screen, app.getString(R.string.action_restart));
        assertEquals("com.belvatro.action.RESTART", shadowOf(screen).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.msg_restarting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSaveShowsTheError() throws Exception {
        File data = new ServerPaths(app).dataDir;
        assertTrue(data.mkdirs());
        File conf = new File(data, "postgresql.conf");
        Files.writeString(conf.toPath(), "port = 5432\n");
        SettingsActivity screen = settings();
        Screens.click(screen, app.getString(R.string.tab_files));
        // Replacing the file with a directory of the same name makes the save fail.
        assertTrue(conf.delete() && conf.mkdir());
        Screens.click(screen, app.getString(R.string.action_save));
        String toast = ShadowToast.getTextOfLatestToast();
        // The failure toast starts with msg_save_failed and a colon, and names the file.
        assertTrue(toast, toast.startsWith(app.getString(R.string.msg_save_failed) + ": ") && toast.contains("postgresql.conf"));
    }

    @Test
    public void websiteAndPhoneOpenTheBrowserAndTheDialer() {
        SettingsActivity screen = settings();
        Screens.click(screen, app.getString(R.string.tab_support));
        Screens.click(screen, app.getString(R.string.action_website));
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com", web.getDataString());
        Screens.click(screen, app.getString(R.string.action_call));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1-202-555-0100", dial.getDataString());
        // The displayed address and phone texts are clickable as well, and start the same intents
        // as the buttons.
        Screens.click(screen, "https://example.com");
        assertEquals("https://example.com", shadowOf(screen).getNextStartedActivity().getDataString());
        Screens.click(screen, "+1-202-555-0100");
        assertEquals("tel:+1-202-555-0100", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutBrowserOrDialerTheAddressIsShown() {
        // With checkActivities on, Robolectric rejects intents that no activity resolves, so the
        // screen falls back to a toast showing the address.
        shadowOf(app).checkActivities(true);
        SettingsActivity screen = settings();
        Screens.click(screen, app.getString(R.string.website_url));
        assertEquals("https://example.com", ShadowToast.getTextOfLatestToast());
        Screens.click(screen, app.getString(R.string.support_phone));
        assertEquals("+1-202-555-0100", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreenTogglesExternalControlAndOpensTheScreens() throws Exception {
        // The licence check waits on a server that never answers; the screen is built as the
        // gate builds it once licensed (MainActivityTask 6), from behind the check.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The listening socket never accepts, so the licence check cannot finish;
            // initial_password_set is true.
            prefs.edit().putString("license_server_url", "http://127.0.0.1:" + silent.getLocalPort())
                    .putBoolean("initial_password_set", true).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            new MainActivityTask(main, 6).call();
            CheckBox allow = views(main, CheckBox.class).get(0);
            // External control starts out allowed, and each click flips the stored preference.
            assertTrue(allow.isChecked());
            allow.performClick();
            assertFalse(prefs.getBoolean("allow_external_control", true));
            allow.performClick();
            assertTrue(prefs.getBoolean("allow_external_control", false));

            int[] buttons = {R.string.title_settings, R.string.title_console, R.string.title_connections, R.string.title_backup};
            Class<?>[] screens = {SettingsActivity.class, SqlConsoleActivity.class, ConnectionsActivity.class, BackupActivity.class};
            // Activities started so far are cleared so that each getNextStartedActivity call
            // returns the one started by that button.
            shadowOf(app).clearNextStartedActivities();
            for (int i = 0; i < buttons.length; i++) {
                Screens.click(main, app.getString(buttons[i]));
                assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
