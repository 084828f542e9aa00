/*
 * Runs a UI-thread follow-up to a check, where success is the outcome and kind picks the screen
 * and what data holds. Kind 0 shows the connection test result, with data as the message text.
 * Kind 1 either runs the MainActivityTask in data or opens the license screen and finishes the
 * main screen. Other kinds either run the Action in data or finish the control screen with a
 * denied result. Kind 1 does nothing once its activity is finishing, and other kinds also do
 * nothing once it is destroyed.
 */
package app.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.ConnectionsActivity;
import com.belvatro.app.LicenseActivity;
import com.belvatro.app.MainActivity;
import com.belvatro.control.ControlActivity;

import functions.Action;
import runtime.Checks;

public final class DeferredUiAction implements java.lang.Runnable {

    public final Object data;
    public final int kind;
    public final Activity activity;
    public final boolean success;
    
    public DeferredUiAction(Activity activity, boolean z, Object obj, int i) {
        this.kind = i;
        this.activity = activity;
        this.success = z;
        this.data = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                ConnectionsActivity connectionsActivity = (ConnectionsActivity) this.activity;
                boolean z = this.success;
                // The dialog's only button is OK, with no listener, so pressing it just closes the
                // dialog.
                new AlertDialog.Builder(connectionsActivity).setTitle(connectionsActivity.getString(z ? R.string.msg_test_ok : R.string.msg_test_failed)).setMessage((String) this.data).setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.activity;
                if (!mainActivity.isFinishing()) {
                    if (this.success) {
                        ((MainActivityTask) this.data).call();
                        return;
                    }
                    mainActivity.startActivity(new Intent(mainActivity, LicenseActivity.class).putExtra("target_activity", MainActivity.class.getName()).putExtra("license_feature_title", mainActivity.getString(R.string.app_name)));
                    // finish() follows the start, so the main screen does not stay on the back
                    // stack behind the license screen.
                    mainActivity.finish();
                    return;
                }
                return;
            }
            default: {
                ControlActivity controlActivity = (ControlActivity) this.activity;
                if (!controlActivity.isFinishing() && !controlActivity.isDestroyed()) {
                    if (this.success) {
                        ((Action) this.data).call();
                        return;
                    }
                    // The license-required text is passed as the result message along with the
                    // "denied" status.
                    String string = controlActivity.getString(R.string.runtime_license_required);
                    Checks.checkExpression(string, "getString(...)");
                    controlActivity.finishWithResult(0, "denied", string);
                    return;
                }
                return;
            }
        }
    }
}
