/*
 * This activity builds its screen in code, then loads the software id on a single-thread executor
 * with LicenseTask kind 0. Digit keys fill the owner field through ActionClickListener2, each key
 * carrying its own text. Copy, request and verify use ActivityTask kinds 0, 1 and 2. Work running
 * on the executor reports back through showStatus and setBusyState, which set the busy flag and
 * the message. checkPreconditions guards request and verify until the software id is known. The
 * executor is shut down in onDestroy.
 */
package com.belvatro.app;

import app.postgres.LicenseClient;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.ActionClickListener2;
import app.callbacks.ActivityTask;
import app.callbacks.LicenseTask;
import app.callbacks.LocalizedActivity;
import app.callbacks.UiViews;

import com.drmasnavi.belvatro.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the software id, takes the owner's number on a keypad, and requests or verifies a
 * licence. Only a valid verification opens the intent's target_activity (TaskRunnable kind 4).
 */
public final class LicenseActivity extends LocalizedActivity {
    public static final int REQUEST_CODE = 0;

    /**
     * The client is created in onCreate with this activity as its context.
     */
    public LicenseClient service;

    /**
     * Empty until LicenseTask kind 0 has loaded it.
     */
    public String softwareId = "";

    /**
     * The view starts empty and is selectable, so the id can be copied by hand as well.
     */
    public TextView softwareIdView;
    public EditText ownerField;
    public TextView messageView;

    /**
     * True while a request or verification runs; keys and buttons are ignored meanwhile.
     */
    public boolean busy;

    /**
     * Loading the id, requesting and verifying run one after another, never at the same time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new LicenseClient(this);

        LinearLayout root = UiViews.createVerticalLayout(this, 16);
        // The title comes from the intent extra license_feature_title, and falls back to the app
        // name when the extra is absent.
        String title = getIntent().getStringExtra("license_feature_title");
        root.addView(UiViews.createTitle(this, title != null ? title : getString(R.string.app_name)));
        root.addView(UiViews.createCaption(this, getString(R.string.runtime_license_required)));

        LinearLayout card = UiViews.createCard(this);
        card.addView(UiViews.createLabel(this, getString(R.string.label_software_id)));
        softwareIdView = UiViews.createMonospaceText(this, "");
        softwareIdView.setTextIsSelectable(true);
        card.addView(softwareIdView);
        card.addView(UiViews.createGhostButton(this, getString(R.string.action_copy_id), new ActivityTask(this, 0)));
        root.addView(card);

        root.addView(UiViews.createLabel(this, getString(R.string.label_owner)));
        ownerField = UiViews.createInputField(this, getString(R.string.label_owner), "", true);
        // Only the keypad below fills the field.
        ownerField.setFocusable(false);
        // Forcing left-to-right keeps the digits in typing order under right-to-left languages.
        ownerField.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ownerField.setTextDirection(View.TEXT_DIRECTION_LTR);
        root.addView(ownerField);

        // The keypad stays left to right in every language, like a phone's.
        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"<", "0"}};
        // There are four rows, and the last one holds only two keys, "<" and "0".
        for (String[] keyRow : keys) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            row.setLayoutParams(UiViews.createLayoutParams(0, 3));
            for (String key : keyRow) {
                // The null listener is replaced on the next line by an ActionClickListener2 that
                // carries this key's text, so one listener class serves every key.
                TextView keyButton = UiViews.createGhostButton(this, key, null);
                keyButton.setOnClickListener(new ActionClickListener2(this, key, 0));
                SqlConsoleActivity.setColumnWeight(keyButton, 1.0f);
                row.addView(keyButton);
            }
            root.addView(row);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setLayoutParams(UiViews.createLayoutParams(0, 3));
        // Request is kind 1 and verify is kind 2, while the copy button above is kind 0.
        TextView requestButton = UiViews.createPrimaryButton(this, getString(R.string.action_request_license), new ActivityTask(this, 1));
        SqlConsoleActivity.setColumnWeight(requestButton, 1.0f);
        actions.addView(requestButton);
        TextView verifyButton = UiViews.createPrimaryButton(this, getString(R.string.action_verify_license), new ActivityTask(this, 2));
        SqlConsoleActivity.setColumnWeight(verifyButton, 1.0f);
        actions.addView(verifyButton);
        root.addView(actions);

        messageView = UiViews.createLabel(this, "");
        messageView.setTextIsSelectable(true);
        root.addView(messageView);

        UiViews.applyFonts(root, this);
        setContentView(UiViews.createScrollView(root));
        // The id load is queued only after every view is assigned and the content is set.
        executor.execute(new LicenseTask(this, 0));
    }

    @Override
    public final void onDestroy() {
        // Shutting down lets a running task finish but takes no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Request and verify both need the software id.
     */
    public final boolean checkPreconditions() {
        // Both null and "" give false, so nothing can be sent before kind 0 has stored an id.
        return softwareId != null && softwareId.length() > 0;
    }

    /**
     * This only forwards its arguments to setBusyState.
     */
    public final void showStatus(String text, boolean busy) {
        setBusyState(text, busy);
    }

    /**
     * A null text keeps the current message.
     */
    public final void setBusyState(String text, boolean busy) {
        // busy is updated even when text is null, so setBusyState(null, false) clears the flag
        // while leaving the last message in place.
        this.busy = busy;
        if (text != null) {
            messageView.setText(text);
        }
    }
}
