/*
 * Checks that the app's gated work is refused when the licence can't be confirmed: MainActivity
 * hands over to LicenseActivity, a service START is refused, backup, restore and database creation
 * fail with the runtime_license_required message, and LicenseClient's cache accepts no stale,
 * future or foreign entry. Before each test the LicenseServerStub HTTP server is started on its
 * fixed port and the app's licence URL pointed at it; the tests expect it to answer that the
 * serial is not valid. The cache lives in LicenseClient's own preferences.
 */
package com.belvatro.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.postgres.BackupRestore;
import app.postgres.BackupResult;
import app.postgres.LicenseClient;
import app.postgres.QueryException;
import app.postgres.RuntimeManager;
import app.postgres.ServerSettings;

import com.belvatro.Licence;
import com.belvatro.LocalServer;
import com.belvatro.PostgresService;
import com.belvatro.Screens;
import com.drmasnavi.belvatro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.net.Uri;

import java.util.Collections;

import stubs.LicenseServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;

    private HttpServer licenceServer;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startLicenceServer() throws Exception {
        licenceServer = LicenseServerStub.start(LicenseServerStub.PORT);
        Licence.pointAtStandIn();
    }

    @After
    public void stopLicenceServer() {
        if (licenceServer != null) licenceServer.stop(0);
    }

    private String required() {
        return app.getString(R.string.runtime_license_required);
    }

    private static void assertOpensLicenceScreen() {
        // setup runs the whole start; the licence check finishes the activity later, so the test
        // waits up to 30 s, then expects LicenseActivity started with MainActivity named as the
        // screen to return to.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.await(main::isFinishing, 30_000));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getStringExtra("target_activity"));
    }

    @Test
    public void startWithoutLicenceEndsOnLicenceScreen() {
        assertOpensLicenceScreen();
    }

    @Test
    public void serviceStartIsRefusedAndTheServiceStops() {
        PostgresService service = LocalServer.service();
        // The service is created but never brought up; a refused START stops it, saves the
        // licence-required message as an error, drops the pending password and installs no
        // binaries.
        service.onStartCommand(new Intent(app, PostgresService.class).setAction("com.belvatro.action.START").putExtra("password", "secret123"), 0, 1);
        assertTrue(Screens.await(() -> shadowOf(service).isStoppedBySelf(), 30_000));
        SharedPreferences prefs = service.prefs.prefs;
        assertEquals(required(), prefs.getString("last_service_message", null));
        assertTrue(prefs.getBoolean("last_service_message_error", false));
        assertNull(service.getPendingPassword());
        assertFalse(service.runtime.hasBinaries());
    }

    @Test
    public void refusalLeavesARunningServerAndItsService() {
        PostgresService service = LocalServer.start(null);
        try {
            assertTrue(service.runtime.isPostmasterAlive());
            // With a server already running, the refusal saves the same message but stops neither
            // the service nor the postmaster; the extra 500 ms gives a late stop time to show.
            service.onStartCommand(new Intent(app, PostgresService.class).setAction("com.belvatro.action.START"), 0, 2);
            assertTrue(Screens.await(() -> required().equals(service.prefs.prefs.getString("last_service_message", null)), 30_000));
            Screens.await(() -> false, 500);
            assertFalse(shadowOf(service).isStoppedBySelf());
            assertTrue(service.runtime.isPostmasterAlive());
        } finally {
            LocalServer.stop(service);
        }
    }

    @Test
    public void backupRestoreAndCreateDatabaseAreRefused() {
        BackupRestore jobs = new BackupRestore(app);
        BackupResult backup = jobs.backup("postgres", "postgres", "custom", Uri.parse("content://x/out"), Collections.emptyList(), null, null, null);
        BackupResult restore = jobs.restore("postgres", "postgres", Uri.parse("content://x/in"), Collections.emptyList(), null, null, null);
        BackupResult create = jobs.createDatabase("shop", "postgres", null);
        for (BackupResult result : new BackupResult[]{backup, restore, create}) {
            assertFalse(result.ok);
            assertEquals(required(), result.message);
        }
    }

    @Test
    public void cacheRefusesNoEntryAnotherSerialAStaleOrAFutureCheck() {
        LicenseClient client = new LicenseClient(app);
        String id = client.getSoftwareId();
        // Four cache states, each refused: no entry, a check saved for another serial, one eight
        // days old and one a day in the future.
        assertFalse(client.isCachedValid(id));
        long now = System.currentTimeMillis();
        cache(client, "00000000-0000-4000-8000-000000000000", now);
        assertFalse(client.isCachedValid(id));
        cache(client, id, now - 8 * DAY);
        assertFalse(client.isCachedValid(id));
        cache(client, id, now + DAY);
        assertFalse(client.isCachedValid(id));
    }

    @Test
    public void serverThatAnswersNotValidRefusesAndDropsTheCache() throws Exception {
        LicenseClient client = new LicenseClient(app);
        String id = client.getSoftwareId();
        cache(client, id, System.currentTimeMillis() - 8 * DAY);
        // With only a stale entry, isLicensed asks the server about this serial, and the not-valid
        // answer removes both cache keys.
        assertFalse(RuntimeManager.INSTANCE.isLicensed(app));
        assertTrue(LicenseServerStub.lastRequest.contains("VerifyOnlineSerial?input=" + id));
        assertNull(client.getPrefs().getString("onlineLicenseLastValidSerial", null));
        assertNull(client.getPrefs().getString("onlineLicenseLastValidCheck", null));
        assertFalse(client.verifySerial(id).isValid);
    }

    @Test
    public void unreachableServerRefuses() {
        licenceServer.stop(0);
        licenceServer = null;
        LicenseClient client = new LicenseClient(app);
        try {
            client.verifySerial(client.getSoftwareId());
            fail("verified without a server");
        } catch (Exception e) {
            // An unreachable server is an error, a QueryException whose message names the host,
            // not a not-valid answer; licensing then fails and the main screen still hands over.
            assertTrue(e instanceof QueryException);
            assertEquals("127.0.0.1 در دسترس نیست.", e.getMessage());
        }
        assertFalse(RuntimeManager.INSTANCE.isLicensed(app));
        assertOpensLicenceScreen();
    }

    private static void cache(LicenseClient client, String serial, long checkedAt) {
        // Stores the serial and the check time, as milliseconds in a string, under the keys the
        // client reads; commit writes synchronously so the next check sees them.
        client.getPrefs().edit().putString("onlineLicenseLastValidSerial", serial)
                .putString("onlineLicenseLastValidCheck", String.valueOf(checkedAt)).commit();
    }
}
