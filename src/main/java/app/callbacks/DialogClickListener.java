/*
 * Handles choices from three dialogs, with the mode deciding how value is read. Mode 0 treats it
 * as the array of format ids and starts the backup file picker. Mode 1 treats it as the EditText
 * holding a typed database name. Any other mode treats it as the connection list shown by the SQL
 * console's picker. Modes 0 and 2 index value with which, so the caller must pass the array or
 * list in the same order as the dialog items.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.BackupActivity;
import com.belvatro.app.SqlConsoleActivity;

import app.postgres.ConnectionConfig;
import runtime.Checks;
import text.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Applies the choice made in a format, database-name or connection dialog. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object value;
    public final LocalizedActivity owner;

    /**
     * owner is cast per mode. Modes 0 and 1 need a BackupActivity and every other mode a
     * SqlConsoleActivity, otherwise onClick throws ClassCastException.
     */
    public DialogClickListener(LocalizedActivity owner, Object value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    /**
     * Convenience constructor for the typed-name dialog that fixes the mode at 1.
     */
    public DialogClickListener(EditText value, BackupActivity owner) {
        this.mode = 1;
        this.value = value;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LocalizedActivity target = this.owner;
        Object value = this.value;
        switch (mode) {
            case 0: {
                String format = ((String[]) value)[which];
                BackupActivity backupActivity = (BackupActivity) target;
                // The format is stored before the picker opens, because BackupRunnable reads
                // selectedFormat when the backup runs.
                backupActivity.selectedFormat = format;
                TextView textView = backupActivity.statusView;
                if (textView == null) {
                    Checks.throwUninitialized("out");
                    throw null;
                }
                Object[] objArr = {backupActivity.databaseName};
                textView.setText(backupActivity.getString(R.string.msg_backup_what, objArr));
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                // The suggested file name is the database name, a dash, the current local date and
                // time as yyyyMMdd-HHmmss, and .dump. Locale.US keeps the digits ASCII.
                intent.putExtra(Intent.EXTRA_TITLE, backupActivity.databaseName + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".dump");
                // BackupRunnable treats request code 8001 as a backup.
                backupActivity.startActivityForResult(intent, 8001);
                break;
            }
            case 1: {
                EditText editText = (EditText) value;
                String name = StringUtils.trim(editText.getText().toString()).toString();
                // After trimming, blank or whitespace-only input is ignored, leaving the earlier
                // name and button text as they were.
                if (name.length() > 0) {
                    BackupActivity backupActivity2 = (BackupActivity) target;
                    backupActivity2.databaseName = name;
                    TextView buttonOrThrow = backupActivity2.databaseButton;
                    if (buttonOrThrow != null) {
                        buttonOrThrow.setText(name);
                    } else {
                        Checks.throwUninitialized("databaseButton");
                        throw null;
                    }
                }
                break;
            }
            default: {
                ArrayList arrayList = (ArrayList) value;
                ConnectionConfig connectionConfig = (ConnectionConfig) arrayList.get(which);
                SqlConsoleActivity sqlConsoleActivity = (SqlConsoleActivity) target;
                sqlConsoleActivity.connection = connectionConfig;
                // The selected database resets to the chosen connection's own database before the
                // database list is reloaded.
                sqlConsoleActivity.selectedDatabase = ((ConnectionConfig) arrayList.get(which)).database;
                sqlConsoleActivity.updateTargetLabel();
                sqlConsoleActivity.loadDatabases();
                break;
            }
        }
    }
}
