/*
 * Routes settings-screen clicks by the stored mode. Mode 0 opens the website and any other value
 * dials the phone, both through methods of the SettingsActivity.
 */
package app.callbacks;

import android.view.View;

import com.belvatro.app.SettingsActivity;

/** Handles button clicks on the settings screen. */
public final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity settingsActivity = this.activity;
        int action = this.mode;
        // Any non-zero mode dials, not only 1.
        if (action != 0) {
            settingsActivity.dialPhone();
        } else {
            settingsActivity.openWebsite();
        }
    }
}
