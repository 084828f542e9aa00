/*
 * Runs one of eight UI or service jobs selected by kind, casting subject and payload to the types
 * that kind needs. Kind 0 starts the service after storing a password, 1 and 2 update the backup
 * screen, and 3 tests a connection with psql. Kind 4 handles a licence result, 5 builds the main
 * screen status, 6 shows SQL console results, and any other value checks the licence for the
 * control screen. Kinds 3, 5 and the default post their outcome with runOnUiThread, while 1, 2, 4
 * and 6 set views directly and so need the UI thread.
 */
package app.postgres;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.PostgresService;
import com.belvatro.app.BackupActivity;
import com.belvatro.app.ConnectionsActivity;
import com.belvatro.app.LicenseActivity;
import com.belvatro.app.MainActivity;
import com.belvatro.app.SqlConsoleActivity;
import com.belvatro.control.ControlActivity;

import functions.Action;
import app.callbacks.DeferredUiAction;
import app.callbacks.StatusUpdater;
import runtime.Checks;
import kotlin.collections.CollectionsKt;
import core.EnvEntry;
import text.StringUtils;

import kotlin.NoWhenBranchMatchedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The kind decides the type of subject and payload.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; each branch casts subject and payload, so a mismatched pair fails
     * with ClassCastException.
     */
    public final int kind;
    public final Object payload;
    public final Object subject;

    /**
     * The argument order is subject, payload, kind; kind 5 takes the controller as subject and the
     * main activity as payload.
     */
    public TaskRunnable(Object subject, Object payload, int kind) {
        this.kind = kind;
        this.subject = subject;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object subject = this.subject;
        switch (this.kind) {
            case 0:
                final PostgresService service = (PostgresService) subject;
                // Kind 0: payload is an optional superuser password, and nothing happens if the
                // runtime is not installed.
                if (!service.ensureInstalled()) {
                    return;
                }
                final String secret = (String) this.payload;
                // Null or empty passwords are not saved. A save failure is logged and written to
                // the service log as a warning, but startup still goes ahead.
                if (secret != null && secret.length() != 0) {
                    try {
                        new ConnectionStore(service, 0).saveLocalPassword(secret);
                    } catch (Throwable th2) {
                        Log.w("PostgresService", "could not persist the superuser password", th2);
                        final PostgresController postgresController = service.runtime;
                        if (postgresController == null) {
                            Checks.throwUninitialized("runtime");
                            throw null;
                        }
                        String value = th2.getMessage();
                        if (value == null) {
                            value = th2.toString();
                        }
                        final StringBuilder append = new StringBuilder("warn: could not persist password: ");
                        append.append(value);
                        postgresController.writeServiceLog(append.toString());
                    }
                }
                service.bringUp();
                return;
            case 1:
                // Kind 1: shows the generic error label followed, on a new line, by the backup
                // result's message.
                final BackupActivity backupActivity = (BackupActivity) subject;
                final TextView statusView = backupActivity.statusView;
                if (statusView != null) {
                    final String string = backupActivity.getString(R.string.msg_error);
                    final StringBuilder append2 = new StringBuilder();
                    append2.append(string);
                    append2.append("\n");
                    append2.append(((BackupResult) this.payload).message);
                    statusView.setText(append2.toString());
                    return;
                }
                Checks.throwUninitialized("out");
                throw null;
            case 2:
                // Kind 2: stores the database list on the activity before showing it comma-joined,
                // or the none label when it is empty.
                final BackupActivity backupActivity2 = (BackupActivity) subject;
                final List databases = (List) this.payload;
                backupActivity2.databases = databases;
                final TextView statusView2 = backupActivity2.statusView;
                if (statusView2 != null) {
                    String string2;
                    if (databases.isEmpty()) {
                        string2 = backupActivity2.getString(R.string.backup_db_none);
                    }
                    else {
                        string2 = CollectionsKt.joinToString(databases, ", ", "", "", -1, "...", null);
                    }
                    statusView2.setText(string2);
                    return;
                }
                Checks.throwUninitialized("out");
                throw null;
            case 3:
                // Kind 3: checks a saved connection by running SELECT version() through psql with
                // that connection's arguments and environment.
                final ConnectionsActivity connectionsActivity = (ConnectionsActivity) subject;
                Checks.checkNotNullParameter(connectionsActivity, "context");
                final PostgresController postgresController2 = new PostgresController(connectionsActivity);
                new ServerSettings(connectionsActivity);
                final ConnectionConfig connectionConfig = (ConnectionConfig) this.payload;
                Checks.checkNotNullParameter(connectionConfig, "c");
                final ArrayList psqlBase = ConnectionStore.buildPsqlArgs(connectionConfig);
                // The -A and -t options make psql print unaligned tuples only, so stdout holds
                // just the version string.
                psqlBase.add("-A");
                psqlBase.add("-t");
                psqlBase.add("-c");
                psqlBase.add("SELECT version()");
                final ExecResult runPsql = PostgresController.runPsql(postgresController2, psqlBase, ConnectionStore.buildPsqlEnv(connectionConfig), 20L);
                final boolean success = runPsql.isSuccess();
                final String stdout = runPsql.stdout;
                final EnvEntry envEntry;
                // The pair's first value says whether the connection worked and its second holds
                // the text to show.
                if (success) {
                    envEntry = new EnvEntry(Boolean.TRUE, StringUtils.trim(stdout).toString());
                } else {
                    // fall back from stderr to stdout, then to the exit code
                    String errorText = StringUtils.trim(runPsql.stderr).toString();
                    if (StringUtils.isBlank(errorText)) {
                        errorText = StringUtils.trim(stdout).toString();
                    }
                    // Example: a failed run with blank stderr and stdout and exit code 2 yields
                    // the text exit 2.
                    final String reason = StringUtils.isBlank(errorText) ? "exit " + runPsql.exitCode : errorText;
                    envEntry = new EnvEntry(Boolean.FALSE, reason);
                }
                final boolean connected = (Boolean) envEntry.first;
                final String connectionText = (String) envEntry.second;
                // The outcome is handed to DeferredUiAction variant 0 on the UI thread rather than
                // being set on views here.
                connectionsActivity.runOnUiThread(new DeferredUiAction(connectionsActivity, connected, connectionText, 0));
                return;
            case 4:
                final int licenseRequestCode = LicenseActivity.REQUEST_CODE;
                final LicenseActivity licenseActivity = (LicenseActivity) subject;
                // Kind 4: the busy state is cleared before the result is acted on, for both
                // outcomes.
                licenseActivity.setBusyState(null, false);
                final OnlineLicenseVerificationResult result = (OnlineLicenseVerificationResult) this.payload;
                if (result.isValid) {
                    // A valid licence opens the class named by the target_activity extra,
                    // defaulting to MainActivity. If starting that class throws, MainActivity is
                    // started instead, and the licence screen then finishes.
                    final String stringExtra = licenseActivity.getIntent().getStringExtra("target_activity");
                    String className;
                    if (stringExtra != null) {
                        className = stringExtra;
                    }
                    else {
                        className = "com.belvatro.app.MainActivity";
                    }
                    try {
                        final String packageName = licenseActivity.getPackageName();
                        final Intent className2 = new Intent().setClassName(packageName, className);
                        licenseActivity.startActivity(className2);
                    }
                    catch (Throwable ex) {
                        licenseActivity.startActivity(new Intent().setClassName(licenseActivity.getPackageName(), "com.belvatro.app.MainActivity"));
                    }
                    licenseActivity.finish();
                    return;
                }
                final TextView messageView = licenseActivity.messageView;
                if (messageView != null) {
                    // An invalid licence keeps the screen open and shows the not-valid message
                    // filled in with the result's owner.
                    messageView.setText(licenseActivity.getString(R.string.license_not_valid, new Object[] { result.owner }));
                    return;
                }
                Checks.throwUninitialized("messageView");
                throw null;
            case 5:
                // Kind 5: reads the configured port from prefs and asks the controller for the
                // status on that port.
                final MainActivity mainActivity = (MainActivity) this.payload;
                final ServerSettings prefs = mainActivity.prefs;
                if (prefs == null) {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
                final int port = prefs.getPort();
                final PostgresController postgresController3 = (PostgresController) subject;
                final PgStatus status = postgresController3.getStatus(port);
                final int ordinal = status.state.ordinal();
                final int statusPort = status.port;
                final String stateText;
                // Labels follow the ServerState declaration order, ordinals 0 to 6, so reordering
                // constants changes the label shown and an added constant reaches the default
                // branch and throws. Only the running label includes the port.
                switch (ordinal) {
                    case 0:
                        stateText = mainActivity.getString(R.string.state_not_installed);
                        break;
                    case 1:
                        stateText = mainActivity.getString(R.string.state_not_initialized);
                        break;
                    case 2:
                        stateText = mainActivity.getString(R.string.state_stopped);
                        break;
                    case 3:
                        stateText = mainActivity.getString(R.string.state_starting);
                        break;
                    case 4:
                        stateText = mainActivity.getString(R.string.state_running, Integer.valueOf(statusPort));
                        break;
                    case 5:
                        stateText = mainActivity.getString(R.string.state_stopping);
                        break;
                    case 6:
                        stateText = mainActivity.getString(R.string.state_crashed);
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                // Builds aligned key and value lines, e.g. pid     : - when there is no pid, then
                // port, data directory and build id, plus a detail line only when the status
                // message is not blank.
                final StringBuilder details = new StringBuilder("pid     : ");
                final Object pid = status.pid;
                details.append(pid == null ? "-" : pid);
                details.append("\nport    : ");
                details.append(statusPort);
                details.append("\ndata    : ");
                details.append(postgresController3.paths.dataDir.getAbsolutePath());
                details.append("\nversion : " + PostgresController.BUILD_ID);
                final String detail = status.message;
                if (detail != null && !StringUtils.isBlank(detail)) {
                    details.append("\ndetail  : ");
                    details.append(StringUtils.trim(detail).toString());
                }
                final String detailsText = details.toString();
                final ServerSettings prefs2 = mainActivity.prefs;
                if (prefs2 == null) {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
                // The last service message and its error flag are read from shared preferences,
                // and a null stored string is treated as empty.
                final String lastMessage = prefs2.prefs.getString("last_service_message", "");
                final String lastMessageText = lastMessage == null ? "" : lastMessage;
                final ServerSettings prefs3 = mainActivity.prefs;
                if (prefs3 == null) {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
                final boolean lastMessageError = prefs3.prefs.getBoolean("last_service_message_error", false);
                // All the texts and the status object go to StatusUpdater on the UI thread.
                mainActivity.runOnUiThread(new StatusUpdater(mainActivity, stateText, detailsText, lastMessageText, lastMessageError, status));
                return;
            case 6:
                // Kind 6: payload is the list of query results, and it is stored on the activity
                // before anything is shown.
                final List results = (List) this.payload;
                final SqlConsoleActivity sqlConsoleActivity = (SqlConsoleActivity) subject;
                sqlConsoleActivity.results = results;
                // index of the first result that has columns, or -1 when none has
                final Iterator iterator = results.iterator();
                // Counts the results skipped before one with columns; e.g. a column-less result
                // followed by one with columns gives 1.
                int firstWithColumns = 0;
                while (true) {
                    if (!iterator.hasNext()) {
                        firstWithColumns = -1;
                        break;
                    }
                    if (!((QueryResult) iterator.next()).columns.isEmpty()) {
                        break;
                    }
                    firstWithColumns++;
                }
                sqlConsoleActivity.selectedResultIndex = firstWithColumns;
                // The page is reset to 0 whenever a new result list arrives, before showResults
                // draws it.
                sqlConsoleActivity.pageIndex = 0;
                sqlConsoleActivity.showResults();
                // Only results with columns add to the row total, while truncated is true if any
                // result, with or without columns, was cut short.
                int rowCount = 0;
                final Iterator rowIterator = results.iterator();
                while (rowIterator.hasNext()) {
                    final QueryResult queryResult = (QueryResult) rowIterator.next();
                    if (!queryResult.columns.isEmpty()) {
                        rowCount += queryResult.rows.size();
                    }
                }
                boolean truncated = false;
                final Iterator truncatedIterator = results.iterator();
                while (truncatedIterator.hasNext()) {
                    if (((QueryResult) truncatedIterator.next()).truncated) {
                        truncated = true;
                        break;
                    }
                }
                // statusView must be initialised; a null view throws through throwUninitialized
                // after the results are already stored and drawn.
                final TextView statusView3 = sqlConsoleActivity.statusView;
                if (statusView3 == null) {
                    Checks.throwUninitialized("statusView");
                    throw null;
                }
                String statusText;
                // Example: 3 rows with truncation shows 3 row(s) + and the truncated label. With
                // no rows, the last result's message is shown, or OK when it has none or the list
                // is empty.
                if (rowCount > 0 && truncated) {
                    statusText = rowCount + " row(s) + " + sqlConsoleActivity.getString(R.string.msg_truncated);
                } else if (rowCount > 0) {
                    statusText = rowCount + " row(s)";
                } else {
                    final QueryResult lastResult = (QueryResult) CollectionsKt.lastOrNull(results);
                    if (lastResult != null) {
                        statusText = lastResult.message;
                        if (statusText == null) {
                            statusText = "OK";
                        }
                    } else {
                        statusText = "OK";
                    }
                }
                statusView3.setText(statusText);
                return;
            default:
                final int noResultCode = ControlActivity.NO_RESULT_CODE;
                final RuntimeManager manager = RuntimeManager.INSTANCE;
                // Default kind: subject is the control activity and payload an Action. The licence
                // check is synchronized and may verify online, and its result and the action go to
                // DeferredUiAction variant 2 on the UI thread.
                final ControlActivity controlActivity = (ControlActivity) subject;
                final Context applicationContext = controlActivity.getApplicationContext();
                final boolean licensed = manager.isLicensed(applicationContext);
                final Action action = (Action) this.payload;
                controlActivity.runOnUiThread(new DeferredUiAction(controlActivity, licensed, action, 2));
                return;
        }
    }
}
