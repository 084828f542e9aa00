/*
 * Carries out one control-screen request chosen by kind: 0 asks PostgresService to start and
 * finishes with RESULT_OK, 1 exports a dump and any other kind restores one. Export and restore
 * use a Uri passed in the launching intent when present, otherwise they open the system document
 * picker and wait for its result.
 */
package app.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belvatro.PostgresService;
import com.belvatro.control.ControlActivity;

import kotlin.Unit;
import functions.Action;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Runs one of the control screen's requests: start the server, export a dump or restore one.
 */
public final class ControlAction implements Action {

    public final int kind;
    public final ControlActivity activity;

    public ControlAction(ControlActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {

        Unit unit = Unit.INSTANCE;
        ControlActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.startService(new Intent(activity, PostgresService.class).setAction("com.belvatro.action.START"));
                // The result reports acceptance of the request, not that the server has finished
                // starting.
                activity.finishWithResult(Activity.RESULT_OK, "accepted", "server start requested");
                return unit;
            }

            case 1: {
                Uri output = activity.getIntent().getParcelableExtra("output");
                if (output != null) {
                    // A caller-supplied "output" Uri goes straight to startJob with no input,
                    // skipping the picker.
                    activity.startJob(output, null);
                } else {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.setType("application/octet-stream");
                    String database = activity.getIntent().getStringExtra("database");
                    // The suggested name is the "database" extra, or "postgres" when absent,
                    // followed by a yyyyMMdd-HHmmss timestamp and ".dump".
                    intent.putExtra(Intent.EXTRA_TITLE, (database == null ? "postgres" : database) + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".dump");
                    // The chosen document comes back through the activity's result callback under
                    // request code 7003.
                    activity.startActivityForResult(intent, 7003);
                }
                return unit;
            }

            default: {
                // Every kind other than 0 and 1 restores, using the "input" extra as the source
                // when present.
                Uri input = activity.getIntent().getParcelableExtra("input");
                if (input != null) {
                    activity.startJob(null, input);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // No MIME filter is applied, so any file can be picked as a dump to restore;
                    // it returns under request code 7004.
                    intent.setType("*/*");
                    activity.startActivityForResult(intent, 7004);
                }
                return unit;
            }
        }
    }
}
