/*
 * Saves the external-control switch: each change writes the new checked state to the
 * "allow_external_control" preference with apply().
 */
package app.callbacks;

import app.postgres.ServerSettings;

import com.belvatro.app.MainActivity;

import runtime.Checks;

public final class ExternalControlToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;
    
    public ExternalControlToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        // prefs must be initialized before the switch can fire; otherwise the handler throws.
        ServerSettings serverSettings = this.activity.prefs;
        if (serverSettings == null) {
            Checks.throwUninitialized("prefs");
            throw null;
        }
        serverSettings.prefs.edit().putBoolean("allow_external_control", isChecked).apply();
    }
}
