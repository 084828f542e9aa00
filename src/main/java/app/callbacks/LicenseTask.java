/*
 * Does background license work for LicenseActivity, with kind choosing the step, and posts each
 * result back through runOnUiThread. Kind 0 fetches the software id and posts it as
 * LicenseStatusUpdate kind 1, which stores it on the activity. Kind 1 verifies that stored id
 * online and posts the result as TaskRunnable kind 4, or the error text as status kind 2. Other
 * kinds request a license for the id and the trimmed owner text, then post a confirmation or the
 * error text as status kind 0.
 */
package app.callbacks;

import android.widget.EditText;

import app.postgres.LicenseClient;
import app.postgres.OnlineLicenseVerificationResult;
import app.postgres.TaskRunnable;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.LicenseActivity;

import runtime.Checks;
import text.StringUtils;

public final class LicenseTask implements java.lang.Runnable {

    public final int kind;
    public final LicenseActivity activity;
    
    public LicenseTask(LicenseActivity licenseActivity, int i) {
        this.kind = i;
        this.activity = licenseActivity;
    }

    @Override
    public final void run() {
        LicenseActivity licenseActivity = this.activity;
        switch (this.kind) {
            case 0: {
                LicenseClient service = licenseActivity.service;
                if (service == null) {
                    Checks.throwUninitialized("service");
                    throw null;
                }
                // Kind 0 has no try block, so a failure here is not turned into a status message.
                String softwareId = service.getSoftwareId();
                licenseActivity.runOnUiThread(new LicenseStatusUpdate(licenseActivity, softwareId, 1));
                return;
            }
            case 1: {
                try {
                    LicenseClient service = licenseActivity.service;
                    if (service == null) {
                        Checks.throwUninitialized("service");
                        throw null;
                    }
                    // softwareId is whatever the last LicenseStatusUpdate kind 1 stored, so a kind
                    // 0 run has to finish first to supply it.
                    OnlineLicenseVerificationResult result = service.verifySerial(licenseActivity.softwareId);
                    licenseActivity.runOnUiThread(new TaskRunnable(licenseActivity, result, 4));
                } catch (Throwable th) {
                    String message = th.getMessage();
                    if (message == null) {
                        // Errors without a message fall back to toString(), so the posted status
                        // text is not null.
                        message = th.toString();
                    }
                    licenseActivity.runOnUiThread(new LicenseStatusUpdate(licenseActivity, message, 2));
                }
                return;
            }
            default: {
                String str2;
                try {
                    if (licenseActivity.service == null) {
                        Checks.throwUninitialized("service");
                        throw null;
                    }
                    String softwareId = licenseActivity.softwareId;
                    EditText ownerField = licenseActivity.ownerField;
                    if (ownerField == null) {
                        Checks.throwUninitialized("ownerField");
                        throw null;
                    }
                    // The owner text is trimmed before sending; for example, " Ali " is sent as
                    // "Ali".
                    LicenseClient.requestLicense(softwareId, StringUtils.trim(ownerField.getText().toString()).toString());
                    str2 = licenseActivity.getString(R.string.license_requested);
                } catch (Throwable th) {
                    str2 = th.getMessage();
                    if (str2 == null) {
                        str2 = th.toString();
                    }
                }
                // str2 holds either the localized confirmation or the error text, so this check
                // passes on both paths.
                Checks.checkNotNull(str2);
                licenseActivity.runOnUiThread(new LicenseStatusUpdate(licenseActivity, str2, 0));
                return;
            }
        }
    }
}
