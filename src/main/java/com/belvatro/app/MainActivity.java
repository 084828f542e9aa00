/*
 * Runs the screen that starts and watches a local PostgreSQL server. It checks whether the
 * "pgdata" cluster exists, asks for an initial password if not, and sends start requests to
 * PostgresService as intents. It also shows status messages and log text. onCreate loads
 * ServerSettings and hands LicenseClient and a MainActivityTask to a background thread. onResume
 * registers the state broadcast receiver, refreshes status on a worker thread and queues the
 * poller on the main-thread handler; onPause undoes all three. The shared active flag keeps
 * results that arrive later from touching views while the screen is paused or not yet built.
 */
package com.belvatro.app;

import app.postgres.BackgroundTask;
import app.postgres.LicenseClient;
import app.postgres.NotificationHelper;
import app.postgres.PostgresController;
import app.postgres.ServerSettings;
import app.postgres.TaskRunnable;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.ActivityPoller;
import app.callbacks.LocalizedActivity;
import app.callbacks.MainActivityTask;
import app.callbacks.PasswordDialogShowListener;
import app.callbacks.StatusReceiver;

import com.drmasnavi.belvatro.R;
import com.belvatro.PostgresService;

import java.io.File;

public final class MainActivity extends LocalizedActivity {

    /**
     * Bound to the main looper, so refreshTask runs on the UI thread; onPause and onResume must
     * use this same instance for removeCallbacks to cancel the pending post.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActivityPoller refreshTask = new ActivityPoller(this);
    public final StatusReceiver stateReceiver = new StatusReceiver(this);

    public TextView statePill;
    public TextView stateTitleText;
    public TextView messageView;
    public TextView logView;
    public LinearLayout contentLayout;
    public ServerSettings prefs;


    /**
     * Stays false until the screen has been built and while paused; showMessage and refreshStatus
     * do nothing while it is false.
     */
    public boolean active;


    /**
     * Passing force as true shows the dialog even when PG_VERSION exists. The dialog cannot be
     * cancelled. Both buttons get null listeners here, and their handling is left to the
     * PasswordDialogShowListener attached before show.
     */
    public final void promptInitialPassword(boolean force) {
        File data = new File(getFilesDir(), "pgdata");

        // An initialized cluster already exists, so only remember that the password step is done
        File version = new File(data, "PG_VERSION");
        if (version.isFile() && !force) {
            prefs.prefs.edit().putBoolean("initial_password_set", true).apply();
            return;
        }

        final EditText input = new EditText(this);
        // Combining the text class with the password variation masks the typed characters.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(getString(R.string.hint_password));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(16, 16, 16, 16);

        String prompt = getString(R.string.msg_set_password);
        TextView label = new TextView(this);
        label.setText(prompt);
        label.setTextSize(14f);
        label.setTextColor(Color.parseColor("#0F172A"));
        label.setPadding(0, 0, 0, 6);
        container.addView(label);

        container.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_initial_password))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_save), null)
                .setNegativeButton(getString(R.string.action_skip), null)
                .create();
        dialog.setOnShowListener(new PasswordDialogShowListener(dialog, input, this));
        dialog.show();
    }

    /**
     * Continues once the password step is skipped: the server starts without a stored password.
     */
    public final void proceedAfterPasswordSetup() {
        startDatabase();
    }

    /**
     * Width 0 with weight 1 makes views of equal weight split the row evenly. Existing
     * LinearLayout params are reused; any other params type is replaced by new ones.
     */
    public static void applyWeightLayout(MainActivity activity, final TextView view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        LinearLayout.LayoutParams llp = (lp instanceof LinearLayout.LayoutParams)
                ? (LinearLayout.LayoutParams) lp : null;
        if (llp == null) llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.width = 0;
        llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        llp.weight = 1f;
        view.setLayoutParams(llp);
    }

    public final void refreshStatus() {
        // Each call creates a new controller and a new thread; status work never runs on the UI
        // thread.
        if (!active || isFinishing()) return;
        PostgresController controller = new PostgresController(this);
        new Thread(new TaskRunnable(controller, this, 5)).start();
    }

    public final void updateLog() {
        PostgresController controller = new PostgresController(this);
        // The logs are read on the calling thread, then the view is scrolled back to the top so
        // the start of the text shows.
        logView.setText(controller.readLogs());
        logView.scrollTo(0, 0);
    }

    public final void sendServiceAction(String action) {
        try {
            Intent intent = new Intent(this, PostgresService.class).setAction(action);
            startService(intent);
        } catch (Throwable ex) {
            // Any Throwable is caught, logged and shown as an error. A null exception message
            // shows as empty, e.g. "IllegalStateException: ".
            Log.e("MainActivity", "startService(" + action + ") failed", ex);
            String info = ex.getClass().getSimpleName();
            String msg = ex.getMessage();
            showMessage(getString(R.string.state_start_failed) + "\n" + info + ": " + (msg != null ? msg : ""), true);
        }
    }

    public final void showMessage(final String text, final boolean error) {
        if (!active) return;
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(text);
        // Errors get a red background and dark red text; other messages get a light blue
        // background and navy text.
        messageView.setBackgroundColor(Color.parseColor(error ? "#FEE2E2" : "#E7F0F7"));
        messageView.setTextColor(Color.parseColor(error ? "#991B1B" : "#1E3A5F"));
    }

    public final void startDatabase() {
        showMessage(getString(R.string.state_starting), false);
        sendServiceAction("com.belvatro.action.START");
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new ServerSettings(this);
        MainActivityTask task = new MainActivityTask(this, 6);
        LicenseClient ex = new LicenseClient(this);
        // No views are built here, so messageView stays null until the screen is built; onResume
        // checks this before setting active.
        new Thread(new BackgroundTask(ex, this, task, 2)).start();
    }

    @Override
    public final void onPause() {
        active = false;
        handler.removeCallbacks(refreshTask);
        // Ignoring failures covers a pause that came without a matching registration.
        try { unregisterReceiver(stateReceiver); } catch (Throwable ignored) {}
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Active again once the screen has been built; before that, building it sets the flag.
        if (messageView != null) active = true;
        IntentFilter f = new IntentFilter("com.belvatro.event.STATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiver(this, stateReceiver, f);
        } else {
            registerReceiver(stateReceiver, f);
        }
        refreshStatus();
        // Removing before posting leaves only one pending poll, even after repeated resumes; the
        // first poll comes 2500 ms after resume.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 2500);
    }

}
