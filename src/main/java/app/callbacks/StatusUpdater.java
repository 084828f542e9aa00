/*
 * Copies a status snapshot onto the main screen when posted to run, and adds state-specific
 * messages for a server that is not initialized or still starting.
 */
package app.callbacks;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.MainActivity;

import kotlin.text.StringsKt;

import app.postgres.PgStatus;
import app.postgres.ServerState;

/**
 * Applies a status snapshot to the main screen's views while the activity is active.
 */
public final class StatusUpdater implements Runnable {

    public final MainActivity activity;
    public final String status;
    public final String detail;
    public final String message;
    public final boolean error;
    public final PgStatus state;

    public StatusUpdater(MainActivity activity, String status, String detail, String message, boolean error, PgStatus state) {
        this.activity = activity;
        this.status = status;
        this.detail = detail;
        this.message = message;
        this.error = error;
        this.state = state;
    }

    @Override
    public final void run() {

        // The snapshot may arrive after the screen has closed or gone inactive; touching views
        // then is skipped.
        if (activity.isFinishing() || !activity.active) {
            return;
        }
        activity.stateTitleText.setText(this.status);
        activity.statePill.setText(this.detail);
        if (!StringsKt.isBlank(this.message)) {
            activity.showMessage(this.message, this.error);
        }
        // With no other message, an uninitialized server prompts the user to set a password.
        if (this.state.state == ServerState.NOT_INITIALIZED && StringsKt.isBlank(this.message)) {
            String passwordPrompt = activity.getString(R.string.msg_set_password);
            activity.showMessage(passwordPrompt, false);
        }
        // A starting state overrides any earlier message with the starting text plus a hint on a
        // new line.
        if (this.state.state == ServerState.STARTING) {
            String startingText = activity.getString(R.string.state_starting);
            String startingHint = this.state.message;
            // The state's message is trimmed; a null or whitespace-only message falls back to the
            // slow-start hint, e.g. "  " becomes hint_starting_slow.
            String trimmed = startingHint != null ? StringsKt.trim(startingHint).toString() : null;
            String hint = trimmed;
            if (trimmed == null) {
                hint = "";
            }
            if (StringsKt.isBlank(hint)) {
                hint = activity.getString(R.string.hint_starting_slow);
            }
            activity.showMessage(startingText + "\n" + hint, false);
        }
    }
}
