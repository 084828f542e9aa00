/*
 * Does the blocking backup or restore work off the UI thread and posts the outcome back. The
 * request code decides the direction. Code 8001 writes a dump of the database to the chosen Uri in
 * the activity's selected format. Any other code restores from the Uri, first creating the
 * database when the activity's create box is checked. Credentials are read from the activity's
 * connection at run time, and results reach the UI through TaskRunnable or BackgroundTask via
 * runOnUiThread.
 */
package app.callbacks;

import android.net.Uri;
import android.widget.CompoundButton;

import com.belvatro.app.BackupActivity;

import app.postgres.BackgroundTask;
import app.postgres.BackupRestore;
import app.postgres.BackupResult;
import app.postgres.ConnectionConfig;
import app.postgres.TaskRunnable;
import kotlin.collections.CollectionsKt;
import runtime.Checks;

import java.util.List;

/** Runs a backup (request 8001) or a restore into the chosen database in the background. */
public final class BackupRunnable implements Runnable {
    public final BackupActivity activity;
    public final int requestCode;
    public final String database;
    public final Uri uri;

    public BackupRunnable(BackupActivity activity, int requestCode, String database, Uri uri) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.database = database;
        this.uri = uri;
    }

    @Override
    public final void run() {
        BackupActivity backupActivity = activity;
        BackupRestore backupRestore = new BackupRestore(backupActivity);
        // Passed as the list argument of both backup and restore, which therefore receive no
        // entries there.
        List list = CollectionsKt.emptyList();
        Uri uri = this.uri;
        String database = this.database;
        BackupResult result;
        // Only 8001 means backup; every other request code falls through to the restore branch.
        if (this.requestCode == 8001) {
            ConnectionConfig connection = backupActivity.connection;
            if (connection == null) {
                Checks.throwUninitialized("conn");
                throw null;
            }
            String format = backupActivity.selectedFormat;
            result = backupRestore.backup(database, connection.user, format, uri, list, connection.password, null, null);
        } else {
            CompoundButton createBox = backupActivity.createDatabaseBox;
            if (createBox == null) {
                Checks.throwUninitialized("createBox");
                throw null;
            }
            // Creation is tried only when the box is checked. A failed creation posts its result
            // through TaskRunnable mode 1 and returns, so restore never runs after a failed
            // create.
            if (createBox.isChecked()) {
                ConnectionConfig connection = backupActivity.connection;
                if (connection == null) {
                    Checks.throwUninitialized("conn");
                    throw null;
                }
                BackupResult backupResultCreateDatabase = backupRestore.createDatabase(database, connection.user, connection.password);
                if (!backupResultCreateDatabase.ok) {
                    backupActivity.runOnUiThread(new TaskRunnable(backupActivity, backupResultCreateDatabase, 1));
                    return;
                }
            }
            ConnectionConfig connection = backupActivity.connection;
            if (connection == null) {
                Checks.throwUninitialized("conn");
                throw null;
            }
            result = backupRestore.restore(database, connection.user, uri, list, connection.password, null, null);
        }
        // Backup and restore results are both shown through BackgroundTask mode 1, together with
        // the database name.
        backupActivity.runOnUiThread(new BackgroundTask(backupActivity, result, database, 1));
    }
}
