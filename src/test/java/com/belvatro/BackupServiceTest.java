/*
 * Drives BackupRestoreService by calling onStartCommand by hand on a Robolectric-built service,
 * with the licence server from LicenseServerStub running for each test. Helpers build job intents,
 * wait on the service's busy flag, and filter the broadcasts Robolectric recorded down to
 * BACKUP_PROGRESS intents for one job_id, whose last entry is the job's final state. Jobs that
 * reach licensed work are expected to end in the runtime_license_required message, while the
 * progress test skips the job and calls updateProgress and showProgress directly.
 */
package com.belvatro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.postgres.DownloadSnapshot;
import app.postgres.PostgresController;

import com.drmasnavi.belvatro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.LicenseServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BackupRestoreService: one job at a time, its state in the notification and the progress broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A file URI string in the cache directory, passed only as the output or input extra; these
     * tests never write the file.
     */
    private final String someFile = Uri.fromFile(new File(context.getCacheDir(), "job.dump")).toString();
    private HttpServer licenceServer;
    private BackupRestoreService service;

    @Before
    public void setUp() throws Exception {
        // Started before the service exists so that the licence check a job runs has a server on
        // LicenseServerStub.PORT to answer; stopAfter frees the port again.
        licenceServer = LicenseServerStub.start(LicenseServerStub.PORT);
        Licence.pointAtStandIn();
        // Only create runs, so no command arrives until a test calls onStartCommand itself.
        service = Robolectric.buildService(BackupRestoreService.class).create().get();
    }

    @After
    public void stopLicenceServer() {
        licenceServer.stop(0);
    }

    private Intent job(String action, String id) {
        return new Intent(context, BackupRestoreService.class).setAction("com.belvatro.action." + action).putExtra("job_id", id);
    }

    /** Sends the intent and waits until the service is free again. */
    private void run(Intent intent) {
        // Flags 0 and startId 1; the assertion fails the test if busy is still set after 30000 ms.
        service.onStartCommand(intent, 0, 1);
        assertTrue(Screens.await(() -> !service.busy.get(), 30_000));
    }

    private List<Intent> progress(String id) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps broadcasts in the order sent, so the list stays ordered and last()
        // gives the most recent one for the job.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.belvatro.event.BACKUP_PROGRESS".equals(intent.getAction()) && id.equals(intent.getStringExtra("job_id"))) found.add(intent);
        }
        return found;
    }

    private Intent last(String id) {
        List<Intent> all = progress(id);
        // The job id is the assertion message, so a job that broadcast nothing is named in the
        // failure.
        assertFalse(id, all.isEmpty());
        return all.get(all.size() - 1);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1002 is the one whose text the service rewrites as progress changes.
        Notification notification = shadowOf(manager).getNotification(1002);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void backupJobIsQueuedThenEndsInLicenceMessageAndStopsTheService() {
        service.onStartCommand(job("BACKUP", "b1").putExtra("output", someFile).putExtra("database", "shop"), 0, 1);
        // Read straight after onStartCommand, before any waiting, so it shows the foreground
        // notification the job starts with.
        Notification queued = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.backup_phase_queued), queued.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Screens.await(() -> !service.busy.get(), 30_000));

        // The final broadcast carries phase error, the licence message, the database extra echoed
        // back, done true and success false.
        Intent done = last("b1");
        assertEquals("error", done.getStringExtra("phase"));
        assertEquals(context.getString(R.string.runtime_license_required), done.getStringExtra("message"));
        assertEquals("shop", done.getStringExtra("database"));
        assertTrue(done.getBooleanExtra("done", false));
        assertFalse(done.getBooleanExtra("success", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondJobIsDroppedWhileBusyAndCancelMarksTheJobCancelled() {
        // The latch occupies the service's executor, so the first job cannot start until all three
        // commands have arrived; the second job is then expected to be dropped while busy and the
        // cancel to apply to the first.
        CountDownLatch hold = new CountDownLatch(1);
        service.getExecutor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        service.onStartCommand(job("BACKUP", "first").putExtra("output", someFile), 0, 1);
        service.onStartCommand(job("RESTORE", "second").putExtra("input", someFile), 0, 2);
        service.onStartCommand(new Intent(context, BackupRestoreService.class).setAction("com.belvatro.action.CANCEL"), 0, 3);
        hold.countDown();
        // Waits for a broadcast from the first job as well as for busy to clear, so the checks
        // below do not run before that job has reported.
        assertTrue(Screens.await(() -> !service.busy.get() && !progress("first").isEmpty(), 30_000));

        assertEquals("cancelled", last("first").getStringExtra("phase"));
        // The dropped job never ran, so no broadcast carries its id at all.
        assertTrue(progress("second").isEmpty());
    }

    @Test
    public void missingOutputOrInputFailsTheJobWithItsMessage() {
        // Each job lacks its file extra and fails with its own message; after the second, the
        // service has stopped itself.
        run(job("BACKUP", "no-output"));
        assertEquals("no output destination", last("no-output").getStringExtra("message"));
        run(job("RESTORE", "no-input"));
        assertEquals("no input file", last("no-input").getStringExtra("message"));
        assertEquals("error", last("no-input").getStringExtra("phase"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The progress that the work behind the check reports: phase text, percent, then done at 100. */
    @Test
    public void progressShowsPhaseAndPercentUntilDone() {
        PostgresController controller = new PostgresController(context);
        // Seeds the saved job state so that the progress built from it carries job_id p1 and
        // database shop without any job running.
        controller.saveJobState(new DownloadSnapshot("p1", "restore", "shop", "", 0));
        // 512 of 1024 bytes gives 50 percent; the notification joins the copying phase text and
        // the database with " · ".
        service.updateProgress(controller, "copying", 512L, 1024L);
        Intent copying = last("p1");
        assertEquals(50, copying.getIntExtra("percent", 0));
        assertTrue(copying.getBooleanExtra("running", false));
        assertEquals(context.getString(R.string.backup_phase_copying) + " · shop", notificationText());

        // Marked finished with a message, the state shows 100 percent, and the notification text
        // is that message alone, with no database suffix.
        controller.updateJobState(true, "restore completed", "");
        service.showProgress(controller.loadJobState());
        assertEquals(100, last("p1").getIntExtra("percent", 0));
        assertEquals("restore completed", notificationText());
    }
}
