package com.belvatro.control;

import app.postgres.NotificationHelper;
import app.postgres.ServerSettings;
import app.postgres.TaskRunnable;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.callbacks.ActivityBackgroundTask;
import app.callbacks.LocalizedActivity;
import app.callbacks.UiViews;
import app.control.ControlAction;

import com.drmasnavi.belvatro.R;
import com.belvatro.BackupRestoreService;

import functions.Action;
import kotlin.Unit;

/**
 * Started by other apps with startActivityForResult. The intent's action picks the request:
 * com.belvatro.action.STATUS, START, EXPORT (extra "output" Uri, or a document is picked) or
 * RESTORE (extra "input" Uri, or a file is picked). Each answers with a result whose "status"
 * extra is "ok", "accepted", "denied" or "error", and a "message".
 */
public final class ControlActivity extends LocalizedActivity {
    /**
     * Activity.RESULT_CANCELED: the request was refused or did not run.
     */
    public static final int NO_RESULT_CODE = 0;

    public ServerSettings prefs;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new ServerSettings(this);

        LinearLayout root = UiViews.createVerticalLayout(this, 16);
        root.addView(UiViews.createTitle(this, getString(R.string.app_name)));
        root.addView(UiViews.createLabel(this, getString(R.string.msg_working)));
        UiViews.applyFonts(root, this);
        setContentView(root);

        // A recreated screen is already waiting for a picked document.
        if (savedInstanceState != null) {
            return;
        }
        // Same default as the main screen's check box.
        if (!prefs.prefs.getBoolean("allow_external_control", true)) {
            finishWithResult(NO_RESULT_CODE, "denied", "external control is disabled");
            return;
        }
        String request = getIntent().getAction();
        Action action;
        if ("com.belvatro.action.STATUS".equals(request)) {
            action = new Action<Unit>() {
                @Override
                public Unit call() {
                    // The status is read off the UI thread and answered by BackgroundTask.
                    new Thread(new ActivityBackgroundTask(ControlActivity.this, 1)).start();
                    return Unit.INSTANCE;
                }
            };
        } else if ("com.belvatro.action.START".equals(request)) {
            action = new ControlAction(this, 0);
        } else if ("com.belvatro.action.EXPORT".equals(request)) {
            action = new ControlAction(this, 1);
        } else if ("com.belvatro.action.RESTORE".equals(request)) {
            action = new ControlAction(this, 2);
        } else {
            finishWithResult(NO_RESULT_CODE, "error", "unknown action: " + request);
            return;
        }
        // The licence is checked off the UI thread before the action runs; a refusal answers
        // "denied".
        new Thread(new TaskRunnable(this, action, 7)).start();
    }

    /**
     * 7003 brings the document to export into, 7004 the file to restore.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 7003 && requestCode != 7004) {
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != RESULT_OK || uri == null) {
            finishWithResult(NO_RESULT_CODE, "error", "no document chosen");
            return;
        }
        // Keeps the picker's grant for the service, which works on after this screen finishes.
        try {
            int flags = requestCode == 7003
                    ? Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    : Intent.FLAG_GRANT_READ_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (Throwable t) {
            // The grant is not persistable; the job then runs on the temporary one.
        }
        if (requestCode == 7003) {
            startJob(uri, null);
        } else {
            startJob(null, uri);
        }
    }

    /**
     * Starts a BackupRestoreService job: a backup into output when it is given, else a restore from
     * input. The caller's extras (database, format, create_database, ...) go with it.
     */
    public final void startJob(Uri output, Uri input) {
        Intent intent = new Intent(this, BackupRestoreService.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (output != null) {
            intent.setAction("com.belvatro.action.BACKUP");
            intent.putExtra("output", output.toString());
        } else {
            intent.setAction("com.belvatro.action.RESTORE");
            intent.putExtra("input", input.toString());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
        finishWithResult(RESULT_OK, "accepted", output != null ? "backup started" : "restore started");
    }

    public final void finishWithResult(int code, String status, String message) {
        Intent result = new Intent();
        result.putExtra("status", status);
        result.putExtra("message", message);
        setResult(code, result);
        finish();
    }
}
