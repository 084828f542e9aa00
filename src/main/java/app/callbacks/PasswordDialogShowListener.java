/*
 * Once the password dialog is on screen, takes over its two buttons: the positive one goes to a
 * PasswordSubmitListener sharing this dialog, field and activity, the negative one to an
 * ActionClickListener2 built with kind 1.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.belvatro.app.MainActivity;

/**
 * Wires the dialog's positive/negative buttons once it's displayed.
 */
public final class PasswordDialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;
    public final EditText passwordField;
    public final MainActivity activity;

    public PasswordDialogShowListener(AlertDialog dialog, EditText passwordField, MainActivity activity) {
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface di) {

        // getButton returns the buttons only after the dialog has been shown, which is why this
        // wiring runs in onShow.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // A listener set directly on the button replaces the dialog's automatic dismiss, so a
        // rejected password leaves the dialog open.
        positiveButton.setOnClickListener(new PasswordSubmitListener(dialog, passwordField, activity));
        negativeButton.setOnClickListener(new ActionClickListener2(activity, dialog, 1));
    }
}
