package app.callbacks;

import app.postgres.ServerSettings;

import com.belvatro.app.MainActivity;

import runtime.Checks;

public final class ExternalControlToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;
    
    public ExternalControlToggleListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean z) {
        ServerSettings serverSettings = this.activity.prefs;
        if (serverSettings == null) {
            Checks.throwUninitialized("prefs");
            throw null;
        }
        serverSettings.prefs.edit().putBoolean("allow_external_control", z).apply();
    }
}
