/*
 * Dispatches the backup screen's buttons by mode. Mode 0 lets the user pick a target database from
 * the activity's known list plus a custom entry. Mode 1 starts the work. Mode 2 asks for a dump
 * format before a file is chosen. Any other mode opens a document picker under request code 8002,
 * and BackupRunnable treats any code other than 8001 as a restore. Dialog choices go to
 * DatabaseSelectListener or DialogClickListener, which write back into the same BackupActivity.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.BackupActivity;

import functions.Action;
import kotlin.Unit;
import runtime.Checks;

import java.util.ArrayList;
import java.util.List;

/** Runs one of the backup screen actions, chosen by mode. */
public final class BackupActionCallable implements Action {
    public final int mode;
    public final BackupActivity activity;

    public BackupActionCallable(BackupActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object call() {
        Unit unit = Unit.INSTANCE;
        BackupActivity backupActivity = this.activity;
        switch (mode) {
            case 0: {
                // With no known databases there is nothing to list, so the user goes straight to
                // entering a name.
                if (backupActivity.databases.isEmpty()) {
                    backupActivity.showCustomDatabaseDialog();
                } else {
                    List databases = backupActivity.databases;
                    String customLabel = backupActivity.getString(R.string.backup_db_custom);
                    Checks.checkParameter(databases, "<this>");
                    // The capacity is size + 1 to fit the appended custom label. For example,
                    // databases [a, b] give items [a, b, custom], with the custom label at index
                    // size.
                    ArrayList arrayList = new ArrayList(databases.size() + 1);
                    arrayList.addAll(databases);
                    arrayList.add(customLabel);
                    String[] strArr = (String[]) arrayList.toArray(new String[0]);
                    new AlertDialog.Builder(backupActivity).setTitle(backupActivity.getString(R.string.label_database_target)).setItems(strArr, new DatabaseSelectListener(backupActivity)).show();
                }
                return unit;
            }
            case 1: {
                backupActivity.startWork();
                return unit;
            }
            case 2: {
                // formats and labels are parallel arrays. The tapped label's index is read from
                // formats by DialogClickListener mode 0, so tapping the second label stores plain.
                String[] formats = {"custom", "plain", "tar"};
                String[] labels = {backupActivity.getString(R.string.fmt_custom), backupActivity.getString(R.string.fmt_plain), backupActivity.getString(R.string.fmt_tar)};
                new AlertDialog.Builder(backupActivity).setTitle(backupActivity.getString(R.string.choose_format)).setItems(labels, new DialogClickListener(backupActivity, formats, 0)).show();
                return unit;
            }
            default: {
                // Shows the working message, then opens a picker that accepts any file type. The
                // result comes back under request code 8002.
                TextView textView = backupActivity.statusView;
                if (textView == null) {
                    Checks.throwUninitialized("out");
                    throw null;
                }
                textView.setText(backupActivity.getString(R.string.msg_working));
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                backupActivity.startActivityForResult(intent, 8002);
                return unit;
            }
        }
    }
}
