/*
 * Does blocking work for an activity, with kind choosing the work, and hands the result to the UI
 * thread through runOnUiThread. Kind 0 lists the non-template databases reachable through the
 * backup screen's connection by running psql with that connection's user and password. It passes
 * the names, or an empty list on failure, to a TaskRunnable of kind 2. Any other kind reads the
 * server status for the configured port and posts a BackgroundTask of kind 4 that carries that
 * status and the controller.
 */
package app.callbacks;

import android.app.Activity;
import android.util.Log;

import app.postgres.BackgroundTask;
import app.postgres.BackupRestore;
import app.postgres.ConnectionConfig;
import app.postgres.ExecResult;
import app.postgres.PgStatus;
import app.postgres.PostgresController;
import app.postgres.ServerSettings;
import app.postgres.TaskRunnable;

import com.belvatro.app.BackupActivity;
import com.belvatro.control.ControlActivity;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.ArraysKt;
import collections.CollectionUtils;
import kotlin.collections.CollectionsKt;
import runtime.Checks;
import text.StringUtils;

public final class ActivityBackgroundTask implements Runnable {

    public final int kind;
    public final Activity activity;
    
    public ActivityBackgroundTask(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                BackupActivity backupActivity = (BackupActivity) this.activity;
                BackupRestore backupRestore = new BackupRestore(backupActivity);
                ConnectionConfig config = backupActivity.connection;
                if (config == null) {
                    Checks.throwUninitialized("conn");
                    throw null;
                }
                String user = config.user;
                // The extra arguments connect to the postgres database and ask for unaligned (-A),
                // tuples-only (-t) output of a single query, so each output line is a bare
                // database name.
                ArrayList arrayList = backupRestore.connectionArgs(user);
                arrayList.addAll(ArraysKt.asList(new String[]{"-d", "postgres", "-A", "-t", "-c", "SELECT datname FROM pg_database WHERE datistemplate = false ORDER BY 1"}));
                HashMap map = backupRestore.buildEnv(user, config.password);
                ExecResult runPsql = PostgresController.runPsql(backupRestore.runner, arrayList, map, 60L);
                Object databases;
                // On failure, the combined output is logged and the UI receives an empty list
                // rather than an error.
                if (!runPsql.isSuccess()) {
                    Log.e("BackupRestore", "listing databases failed: ".concat(runPsql.combinedOutput()));
                    databases = CollectionsKt.emptyList();
                } else {
                    String stdout = runPsql.stdout;
                    Checks.checkParameter(stdout, "<this>");
                    // Lines are trimmed and empty ones dropped below; for example,
                    // "app\npostgres\n" yields just app and postgres.
                    Iterable split = StringUtils.split(stdout, "\n");
                    ArrayList lines = new ArrayList<>(CollectionUtils.sizeOrDefault(split));
                    for (String next : (Iterable<String>) split) {
                        lines.add(StringUtils.trim(next).toString());
                    }
                    ArrayList names = new ArrayList<>();
                    databases = names;
                    for (Object line : lines) {
                        if (((String) line).length() > 0) {
                            names.add(line);
                        }
                    }
                }
                // databases is a List in both branches, so the kind 2 TaskRunnable can rely on its
                // type.
                backupActivity.runOnUiThread(new TaskRunnable(backupActivity, databases, 2));
                return;
            }
            default: {
                ControlActivity controlActivity = (ControlActivity) this.activity;
                PostgresController controller = new PostgresController(controlActivity);
                ServerSettings prefs = controlActivity.prefs;
                if (prefs == null) {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
                // The status is fetched inside this run(); only the hand-off to the activity
                // happens on the UI thread.
                PgStatus status = controller.getStatus(prefs.getPort());
                controlActivity.runOnUiThread(new BackgroundTask(controlActivity, status, controller, 4));
                return;
            }
        }
    }
}
