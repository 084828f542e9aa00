/*
 * Handles a pick in the backup screen's database dialog. An index inside the activity's databases
 * list sets databaseName and shows it on the database button. Any later index opens the
 * custom-name dialog instead.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.TextView;

import com.belvatro.app.BackupActivity;


import runtime.Checks;

public final class DatabaseSelectListener implements DialogInterface.OnClickListener {

    public final BackupActivity activity;
    
    public DatabaseSelectListener(BackupActivity backupActivity) {
        this.activity = backupActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        BackupActivity backupActivity = this.activity;
        // For a list of three names, indexes 0 to 2 select a name and index 3 falls through to the
        // custom dialog.
        if (i < backupActivity.databases.size()) {
            String databaseName = backupActivity.databaseName = (String) backupActivity.databases.get(i);
            TextView textView = backupActivity.databaseButton;
            if (textView == null) {
                Checks.throwUninitialized("databaseButton");
                throw null;
            }
            textView.setText(databaseName);
            return;
        }
        // The entry after the listed databases asks for a custom name.
        backupActivity.showCustomDatabaseDialog();
    }
}
