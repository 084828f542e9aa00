/*
 * Applies an update posted by LicenseTask on the UI thread. Kind 1 stores message as the software
 * id and shows it. Every other kind ends the busy state, with message as the status text.
 */
package app.callbacks;

import android.widget.TextView;

import com.belvatro.app.LicenseActivity;

import runtime.Checks;

public final class LicenseStatusUpdate implements java.lang.Runnable {

    public final String message;
    public final int kind;
    public final LicenseActivity activity;
    
    public LicenseStatusUpdate(LicenseActivity licenseActivity, String str, int i) {
        this.kind = i;
        this.activity = licenseActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        String str = this.message;
        LicenseActivity licenseActivity = this.activity;
        switch (this.kind) {
            // Kinds 0 and 2 behave alike; LicenseTask posts 0 after a license request and 2 after
            // a failed verification.
            case 0:
                licenseActivity.setBusyState(str, false);
                return;
            case 1: {
                licenseActivity.softwareId = str;
                TextView softwareIdView = licenseActivity.softwareIdView;
                if (softwareIdView == null) {
                    Checks.throwUninitialized("softwareIdView");
                    throw null;
                }
                softwareIdView.setText(str);
                return;
            }
            default:
                licenseActivity.setBusyState(str, false);
                return;
        }
    }
}
