/*
 * Tests ControlActivity as another app would call it, with actions under com.belvatro.action. The
 * denial test runs the full setup and expects a cancelled result, either from the settings switch
 * or from the licence check against the server from LicenseServerStub. The other tests only create
 * the activity, run one step themselves through ActivityBackgroundTask or ControlAction, and then
 * read the result code, the result intent and the service starts that Robolectric recorded. Every
 * answer carries a status extra and leaves the activity finishing.
 */
package com.belvatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.callbacks.ActivityBackgroundTask;
import app.control.ControlAction;
import app.postgres.ServerSettings;

import com.belvatro.control.ControlActivity;
import com.drmasnavi.belvatro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubs.LicenseServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ControlActivity, as another app calls it for a result. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Intent request(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class).setAction("com.belvatro.action." + action);
    }

    /** The screen as it stands once the licence check has passed: created, its request not yet run. */
    private static ControlActivity pastTheCheck(Intent intent) {
        // Only create runs, so the test itself picks which step to run afterwards.
        return Robolectric.buildActivity(ControlActivity.class, intent).create(new Bundle()).get();
    }

    private static Intent nextService() {
        // Returns null when no service start was recorded, which the refusal check relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * The message is compared only when one is given, since some answers are checked by status
     * alone.
     */
    private static void assertResult(Activity activity, int code, String status, String message) {
        assertEquals(code, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(status, result.getStringExtra("status"));
        if (message != null) assertEquals(message, result.getStringExtra("message"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedWhenExternalControlIsOffOrTheLicenceCheckRefuses() throws Exception {
        // commit writes the preference before the activity is built, so setup already sees control
        // switched off.
        new ServerSettings(context).prefs.edit().putBoolean("allow_external_control", false).commit();
        ControlActivity off = Robolectric.buildActivity(ControlActivity.class, request("STATUS")).setup().get();
        // Checked straight after setup without waiting: with control disabled, the answer comes
        // before any licence work.
        assertResult(off, Activity.RESULT_CANCELED, "denied", "external control is disabled");

        new ServerSettings(context).prefs.edit().putBoolean("allow_external_control", true).commit();
        // The licence server is up only for this part, so the START request reaches the licence
        // check and is refused there.
        HttpServer licenceServer = LicenseServerStub.start(LicenseServerStub.PORT);
        try {
            Licence.pointAtStandIn();
            ControlActivity refused = Robolectric.buildActivity(ControlActivity.class, request("START")).setup().get();
            // The refusal arrives after setup returns, so the test waits for the activity to
            // finish before reading the result.
            assertTrue(Screens.await(refused::isFinishing, 30_000));
            assertResult(refused, Activity.RESULT_CANCELED, "denied", context.getString(R.string.runtime_license_required));
            // Refused, the request started no service.
            assertNull(nextService());
        } finally {
            licenceServer.stop(0);
        }
    }

    @Test
    public void statusAnswersStatePidPortInitializedAndVersion() {
        PostgresService server = LocalServer.start(null);
        try {
            ControlActivity control = pastTheCheck(request("STATUS"));
            // run executes the status step on the test thread, so the result is set when it
            // returns.
            new ActivityBackgroundTask(control, 1).run();
            Intent result = shadowOf(control).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(control).getResultCode());
            assertEquals("ok", result.getStringExtra("status"));
            assertEquals("RUNNING", result.getStringExtra("state"));
            // The pid must match the one the server's runtime reports, and the port must be the
            // one in the settings.
            assertEquals((int) server.runtime.readPid(), result.getIntExtra("pid", -1));
            assertEquals(new ServerSettings(context).getPort(), result.getIntExtra("port", 0));
            assertTrue(result.getBooleanExtra("initialized", false));
            assertEquals("18.6-r4", result.getStringExtra("version"));
        } finally {
            LocalServer.stop(server);
        }
    }

    @Test
    public void startAsksTheServerServiceAndAnswersAccepted() {
        ControlActivity control = pastTheCheck(request("START"));
        // Step 0 answers START: the server service is started with the same action, and the answer
        // is accepted.
        new ControlAction(control, 0).invoke();
        Intent started = nextService();
        assertEquals(PostgresService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.belvatro.action.START", started.getAction());
        assertResult(control, Activity.RESULT_OK, "accepted", null);
    }

    @Test
    public void exportWithOutputAndRestoreFromAPickedFileStartTheBackupJob() {
        Uri output = Uri.fromFile(new File(context.getCacheDir(), "export.dump"));
        // With an output extra, EXPORT starts the backup job at once, passing the URI on as a
        // string together with the database.
        ControlActivity export = pastTheCheck(request("EXPORT").putExtra("output", output).putExtra("database", "shop"));
        new ControlAction(export, 1).invoke();
        Intent backup = nextService();
        assertEquals("com.belvatro.action.BACKUP", backup.getAction());
        assertEquals(output.toString(), backup.getStringExtra("output"));
        assertEquals("shop", backup.getStringExtra("database"));
        assertResult(export, Activity.RESULT_OK, "accepted", "backup started");

        ControlActivity restore = pastTheCheck(request("RESTORE"));
        // RESTORE without an input first opens a document picker (request 7004); only the picked
        // URI starts the job.
        new ControlAction(restore, 2).invoke();
        ShadowActivity.IntentForResult picker = shadowOf(restore).getNextStartedActivityForResult();
        assertEquals(7004, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri picked = Uri.fromFile(new File(context.getCacheDir(), "picked.dump"));
        shadowOf(restore).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent job = nextService();
        assertEquals(BackupRestoreService.class.getName(), job.getComponent().getClassName());
        assertEquals("com.belvatro.action.RESTORE", job.getAction());
        // The picked URI reaches the job as its string form in the input extra.
        assertEquals(picked.toString(), job.getStringExtra("input"));
        assertResult(restore, Activity.RESULT_OK, "accepted", "restore started");
    }
}
