/*
 * This activity shows one card per connection saved in a ConnectionStore. Each card has Test, Edit
 * and Delete buttons, and each button's ConnectionTask carries that card's config together with
 * kind 0, 1 or 2. The add button uses ActivityTask kind 3. refreshList rebuilds the whole screen
 * from the store each time it runs. showEditDialog builds a form and hands every field, together
 * with the original config, to a ConnectionSaveListener. Connection tests run on a single-thread
 * executor that is shut down in onDestroy.
 */
package com.belvatro.app;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.ActivityTask;
import app.callbacks.ConnectionSaveListener;
import app.callbacks.ConnectionTask;
import app.callbacks.LocalizedActivity;
import app.callbacks.UiViews;

import com.drmasnavi.belvatro.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the saved connections, each with Test, Edit and Delete, and edits them in a dialog.
 */
public final class ConnectionsActivity extends LocalizedActivity {
    public static final int REQUEST_CODE = 0;

    /**
     * The store is created in onCreate before refreshList, which reads from it.
     */
    public ConnectionStore store;

    /**
     * Connection tests run here one at a time, off the UI thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new ConnectionStore(this, 0);
        refreshList();
    }

    @Override
    public final void onDestroy() {
        // shutdown lets queued tests finish but refuses new ones, so a task submitted after this
        // point is rejected.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Rebuilds the screen from the saved connections.
     */
    public final void refreshList() {
        // Each call builds a fresh view tree, and setContentView replaces the old one, so after a
        // save or delete a new call shows the store's current contents.
        LinearLayout root = UiViews.createVerticalLayout(this, 16);
        root.addView(UiViews.createTitle(this, getString(R.string.title_connections)));
        // Any kind other than 0-2 opens a blank editor.
        root.addView(UiViews.createPrimaryButton(this, getString(R.string.action_add_connection), new ActivityTask(this, 3)));

        // This is a raw list, and each element is cast to ConnectionConfig in the loop.
        List connections = store.listConnections();
        if (connections.isEmpty()) {
            root.addView(UiViews.createCaption(this, getString(R.string.msg_no_connection)));
        }
        for (Object item : connections) {
            ConnectionConfig config = (ConnectionConfig) item;
            LinearLayout card = UiViews.createCard(this);
            card.addView(UiViews.createHeading(this, config.name));
            card.addView(UiViews.createMonospaceText(this, config.user + "@" + config.host + ":" + config.port + "/" + config.database));
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(UiViews.createLayoutParams(0, 3));
            // Each ConnectionTask captures the config of this card, so the buttons on a card act
            // on that card's connection.
            TextView testButton = UiViews.createPrimaryButton(this, getString(R.string.action_test), new ConnectionTask(this, config, 0));
            // The three buttons in the row each get the same weight, 1.0f.
            SqlConsoleActivity.setColumnWeight(testButton, 1.0f);
            row.addView(testButton);
            TextView editButton = UiViews.createGhostButton(this, getString(R.string.action_edit), new ConnectionTask(this, config, 1));
            SqlConsoleActivity.setColumnWeight(editButton, 1.0f);
            row.addView(editButton);
            TextView deleteButton = UiViews.createGhostButton(this, getString(R.string.action_delete), new ConnectionTask(this, config, 2));
            SqlConsoleActivity.setColumnWeight(deleteButton, 1.0f);
            row.addView(deleteButton);
            card.addView(row);
            root.addView(card);
        }

        UiViews.applyFonts(root, this);
        setContentView(UiViews.createScrollView(root));
    }

    /**
     * Opens the editor for config, or a blank one for a new connection when config is null.
     */
    public final void showEditDialog(ConnectionConfig config) {
        LinearLayout form = UiViews.createVerticalLayout(this, 32);
        // A null config leaves every field empty except the port, which defaults to 5432.
        EditText nameField = UiViews.createInputField(this, getString(R.string.hint_name), config != null ? config.name : "", false);
        EditText hostField = UiViews.createInputField(this, getString(R.string.hint_host), config != null ? config.host : "", false);
        EditText portField = UiViews.createInputField(this, getString(R.string.label_port), config != null ? String.valueOf(config.port) : "5432", true);
        EditText databaseField = UiViews.createInputField(this, getString(R.string.label_database_target), config != null ? config.database : "", false);
        EditText userField = UiViews.createInputField(this, getString(R.string.hint_user), config != null ? config.user : "", false);
        // A stored null password shows as an empty field.
        EditText passwordField = UiViews.createInputField(this, getString(R.string.hint_conn_password), config != null && config.password != null ? config.password : "", false);
        // Setting the input type after the field is created replaces its earlier type, so the
        // password text is masked.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(nameField);
        form.addView(hostField);
        form.addView(portField);
        form.addView(databaseField);
        form.addView(userField);
        form.addView(passwordField);
        UiViews.applyFonts(form, this);
        // The title reads Add for a null config and Edit otherwise. The save listener gets the
        // original config, which is null for a new connection, and Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(config == null ? R.string.action_add_connection : R.string.action_edit))
                .setView(form)
                .setPositiveButton(getString(R.string.action_save), new ConnectionSaveListener(config, nameField, hostField, portField, databaseField, userField, passwordField, this))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
