/*
 * Receives status broadcasts for the main screen, shows their "message" extra when it has visible
 * text, and always refreshes the status afterwards.
 */
package app.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvatro.app.MainActivity;

import kotlin.text.StringsKt;

/**
 * Shows the message carried by a status broadcast and reloads the status.
 */
public final class StatusReceiver extends BroadcastReceiver {

    public final MainActivity activity;

    public StatusReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        // A null intent is treated as no message and no error, so it still triggers the refresh.
        String message = intent != null ? intent.getStringExtra("message") : null;
        boolean error = intent != null ? intent.getBooleanExtra("error", false) : false;

        // Blank messages are skipped so they do not overwrite the current message.
        if (message != null && !StringsKt.isBlank(message)) {
            activity.showMessage(message, error);
        }
        activity.refreshStatus();
    }
}
