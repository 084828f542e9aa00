/*
 * Checks the entered password, marks the initial password as set, saves it through
 * ConnectionStore, shows the init-db state message and asks PostgresService to bootstrap with the
 * password as an extra. A short password stops everything before any state changes; the dialog is
 * dismissed only after the bootstrap request, whether that request succeeded or not.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drmasnavi.belvatro.R;
import com.belvatro.PostgresService;
import com.belvatro.app.MainActivity;

import app.postgres.ConnectionStore;

/**
 * Handles the Continue button: validate, store password, then start bootstrap.
 */
public final class PasswordSubmitListener implements View.OnClickListener {

    public final EditText passwordField;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public PasswordSubmitListener(AlertDialog dialog, EditText passwordField, MainActivity activity) {
        this.passwordField = passwordField;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {

        String password = passwordField.getText().toString();

        // Fewer than six characters, e.g. "abc12", shows a toast and returns without dismissing,
        // so the user can retry.
        if (password.length() < 6) {
            Toast.makeText(activity, activity.getString(R.string.err_password_too_short), Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag and stored password are written before the service starts and stay set even if
        // the start below fails.
        activity.prefs.prefs.edit().putBoolean("initial_password_set", true).apply();
        new ConnectionStore(activity, 0).saveLocalPassword(password);

        activity.showMessage(activity.getString(R.string.state_initdb), false);

        try {
            activity.startService(new Intent(activity, PostgresService.class).setAction("com.belvatro.action.BOOTSTRAP").putExtra("password", password));
        } catch (Throwable e) {
            // The start failure is shown as an error message with the exception's simple class
            // name and its message, or nothing after the colon when the message is null.
            activity.showMessage(activity.getString(R.string.state_start_failed) + "\n" + e.getClass().getSimpleName() + ": " + (e.getMessage() == null ? "" : e.getMessage()), true);
        }

        dialog.dismiss();
    }
}
