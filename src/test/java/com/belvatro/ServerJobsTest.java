/*
 * Runs PostgresService.bringUp against a real local server and checks what a start leaves behind:
 * files in the install and data directories, the last service message, the STATE broadcast, the
 * notification and who can log in. Before each test the licence setting is pointed at the local
 * port, and any started service is stopped after it. Logins are checked by running psql through
 * PostgresController.runPsql in whoAmI.
 */
package com.belvatro;

import android.app.Application;
import android.content.Intent;

import app.postgres.ExecResult;
import app.postgres.PostgresController;
import app.postgres.ServerPaths;
import app.postgres.ServerSettings;
import app.postgres.ServerState;

import com.drmasnavi.belvatro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PostgresService's start and its failure paths, run past its licence check (bringUp). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PostgresService service;

    @Before
    public void pointLicence() {
        Licence.pointAtStandIn();
    }

    @After
    public void stopServer() {
        if (service != null) LocalServer.stop(service);
    }

    @Test
    public void startInstallsInitialisesStartsAndPublishes() throws IOException {
        // The superuser name is set before the start, so the cluster is initialised with that
        // role.
        new ServerSettings(app).prefs.edit().putString("superuser", "admin").commit();
        service = LocalServer.start("secret12");
        int port = service.prefs.getPort();
        ServerPaths paths = service.runtime.paths;

        assertEquals(ServerState.RUNNING, service.getState().state);
        // The install marker records the distribution version and the ABI.
        assertEquals("18.6-r4/armeabi-v7a", read(paths.installMarker).trim());
        assertTrue(read(new File(paths.dataDir, "belvatro.conf")).contains("port = " + port + "\n"));
        assertTrue(read(new File(paths.dataDir, "pg_hba.conf")).contains("# BelvaTro: loopback only."));
        // scram-sha-256 for the superuser from the settings: no way in without the password
        assertFalse(whoAmI(port, "admin", null).isSuccess());
        assertEquals("admin", whoAmI(port, "admin", "secret12").stdout.trim());

        String running = app.getString(R.string.state_running, port);
        // The running label, formatted with the port, is saved as the last service message and
        // also shown in the foreground notification.
        assertEquals(running, service.prefs.prefs.getString("last_service_message", null));
        Intent state = lastBroadcast();
        assertEquals("com.belvatro.event.STATE", state.getAction());
        assertEquals("RUNNING", state.getStringExtra("status"));
        assertEquals(port, state.getIntExtra("port", 0));
        assertEquals((int) service.getState().pid, state.getIntExtra("pid", 0));
        assertEquals(running, shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void failedStartIsDiagnosedAndReportedWithHeadlineAndDetail() throws IOException {
        service = LocalServer.service();
        int port = service.prefs.getPort();
        // The port is held on loopback for the length of bringUp so pg_ctl can't bind it; the
        // socket closes when the block ends.
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            service.bringUp();
        }
        // The cause is logged under the PostgresService tag, while the saved message is the
        // start-failed headline, a newline and then pg_ctl's own output, flagged as an error.
        assertTrue(ShadowLog.getLogsForTag("PostgresService").stream()
                .anyMatch(log -> log.msg.equals("start failed: PORT_IN_USE")));
        String message = service.prefs.prefs.getString("last_service_message", "");
        assertTrue(message, message.startsWith(app.getString(R.string.state_start_failed) + "\n"));
        assertTrue(message, message.contains("pg_ctl: could not start server"));
        assertTrue(service.prefs.prefs.getBoolean("last_service_message_error", false));
        assertTrue(lastBroadcast().getBooleanExtra("error", false));
        // only a denied unix socket is retried
        assertTrue(service.prefs.prefs.getBoolean("unix_socket", true));
        // Reading unix_socket with a default of true shows the setting was not turned off, and the
        // service log has no retry line.
        assertFalse(read(service.runtime.paths.serviceLogFile).contains("retry"));
    }

    @Test
    public void deniedUnixSocketIsRetriedOnceOverTcpOnly() throws IOException {
        // Here the first start's unix socket is denied: the service turns unix_socket off, writes
        // an empty unix_socket_directories line and retries over TCP.
        service = LocalServer.start(null);
        assertEquals(ServerState.RUNNING, service.getState().state);
        assertFalse(service.prefs.prefs.getBoolean("unix_socket", true));
        ServerPaths paths = service.runtime.paths;
        assertTrue(read(new File(paths.dataDir, "belvatro.conf")).contains("unix_socket_directories = ''\n"));

        LocalServer.stop(service);
        // A second start after the stop runs with the setting already off, and the log still holds
        // a single retry line.
        service.bringUp();
        assertEquals(ServerState.RUNNING, service.getState().state);
        assertEquals(1, Collections.frequency(Files.readAllLines(paths.serviceLogFile.toPath()),
                "retry pg_ctl start with TCP only"));
        // initialised without a password: trust
        assertTrue(whoAmI(service.prefs.getPort(), "postgres", null).isSuccess());
    }

    private ExecResult whoAmI(int port, String user, String password) {
        // -X skips psqlrc and --no-password makes a missing password fail instead of prompting; -A
        // and -t leave only the user name on stdout.
        List<String> args = Arrays.asList("-X", "-h", "127.0.0.1", "-p", String.valueOf(port), "-U", user,
                "-d", "postgres", "--no-password", "-A", "-t", "-c", "SELECT current_user");
        return PostgresController.runPsql(service.runtime, args,
                password == null ? Collections.emptyMap() : Collections.singletonMap("PGPASSWORD", password), 20);
    }

    private Intent lastBroadcast() {
        // The newest broadcast the application sent; fails with an index error if none was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static String read(File file) throws IOException {
        // Decodes with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
