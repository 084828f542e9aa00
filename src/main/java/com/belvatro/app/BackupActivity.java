/*
 * This activity builds its screen in code and lists the server's databases in the background as
 * soon as the screen exists. The database, refresh, backup and restore buttons each get a
 * BackupActionCallable, with kinds 0 to 3. The picked database, the listing, the chosen format and
 * the create-database box are kept in public fields so those callbacks can read and set them. A
 * document picker returns its result to onActivityResult, which hands the request code,
 * databaseName and uri to a BackupRunnable on a new thread.
 */
package com.belvatro.app;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.ActivityBackgroundTask;
import app.callbacks.BackupActionCallable;
import app.callbacks.BackupRunnable;
import app.callbacks.DialogClickListener;
import app.callbacks.LocalizedActivity;
import app.callbacks.UiViews;

import com.drmasnavi.belvatro.R;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Backs up a database of the local server to a document, or restores a picked file into one.
 */
public final class BackupActivity extends LocalizedActivity {

    /**
     * This is set to the working text before each background job, and cleared again when a picker
     * returns nothing.
     */
    public TextView statusView;
    public TextView databaseButton;
    public CheckBox createDatabaseBox;

    /**
     * The local server, used as its superuser.
     */
    public ConnectionConfig connection;

    /**
     * Database names from the last listing.
     */
    public List databases = CollectionsKt.emptyList();

    /**
     * onActivityResult reads this value when the picker returns, so the name chosen at that moment
     * is the one used, not the one chosen when the button was pressed.
     */
    public String databaseName = "postgres";

    /**
     * pg_dump format: custom, plain or tar.
     */
    public String selectedFormat = "custom";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is loaded before any view is built, so the listing started at the end of onCreate
        // finds it already set.
        connection = new ConnectionStore(this, 0).localConnection();

        LinearLayout root = UiViews.createVerticalLayout(this, 16);
        root.addView(UiViews.createTitle(this, getString(R.string.title_backup)));

        LinearLayout card = UiViews.createCard(this);
        card.addView(UiViews.createLabel(this, getString(R.string.label_database_target)));
        // The button's label starts as the current databaseName.
        databaseButton = UiViews.createGhostButton(this, databaseName, new BackupActionCallable(this, 0));
        card.addView(databaseButton);
        card.addView(UiViews.createGhostButton(this, getString(R.string.action_refresh), new BackupActionCallable(this, 1)));
        root.addView(card);

        root.addView(UiViews.createPrimaryButton(this, getString(R.string.action_backup), new BackupActionCallable(this, 2)));
        // The box sits between the backup and restore buttons, and its state is readable through
        // the public field.
        createDatabaseBox = new CheckBox(this);
        createDatabaseBox.setText(getString(R.string.opt_create_database));
        root.addView(createDatabaseBox);
        root.addView(UiViews.createPrimaryButton(this, getString(R.string.action_restore), new BackupActionCallable(this, 3)));

        statusView = UiViews.createLabel(this, "");
        statusView.setTextIsSelectable(true);
        root.addView(statusView);

        // Fonts are applied after every view has been added, so each child is reached.
        UiViews.applyFonts(root, this);
        setContentView(UiViews.createScrollView(root));
        // This is called last because startWork writes to statusView, which has to exist by then.
        startWork();
    }

    /**
     * Lists the server's databases in the background; the list arrives through TaskRunnable kind 2.
     */
    public final void startWork() {
        statusView.setText(getString(R.string.msg_working));
        new Thread(new ActivityBackgroundTask(this, 0)).start();
    }

    public final void showCustomDatabaseDialog() {
        // The field is prefilled with the current name. DialogClickListener gets both the field
        // and this activity, and Cancel only closes the dialog.
        EditText input = UiViews.createInputField(this, getString(R.string.label_database_target), databaseName, false);
        LinearLayout container = UiViews.createVerticalLayout(this, 32);
        container.addView(input);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.backup_db_custom))
                .setView(container)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(input, this))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * 8001 brings the document to back up into, 8002 the file to restore.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 8001 && requestCode != 8002) {
            return;
        }
        // data can be null when the picker is cancelled, so the uri is null-checked here.
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != RESULT_OK || uri == null) {
            // Nothing was picked, so the "working" text is taken away again.
            statusView.setText("");
            return;
        }
        statusView.setText(getString(R.string.msg_working));
        // Passing the request code lets one runnable serve both 8001 and 8002.
        new Thread(new BackupRunnable(this, requestCode, databaseName, uri)).start();
    }
}
