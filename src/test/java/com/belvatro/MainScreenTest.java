/*
 * Drives MainActivity through its server jobs against a real local PostgreSQL, checking the status
 * label, the details text, the log view, the clipboard and the service intents the screen sends.
 * setUp points the licence setting at the local port and stores a free server port; screen()
 * resumes the activity and then runs MainActivityTask 6, which builds it. Service intents are only
 * recorded, so tests either check their action or start, restart and stop the server themselves
 * through LocalServer, the service, or onStartCommand. Status changes arrive through the timed
 * poll on the main looper and through com.belvatro.event.STATE broadcasts, which Screens.await
 * waits for.
 */
package com.belvatro;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.callbacks.MainActivityTask;
import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import app.postgres.PostgresController;
import app.postgres.ServerSettings;

import com.belvatro.app.MainActivity;
import com.drmasnavi.belvatro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's server jobs. The screen is built the way its licence check's continuation
 * builds it (MainActivityTask 6); the service's commands are run past its licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    /**
     * Set only by tests that start a server; it stays null otherwise, so stopServer has nothing to
     * stop.
     */
    private PostgresService service;

    @Before
    public void setUp() {
        // The free port is written before anything is built, so a screen built without a started
        // server still reads a port; LocalServer.start writes another free port of its own.
        Licence.pointAtStandIn();
        new ServerSettings(app).prefs.edit().putInt("port", LocalServer.freePort()).commit();
    }

    @After
    public void stopServer() {
        if (service != null) LocalServer.stop(service);
    }

    @Test
    public void startShowsRunningWithPortAndDetails() {
        // Marking the first-run password step done keeps the screen from opening the password
        // dialog; firstRunPasswordDialog leaves this out to get the dialog.
        passwordStepDone();
        MainActivity main = screen();
        // getNextStartedService takes recorded intents off a queue, so this sees the START the
        // screen sends on its own once built, and the next call sees the one from the click.
        assertEquals("com.belvatro.action.START", nextServiceAction(main));
        Screens.click(main, main.getString(R.string.action_start));
        assertEquals("com.belvatro.action.START", nextServiceAction(main));

        // Neither START reaches a service, so the server is started directly, in trust mode with
        // no password.
        service = LocalServer.start(null);
        int port = service.prefs.getPort();
        assertTrue(Screens.await(() -> label(main).equals(main.getString(R.string.state_running, port)), 20_000));
        String details = main.statePill.getText().toString();
        // Each details line is a name padded to a common width, a colon and the value, ending in a
        // newline, except the version line, which closes the text.
        assertTrue(details, details.contains("pid     : " + service.getState().pid + "\n"));
        assertTrue(details, details.contains("port    : " + port + "\n"));
        assertTrue(details, details.contains("data    : " + service.runtime.paths.dataDir.getAbsolutePath() + "\n"));
        assertTrue(details, details.endsWith("version : 18.6-r4"));
    }

    @Test
    public void firstRunPasswordDialog() {
        MainActivity main = screen();
        // Without passwordStepDone the first-run dialog opens at once; its EditText is found by a
        // depth-first search of the dialog's views.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = find(dialog.getWindow().getDecorView(), EditText.class);

        // A five-character password is refused with a toast, the dialog stays open and no service
        // intent is sent.
        password.setText("abc12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.err_password_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedService());

        password.setText("secret12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // An accepted password closes the dialog, travels as the BOOTSTRAP intent's password
        // extra, and adds a saved connection with id "local".
        Intent bootstrap = shadowOf(main).getNextStartedService();
        assertEquals("com.belvatro.action.BOOTSTRAP", bootstrap.getAction());
        assertEquals("secret12", bootstrap.getStringExtra("password"));
        assertTrue(new ConnectionStore(main, 0).listConnections().stream()
                .anyMatch(c -> ((ConnectionConfig) c).id.equals("local")));

        Screens.click(main, main.getString(R.string.action_change_password));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        // Runs the main looper once so work posted by the click has run before the second dialog's
        // button is pressed.
        Screens.await(() -> true, 0);
        // Skipping with the negative button warns about trust authentication and sends START
        // without a password extra.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(main.getString(R.string.warn_trust_auth), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals("com.belvatro.action.START", start.getAction());
        assertNull(start.getStringExtra("password"));
    }

    @Test
    public void stopAndRestart() {
        // The server runs before the screen is built, so the first status poll already reads it as
        // running.
        service = LocalServer.start(null);
        int port = service.prefs.getPort();
        MainActivity main = screen();
        poll();
        String running = main.getString(R.string.state_running, port);
        assertTrue(Screens.await(() -> label(main).equals(running), 20_000));
        int first = service.getState().pid;

        Screens.click(main, main.getString(R.string.action_restart));
        assertEquals("com.belvatro.action.RESTART", nextServiceAction(main));
        // what StopServiceTask 1 does once past the service's licence check
        service.runtime.stopServer();
        service.bringUp();
        int second = service.getState().pid;
        // A new postmaster gets a new pid; the screen shows it in the details while the label
        // stays on running.
        assertTrue(first != second);
        assertTrue(Screens.await(() -> main.statePill.getText().toString().contains("pid     : " + second + "\n"), 20_000));
        assertEquals(running, label(main));

        Screens.click(main, main.getString(R.string.action_stop));
        // The STOP intent is handed to the service by hand; the service then stops the postmaster
        // and stops itself.
        Intent stop = shadowOf(main).getNextStartedService();
        assertEquals("com.belvatro.action.STOP", stop.getAction());
        service.onStartCommand(stop, 0, 1);
        assertTrue(Screens.await(() -> label(main).equals(main.getString(R.string.state_stopped)), 20_000));
        assertFalse(service.runtime.isPostmasterAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leftoverPidFileShowsCrashed() throws IOException {
        service = LocalServer.start(null);
        File pidFile = new File(service.runtime.paths.dataDir, "postmaster.pid");
        // The pid file is copied before stopping, because a clean shutdown removes it; its first
        // line is the postmaster's pid.
        byte[] leftover = Files.readAllBytes(pidFile.toPath());
        LocalServer.stop(service);
        // the stopped postmaster is gone once its parent has reaped it
        File process = new File("/proc/" + new String(leftover).split("\n")[0].trim());
        assertTrue(Screens.await(() -> !process.exists(), 10_000));
        // Writing the old file back leaves a pid file naming a process that no longer exists,
        // which the next poll reports as crashed.
        Files.write(pidFile.toPath(), leftover);

        MainActivity main = screen();
        poll();
        assertTrue(Screens.await(() -> label(main).equals(main.getString(R.string.state_crashed)), 20_000));
    }

    @Test
    public void refreshLogAndDiagnostics() {
        passwordStepDone();
        MainActivity main = screen();
        service = LocalServer.start(null);
        // Starting the server doesn't fill the log view; only the Refresh log button loads the log
        // into it.
        assertFalse(main.logView.getText().toString().contains("ready to accept connections"));

        Screens.click(main, main.getString(R.string.action_refresh_log));
        assertTrue(main.logView.getText().toString().contains("database system is ready to accept connections"));

        // Diagnostics copies a report to the clipboard, shows the same text in the log view and
        // confirms with a toast.
        Screens.click(main, main.getString(R.string.action_diagnostics));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.startsWith("BelvaTro diagnostics\n"));
        assertTrue(report, report.contains("state        : RUNNING\n"));
        assertTrue(report, report.contains("port         : " + service.prefs.getPort() + "\n"));
        assertTrue(report, report.contains("ready to accept connections"));
        assertEquals(report, main.logView.getText().toString());
        assertEquals(main.getString(R.string.msg_diagnostics_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusIsPolledWhileActiveAndOnEachBroadcastUntilPaused() throws Exception {
        passwordStepDone();
        PostgresController server = new PostgresController(app);
        // Only the binaries are installed, without the service, so the label follows what the
        // screen finds on disk.
        assertTrue(server.installDistribution());
        File dataDir = server.paths.dataDir;
        MainActivity main = screen();
        Screens.await(() -> false, 500);
        assertEquals(main.getString(R.string.state_not_installed), label(main)); // no poll due yet

        // One poll finds the binaries but no PG_VERSION and reports not initialised; writing that
        // file then reads as stopped.
        poll();
        assertTrue(Screens.await(() -> label(main).equals(main.getString(R.string.state_not_initialized)), 10_000));
        dataDir.mkdirs();
        Files.write(new File(dataDir, "PG_VERSION").toPath(), "15\n".getBytes());
        poll();
        assertTrue(Screens.await(() -> label(main).equals(main.getString(R.string.state_stopped)), 10_000));

        File pidFile = new File(dataDir, "postmaster.pid");
        // A pid file naming an exited process reads as crashed, and the STATE broadcast alone
        // brings the update, with no poll.
        Files.write(pidFile.toPath(), (deadPid() + "\n").getBytes());
        main.sendBroadcast(new Intent("com.belvatro.event.STATE").setPackage(main.getPackageName()));
        assertTrue(Screens.await(() -> label(main).equals(main.getString(R.string.state_crashed)), 10_000));

        // Once paused the screen stops updating: with the pid file gone, neither the broadcast nor
        // two polls move the label off crashed.
        controller.pause();
        Files.delete(pidFile.toPath());
        main.sendBroadcast(new Intent("com.belvatro.event.STATE").setPackage(main.getPackageName()));
        poll();
        poll();
        Screens.await(() -> false, 500);
        assertEquals(main.getString(R.string.state_crashed), label(main));
    }

    /**
     * The screen in the order a start takes: onCreate (its prefs, then the licence check, here
     * left out), onResume, then the check's continuation, MainActivityTask 6, which builds it.
     */
    private MainActivity screen() {
        // Kept in the field so the pausing test acts on this same activity.
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.get();
        // prefs is assigned by hand because the onCreate step that sets it is skipped here.
        main.prefs = new ServerSettings(main);
        controller.resume();
        new MainActivityTask(main, 6).call();
        // Idles the main looper once so anything the task posted has run before the test reads the
        // screen.
        Screens.await(() -> true, 0);
        return main;
    }

    /** Lets the 2.5 s of one status poll pass. */
    private static void poll() {
        // Advances the main looper's clock and runs whatever falls due, so a poll runs without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    private void passwordStepDone() {
        new ServerSettings(app).prefs.edit().putBoolean("initial_password_set", true).commit();
    }

    private static String label(MainActivity main) {
        return main.stateTitleText.getText().toString();
    }

    private static String nextServiceAction(MainActivity main) {
        // Takes the next recorded service intent off the queue; fails with a null pointer if the
        // screen started none.
        return shadowOf(main).getNextStartedService().getAction();
    }

    private static int deadPid() throws Exception {
        // Runs true and waits for it to exit, so the returned pid names a process that has already
        // ended.
        Process exited = new ProcessBuilder("true").start();
        exited.waitFor();
        return (int) exited.pid();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, returning the first view of the type or null; unlike Screens, hidden views
        // are searched too.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
