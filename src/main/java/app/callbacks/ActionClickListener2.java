/*
 * Handles clicks for two screens, with taskId choosing the behavior. In case 0 the activity is the
 * license screen and data is the pressed key's string. While the screen is not busy, the key is
 * appended to the owner field, or "<" deletes the last character, and the message view is cleared.
 * Any other taskId treats the activity as the main screen and data as the open AlertDialog. It
 * records that the initial password is set, shows a warning toast, continues setup and closes the
 * dialog.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.postgres.ServerSettings;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.LicenseActivity;
import com.belvatro.app.MainActivity;

import runtime.Checks;

public final class ActionClickListener2 implements android.view.View.OnClickListener {

    public final Object data;
    public final int taskId;
    public final LocalizedActivity activity;
    
    public ActionClickListener2(LocalizedActivity localizedActivity, Object obj, int i) {
        this.taskId = i;
        this.activity = localizedActivity;
        this.data = obj;
    }
    
    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (this.taskId) {
            case 0: {
                // The cast throws ClassCastException if a taskId 0 listener is built with any
                // activity other than LicenseActivity.
                LicenseActivity licenseActivity = (LicenseActivity) this.activity;
                if (!licenseActivity.busy) {
                    EditText ownerField = licenseActivity.ownerField;
                    if (ownerField == null) {
                        Checks.throwUninitialized("ownerField");
                        throw null;
                    }
                    String arg3 = ownerField.getText().toString();
                    String value = (String) this.data;
                    if (Checks.areEqual(value, "<")) {
                        // "<" removes the last character.
                        Checks.checkParameter(arg3, "<this>");
                        // Clamped at zero so that "<" on an empty field leaves it empty instead of
                        // failing in substring; for "abc", count is 2 and the result is "ab".
                        int count = arg3.length() - 1;
                        if (count < 0) {
                            count = 0;
                        }
                        if (count < 0) {
                            String error = "Requested character count " + count + " is less than zero.";
                            throw new IllegalArgumentException(error.toString());
                        }
                        int length = arg3.length();
                        arg3 = arg3.substring(0, count > length ? length : count);
                        Checks.checkExpression(arg3, "substring(...)");
                    } else if (arg3.length() < 11) {
                        arg3 = arg3 + value;
                    }
                    TextView ownerView = licenseActivity.ownerField;
                    if (ownerView == null) {
                        Checks.throwUninitialized("ownerField");
                        throw null;
                    }
                    ownerView.setText(arg3);
                    TextView messageView = licenseActivity.messageView;
                    if (messageView == null) {
                        Checks.throwUninitialized("messageView");
                        throw null;
                    }
                    // Clearing the message drops any earlier status as soon as the user edits the
                    // owner.
                    messageView.setText("");
                }
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.activity;
                ServerSettings prefs = mainActivity.prefs;
                if (prefs == null) {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
                // apply() returns before the flag reaches disk, but the in-memory preferences
                // already hold it for later reads.
                prefs.prefs.edit().putBoolean("initial_password_set", true).apply();
                Toast.makeText(mainActivity, mainActivity.getString(R.string.warn_trust_auth), Toast.LENGTH_LONG).show();
                mainActivity.proceedAfterPasswordSetup();
                ((AlertDialog) this.data).dismiss();
                return;
            }
        }
    }
}
