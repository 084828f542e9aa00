/*
 * Runs BackupActivity through its database dialog, format dialog and document pickers, and checks
 * that backup and restore each end in the licence refusal shown in the status line. It also uses
 * BackupRestore directly against a server from LocalServer: pg_dump, pg_restore and psql go
 * through its runner with connectionArgs and buildEnv, and writeToUri and copyStream are checked
 * byte for byte. The licence server runs for every test, and the database server runs only for
 * tests that start it; stopAll tears down both.
 */
package com.belvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.postgres.BackupRestore;
import app.postgres.ExecResult;
import app.postgres.PostgresController;
import app.postgres.ServerSettings;

import com.belvatro.app.BackupActivity;
import com.drmasnavi.belvatro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import functions.Action;
import stubs.LicenseServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The backup screen's jobs, and the dump / restore work behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer licenceServer;
    /**
     * Set only by tests that start a database server, and left null otherwise.
     */
    private PostgresService server;

    @Before
    public void startLicenceServer() throws Exception {
        licenceServer = LicenseServerStub.start(LicenseServerStub.PORT);
        Licence.pointAtStandIn();
    }

    @After
    public void stopAll() {
        // The restore-screen and copyStream tests start no server, hence the null check.
        if (server != null) LocalServer.stop(server);
        licenceServer.stop(0);
    }

    private static String status(BackupActivity activity) {
        // Tests poll this text with Screens.await, because the screen's results arrive after setup
        // has returned.
        return activity.statusView.getText().toString();
    }

    @Test
    public void backupListsDatabasesAsksFormatAndDocumentAndEndsInLicenceMessage() {
        // With a server running, the database list is expected to include postgres, and the status
        // shows it once loading is done.
        server = LocalServer.start(null);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertTrue(Screens.await(() -> status(activity).contains("postgres"), 30_000));

        activity.databaseButton.performClick();
        AlertDialog databases = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(databases).getItems();
        // The dialog's last item is the custom-name entry, so postgres is clicked by its index in
        // the listed items.
        assertEquals(context.getString(R.string.backup_db_custom), items[items.length - 1].toString());
        shadowOf(databases).clickOnItem(Arrays.asList(items).indexOf("postgres"));
        assertEquals("postgres", activity.databaseButton.getText().toString());

        Screens.click(activity, context.getString(R.string.action_backup));
        // Item 1 of the format dialog selects plain; the suggested file name still ends in .dump.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("plain", activity.selectedFormat);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8001, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The title is the database name, 8 digits, a dash, 6 digits and .dump, e.g.
        // postgres-20240101-120000.dump in this shape.
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).matches("postgres-\\d{8}-\\d{6}\\.dump"));

        Uri target = Uri.fromFile(new File(context.getCacheDir(), "out.dump"));
        // Answering the picker starts the backup; the refusal names the database after a dash,
        // then gives the licence message on its own line.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        String refused = context.getString(R.string.msg_error) + " — postgres\n" + context.getString(R.string.runtime_license_required);
        assertTrue(status(activity), Screens.await(() -> status(activity).equals(refused), 30_000));
    }

    @Test
    public void restorePicksFileCreatesDatabaseFirstWhenTickedAndEndsInLicenceMessage() throws Exception {
        // No database server here; the test waits for the initial work to finish, then sets
        // databaseName directly instead of using the dialog.
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertTrue(Screens.await(() -> !status(activity).equals(context.getString(R.string.msg_working)), 30_000));
        activity.databaseName = "shop";
        File file = new File(context.getCacheDir(), "in.sql");
        Files.write(file.toPath(), "SELECT 1;".getBytes());
        Intent data = new Intent().setData(Uri.fromFile(file));
        String licence = context.getString(R.string.runtime_license_required);

        Screens.click(activity, context.getString(R.string.action_restore));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8002, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        // The status is matched exactly, so extra text or a different order of parts fails the
        // test.
        String restoreRefused = context.getString(R.string.msg_error) + " — shop\n" + licence;
        assertTrue(status(activity), Screens.await(() -> status(activity).equals(restoreRefused), 30_000));

        // Ticked, the database is created first; its refusal is shown and the restore skipped.
        activity.createDatabaseBox.setChecked(true);
        Screens.click(activity, context.getString(R.string.action_restore));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // This message has no database part, which tells the create-database refusal apart from
        // the restore refusal above.
        String createRefused = context.getString(R.string.msg_error) + "\n" + licence;
        assertTrue(status(activity), Screens.await(() -> status(activity).equals(createRefused), 30_000));
    }

    /** Behind the check: pg_dump, pg_restore and psql with the arguments and environment backup/restore give them. */
    @Test
    public void dumpsAndRestoresThroughRunCommand() throws Exception {
        server = LocalServer.start(null);
        BackupRestore work = new BackupRestore(context);
        // The superuser from ServerSettings feeds both connectionArgs and buildEnv, so every
        // command below connects as that user.
        String user = new ServerSettings(context).getSuperuser();
        HashMap env = work.buildEnv(user, null);
        // Each database is created through the postgres database, and src then gets 50 rows from
        // generate_series(1, 50).
        for (String database : new String[] {"src", "fromdump", "fromsql"}) psql(work, env, "postgres", "CREATE DATABASE " + database);
        psql(work, env, "src", "CREATE TABLE t(x int); INSERT INTO t SELECT generate_series(1, 50)");

        File custom = new File(context.getCacheDir(), "custom.dump");
        File plain = new File(context.getCacheDir(), "plain.sql");
        // -Fc writes a custom-format archive and -Fp a plain SQL script of the same data, for the
        // two restore paths below.
        assertTrue(run(work, env, "pg_dump", "-d", "src", "-f", custom.getAbsolutePath(), "-Fc").isSuccess());
        assertTrue(run(work, env, "pg_dump", "-d", "src", "-f", plain.getAbsolutePath(), "-Fp").isSuccess());
        // Written out as backup() does: through the app's ContentResolver to the document picked.
        Uri document = Uri.fromFile(new File(context.getFilesDir(), "picked.dump"));
        // The file's length is passed as the total, with both trailing arguments null; the bytes
        // read back through the ContentResolver must equal the dump.
        work.writeToUri(custom, document, custom.length(), null, null);
        byte[] written;
        try (InputStream in = context.getContentResolver().openInputStream(document)) {
            written = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(custom.toPath()), written);
        // restore's sniffing: a custom archive starts with PGDMP and goes to pg_restore, plain SQL to psql.
        assertEquals("PGDMP", new String(Arrays.copyOf(written, 5)));
        assertFalse(new String(Arrays.copyOf(Files.readAllBytes(plain.toPath()), 5)).equals("PGDMP"));
        // pg_restore takes the archive into fromdump with --clean --if-exists --no-owner; psql
        // runs the script into fromsql with ON_ERROR_STOP=1, and both then count 50 rows.
        assertTrue(run(work, env, "pg_restore", "-d", "fromdump", "--no-owner", "--if-exists", "--clean", custom.getAbsolutePath()).isSuccess());
        assertTrue(run(work, env, "psql", "-d", "fromsql", "-v", "ON_ERROR_STOP=1", "-f", plain.getAbsolutePath()).isSuccess());
        assertEquals("50", psql(work, env, "fromdump", "SELECT count(*) FROM t"));
        assertEquals("50", psql(work, env, "fromsql", "SELECT count(*) FROM t"));
        // Run again over its own tables, the script stops at the first failing statement and fails.
        assertFalse(run(work, env, "psql", "-d", "fromsql", "-v", "ON_ERROR_STOP=1", "-f", plain.getAbsolutePath()).isSuccess());
        // The failed rerun left the table as it was: still 50 rows.
        assertEquals("50", psql(work, env, "fromsql", "SELECT count(*) FROM t"));

        // A raised cancel kills the program and the result reads as timed out.
        ExecResult cancelled = work.runner.runCommand("pg_dump", work.connectionArgs(user), env, 60L, () -> true);
        assertFalse(cancelled.isSuccess());
        assertTrue(cancelled.timedOut);
    }

    /**
     * Connection args come first and the caller's args after them; 120 s limit and no cancel.
     */
    private static ExecResult run(BackupRestore work, HashMap env, String program, String... args) {
        ArrayList list = work.connectionArgs(new ServerSettings(work.context).getSuperuser());
        list.addAll(Arrays.asList(args));
        return work.runner.runCommand(program, list, env, 120L, null);
    }

    private static String psql(BackupRestore work, HashMap env, String database, String sql) {
        ArrayList list = work.connectionArgs(new ServerSettings(work.context).getSuperuser());
        // -A and -t make psql print bare values, so stdout trimmed of its newline is just the
        // result, e.g. "50".
        list.addAll(Arrays.asList("-d", database, "-A", "-t", "-c", sql));
        ExecResult result = PostgresController.runPsql(work.runner, list, env, 60L);
        // The combined output is the failure message, so a failing statement shows psql's own
        // error.
        assertTrue(result.combinedOutput(), result.isSuccess());
        return result.stdout.trim();
    }

    @Test
    public void copyStreamCopiesEverythingAndStopsWhenCancelled() throws Exception {
        byte[] data = new byte[300_000];
        // Byte i holds i mod 256 after the cast, so a chunk out of place would break the array
        // comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With both trailing arguments null, all 300000 bytes are copied.
        BackupRestore.copyStream(new ByteArrayInputStream(data), out, data.length, null, null);
        assertArrayEquals(data, out.toByteArray());

        // The cancel is asked before every read: raised after the first chunk, the copy stops there.
        int[] asked = {0};
        Action<Boolean> cancel = new Action<Boolean>() {
            @Override
            public Boolean call() {
                // The first call compares 0 > 0, which is false, and leaves asked[0] at 1; the
                // second compares 1 > 0, which is true, so exactly one read happens before the
                // cancel.
                return asked[0]++ > 0;
            }
        };
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        try {
            BackupRestore.copyStream(new ByteArrayInputStream(data), part, data.length, null, cancel);
            fail();
        } catch (IOException e) {
            assertEquals("cancelled", e.getMessage());
        }
        // One chunk is expected to be 131072 bytes, which is less than the 300000 offered, so the
        // copy did stop early.
        assertEquals(131072, part.size());
    }
}
