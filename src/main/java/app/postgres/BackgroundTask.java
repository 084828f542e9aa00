/*
 * Runs one of several background jobs, chosen by kind, and casts the three Object fields to
 * whatever that job needs. Kind 0 polls a dump target and reports its size until it is
 * interrupted. Kinds 1 and 3 do work for the backup and SQL console screens and hand results to
 * their UI. Kind 2 checks the licence off the UI thread and posts the answer back to the main
 * screen. Every other kind sends server status back to the control screen's caller and closes that
 * screen. Callers must pass fields of the types their kind casts to, or run fails with
 * ClassCastException.
 */
package app.postgres;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.BackupActivity;
import com.belvatro.app.MainActivity;
import com.belvatro.app.SqlConsoleActivity;
import com.belvatro.control.ControlActivity;

import app.callbacks.DeferredUiAction;
import app.callbacks.EditorUpdater;
import app.callbacks.MainActivityTask;

import runtime.Checks;
import text.StringUtils;

import java.io.File;
import java.util.List;

/** One runnable for several background jobs; {@code kind} selects which job runs. */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 3 each have their own case, and every other value falls
     * through to the status reply.
     */
    public final int kind;
    /**
     * These are untyped arguments whose meaning depends on kind, and each branch casts them, so a
     * wrong type fails only at run time.
     */
    public final Object primary, secondary, tertiary;

    public BackgroundTask(final Object primary, final Object secondary, final Object tertiary, final int kind) {

        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                // Reports the growing size of the dump output until interrupted.
                while (!Thread.currentThread().isInterrupted()) {
                    // The target is checked again on each pass, because a directory-format dump
                    // writes many files and their lengths must be summed, while the other formats
                    // write one file.
                    final File file = (File) this.secondary;
                    Long size;
                    if (file.isDirectory()) {
                        size = BackupRestore.directorySize(file);
                    } else {
                        size = file.length();
                    }
                    ((ProgressReporter) this.primary).report("dumping", size, -1L);
                    // Progress goes out with a total of -1, because the final dump size is not
                    // known until pg_dump exits. It is polled every 400 ms.
                    try {
                        Thread.sleep(400L);
                    } catch (final InterruptedException unused) {
                        // An interrupt during sleep throws and clears the interrupted flag, so the
                        // loop must return here instead of relying on its while test.
                        return;
                    }
                }
                return;
            case 1:
                final BackupActivity backupActivity = (BackupActivity) this.primary;
                // The status view must already be bound on the backup screen before this job is
                // posted.
                final TextView statusView = backupActivity.statusView;
                if (statusView == null) {
                    Checks.throwUninitialized("out");
                    throw null;
                } else {
                    final BackupResult backupResult = (BackupResult) this.secondary;
                    final boolean ok = backupResult.ok;
                    final String label = (String) this.tertiary;
                    // The done or error string is picked from ok. The text becomes that string, "
                    // — ", the label, then the result message on a new line.
                    final String string = backupActivity.getString(ok ? R.string.msg_done : R.string.msg_error);
                    statusView.setText(string + " — " + label + '\n' + backupResult.message);
                    return;
                }
            case 2:
                Throwable t;
                boolean b;
                final LicenseClient licenseClient = (LicenseClient) this.primary;
                // Runs off the UI thread. A fresh cached licence skips the online check, otherwise
                // verifySerial decides. The boolean is then posted to the main activity's UI
                // thread through DeferredUiAction mode 1, together with the pending
                // MainActivityTask.
                try {
                    final String distributionId = licenseClient.getSoftwareId();
                    boolean cachedLicenseValid = licenseClient.isCachedValid(distributionId);
                    final String tag = "LicenseGate";
                    if (cachedLicenseValid) {
                        Log.i(tag, "cached licence is fresh");
                        b = true;
                    } else {
                        final OnlineLicenseVerificationResult loadCheckResult = licenseClient.verifySerial(distributionId);
                        boolean valid = loadCheckResult.isValid;
                        Log.i(tag, "online check -> valid=" + valid);
                        b = valid;
                    }
                } catch (final Throwable t2) {
                    // Any throwable from either check counts as unlicensed, so the UI still gets
                    // an answer.
                    t = t2;
                    b = false;
                    Log.w("LicenseGate", "licence check failed", t);
                }
                ((MainActivity) this.secondary).runOnUiThread(new DeferredUiAction((MainActivity) this.secondary,
                        b, (MainActivityTask)this.tertiary, 1));
                return;
            case 3:
                final SqlConsoleActivity console = (SqlConsoleActivity) this.primary;
                final ConnectionConfig connectionConfig = (ConnectionConfig) this.secondary;
                final String s = (String) this.tertiary;
                try {
                    final ConnectionStore psql = console.psql;
                    if (psql != null) {
                        // Rows are limited by the console's pageLimit and handed to the UI thread
                        // through TaskRunnable mode 6.
                        final List runQuery = psql.runQuery(connectionConfig, s, console.pageLimit);
                        console.runOnUiThread(new TaskRunnable(console, runQuery, 6));
                    } else {
                        Checks.throwUninitialized("psql");
                        throw null;
                    }
                } catch (final Throwable t3) {
                    Log.e("SqlConsole", "query failed", t3);
                    // Collect at most six levels of the cause chain for display.
                    final StringBuilder sb = new StringBuilder();
                    Throwable t4;
                    int n = 0;
                    // Walks the cause chain, outer exception first, for at most six levels. For
                    // example, a wrapper around a driver error gives two lines "Outer: msg" and
                    // "Inner: msg". The limit also ends the loop if causes refer back to each
                    // other.
                    for (t4 = t3; t4 != null && n < 6; t4 = t4.getCause(), ++n) {
                        sb.append(t4.getClass().getName());
                        sb.append(": ");
                        final String message = t4.getMessage();
                        String s2;
                        // A null message becomes empty, so that line reads "ClassName: ".
                        if (message == null) {
                            s2 = "";
                        } else {
                            s2 = message;
                        }
                        sb.append(s2);
                        sb.append('\n');
                    }
                    final String details = sb.toString();
                    Checks.checkValue(details, "toString(...)");
                    // Trimming drops the newline added after the last cause, and the text is shown
                    // in the editor through EditorUpdater mode 0.
                    final String errorText = StringUtils.trim(details).toString();
                    console.runOnUiThread(new EditorUpdater(console, errorText, 0));
                }
                return;
            default:
                // The reply carries status "ok", the state's enum name, the pid (-1 when the
                // status has none), the port, the controller's isInitialized answer and its build
                // id.
                final Intent intent = new Intent();
                intent.putExtra("status", "ok");
                final PgStatus status = (PgStatus) this.secondary;
                intent.putExtra("state", status.state.name());
                final Integer pid = status.pid;
                int intValue;
                if (pid != null) {
                    intValue = pid;
                } else {
                    intValue = -1;
                }
                intent.putExtra("pid", intValue);
                intent.putExtra("port", status.port);
                intent.putExtra("initialized", ((PostgresController) this.tertiary).isInitialized());
                intent.putExtra("version", PostgresController.BUILD_ID);
                final ControlActivity controlActivity = (ControlActivity) this.primary;
                // The result is set before finish, so the calling activity receives it when this
                // screen closes.
                controlActivity.setResult(Activity.RESULT_OK, intent);
                controlActivity.finish();
                return;
        }
    }
}
