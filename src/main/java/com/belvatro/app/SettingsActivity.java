/*
 * Builds the settings screen entirely in code. onCreate loads ServerSettings into prefs and shows
 * tab 0, and showTab then creates a fresh view tree for the chosen tab each time, reading current
 * values from prefs or from the cluster's data directory. The input widgets a tab creates are
 * handed to action objects (ApplySettingsAction, SaveFileAction, LanguageRadioListener), which act
 * on them when tapped or changed. Tab buttons, the file tab's buttons and the footer links pass
 * this activity and an integer code to shared callback classes. openWebsite and dialPhone open the
 * support address and number, and show a toast when no app can handle them.
 */
package com.belvatro.app;

import app.postgres.ServerPaths;
import app.postgres.ServerSettings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.ApplySettingsAction;
import app.callbacks.IntegerClickListener;
import app.callbacks.LanguageRadioListener;
import app.callbacks.LocalizedActivity;
import app.callbacks.ResultCallback;
import app.callbacks.SaveFileAction;
import app.callbacks.SettingsAction;
import app.callbacks.SettingsClickListener;
import app.callbacks.UiViews;

import com.drmasnavi.belvatro.R;

import fileio.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tabs: 0 server settings, 1 language, 2 configuration files, 3 website and phone. Every tab
 * change rebuilds the whole screen from the saved settings and files.
 */
public final class SettingsActivity extends LocalizedActivity {

    /**
     * Set in onCreate and read on every rebuild. Keys without a getter (listen_mode, unix_socket,
     * max_connections) are read straight from its raw preferences, prefs.prefs.
     */
    public ServerSettings prefs;

    /**
     * Holds the tab last passed to showTab. Tabs 0 to 2 have their own content; 3 and any other
     * value show the support buttons.
     */
    public int selectedTab;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new ServerSettings(this);
        // Tab 0 is shown on every creation, including a recreation, because savedInstanceState is
        // not consulted.
        showTab(0);
    }

    /**
     * Replaces the whole content view with title, tab row, the tab's card and the footer. The
     * previous widgets are dropped, so text typed into a field and not applied or saved is lost
     * when the tab changes.
     */
    public final void showTab(int tab) {
        selectedTab = tab;
        LinearLayout root = UiViews.createVerticalLayout(this, 16);
        root.addView(UiViews.createTitle(this, getString(R.string.title_settings)));

        // tab row; the selected tab gets the primary style
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setLayoutParams(UiViews.createLayoutParams(0, 3));
        int[] labels = {R.string.tab_server, R.string.tab_language, R.string.tab_files, R.string.tab_support};
        for (int i = 0; i < labels.length; i++) {
            TextView tabButton = i == tab
                    ? UiViews.createPrimaryButton(this, getString(labels[i]), null)
                    : UiViews.createGhostButton(this, getString(labels[i]), null);
            // Every button carries its own index i and shares a ResultCallback with code 0. A tap
            // on the already selected tab is not filtered out here.
            tabButton.setOnClickListener(new IntegerClickListener(new ResultCallback(this, 0), i));
            SqlConsoleActivity.setColumnWeight(tabButton, 1.0f);
            tabs.addView(tabButton);
        }
        root.addView(tabs);

        LinearLayout card = UiViews.createCard(this);
        switch (tab) {
            case 0: {
                card.addView(UiViews.createLabel(this, getString(R.string.label_port)));
                EditText portField = UiViews.createInputField(this, getString(R.string.label_port), String.valueOf(prefs.getPort()), true);
                card.addView(portField);

                // Only the exact stored value "lan" selects the LAN option. A missing key or any
                // other value shows loopback.
                boolean lan = "lan".equals(prefs.prefs.getString("listen_mode", "loopback"));
                RadioGroup listenGroup = new RadioGroup(this);
                RadioButton lanButton = new RadioButton(this);
                // RadioGroup.check selects by id, so each button needs an id before it is checked.
                // generateViewId gives ids that do not clash with resource ids.
                lanButton.setId(View.generateViewId());
                lanButton.setText(getString(R.string.opt_listen_lan));
                RadioButton loopbackButton = new RadioButton(this);
                loopbackButton.setId(View.generateViewId());
                loopbackButton.setText(getString(R.string.opt_listen_loopback));
                listenGroup.addView(lanButton);
                listenGroup.addView(loopbackButton);
                // Exactly one of the two options is always checked, so this group never starts
                // empty.
                listenGroup.check(lan ? lanButton.getId() : loopbackButton.getId());
                card.addView(listenGroup);

                CheckBox unixSocketBox = new CheckBox(this);
                unixSocketBox.setText(getString(R.string.opt_unix_socket));
                // Shown as checked when the key has never been saved.
                unixSocketBox.setChecked(prefs.prefs.getBoolean("unix_socket", true));
                card.addView(unixSocketBox);

                card.addView(UiViews.createLabel(this, getString(R.string.label_max_connections)));
                // Shows 20 when max_connections has never been saved.
                EditText maxConnectionsField = UiViews.createInputField(this, getString(R.string.label_max_connections), String.valueOf(prefs.prefs.getInt("max_connections", 20)), true);
                card.addView(maxConnectionsField);

                card.addView(UiViews.createLabel(this, getString(R.string.label_shared_buffers)));
                EditText sharedBuffersField = UiViews.createInputField(this, getString(R.string.label_shared_buffers), String.valueOf(prefs.getSharedBuffersMb()), true);
                card.addView(sharedBuffersField);

                // Apply gets the widgets themselves rather than their values, so it reads whatever
                // is entered at tap time. The loopback button is not passed: with only two
                // options, an unchecked lanButton means loopback.
                card.addView(UiViews.createPrimaryButton(this, getString(R.string.action_apply), new ApplySettingsAction(portField, this, lanButton, unixSocketBox, maxConnectionsField, sharedBuffersField)));
                break;
            }
            case 1: {
                // Parallel lists: the button at position i selects the language at position i.
                List languages = Arrays.asList("fa", "en", "ar");
                int[] names = {R.string.lang_fa, R.string.lang_en, R.string.lang_ar};
                String current = prefs.getLanguage();
                RadioGroup languageGroup = new RadioGroup(this);
                ArrayList radioButtons = new ArrayList();
                for (int i = 0; i < names.length; i++) {
                    RadioButton button = new RadioButton(this);
                    button.setId(View.generateViewId());
                    button.setText(getString(names[i]));
                    languageGroup.addView(button);
                    radioButtons.add(button);
                    // If the saved language is none of fa, en or ar, no button is checked and the
                    // group starts empty.
                    if (languages.get(i).equals(current)) {
                        languageGroup.check(button.getId());
                    }
                }
                // The listener is set after the saved language is checked, so building the tab
                // changes nothing.
                languageGroup.setOnCheckedChangeListener(new LanguageRadioListener(radioButtons, languages, this));
                card.addView(languageGroup);
                break;
            }
            case 2: {
                File dataDir = new ServerPaths(this).dataDir;
                boolean any = false;
                // Both files go through the same steps in this fixed order, and any records
                // whether at least one of them existed.
                for (String name : new String[]{"postgresql.conf", "pg_hba.conf"}) {
                    File file = new File(dataDir, name);
                    // Only files of an initialized cluster are offered; creating one in an empty
                    // data directory would make initdb refuse it.
                    if (!file.isFile()) {
                        continue;
                    }
                    any = true;
                    String text;
                    // FileUtils.readText rethrows IOException unchecked, so Throwable is caught
                    // here. A file that exists but cannot be read is shown with empty text instead
                    // of the whole tab failing.
                    try {
                        text = FileUtils.readText(file);
                    } catch (Throwable t) {
                        text = "";
                    }
                    card.addView(UiViews.createHeading(this, name));
                    EditText editor = new EditText(this);
                    editor.setText(text);
                    editor.setTypeface(Typeface.MONOSPACE);
                    editor.setTextSize(12.5f);
                    editor.setGravity(Gravity.TOP | Gravity.START);
                    // The configuration text is forced left to right so its lines keep their order
                    // when the interface language is fa or ar.
                    editor.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    editor.setTextDirection(View.TEXT_DIRECTION_LTR);
                    editor.setBackgroundResource(R.drawable.bg_code);
                    editor.setTextColor(Color.parseColor("#E2E8F0"));
                    editor.setPadding(24, 24, 24, 24);
                    editor.setLayoutParams(UiViews.createLayoutParams(700, 1));
                    card.addView(editor);
                    // Each save button is bound to its own file and editor, so the two files are
                    // saved separately.
                    card.addView(UiViews.createPrimaryButton(this, getString(R.string.action_save), new SaveFileAction(file, editor, this)));
                }
                // Reached when neither file exists, for example in a data directory before initdb
                // has run.
                if (!any) {
                    card.addView(UiViews.createCaption(this, getString(R.string.state_not_initialized)));
                }
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(UiViews.createLayoutParams(0, 3));
                // The restart and reload buttons are added even when no file exists. They differ
                // only in the code given to SettingsAction: 1 for restart, 0 for reload.
                TextView restartButton = UiViews.createPrimaryButton(this, getString(R.string.action_restart), new SettingsAction(this, 1));
                SqlConsoleActivity.setColumnWeight(restartButton, 1.0f);
                row.addView(restartButton);
                TextView reloadButton = UiViews.createGhostButton(this, getString(R.string.action_reload), new SettingsAction(this, 0));
                SqlConsoleActivity.setColumnWeight(reloadButton, 1.0f);
                row.addView(reloadButton);
                card.addView(row);
                break;
            }
            // Covers tab 3 and any other value passed to showTab.
            default: {
                // Codes 2 and 3 of SettingsAction are used for the website and call buttons.
                card.addView(UiViews.createPrimaryButton(this, getString(R.string.action_website), new SettingsAction(this, 2)));
                card.addView(UiViews.createPrimaryButton(this, getString(R.string.action_call), new SettingsAction(this, 3)));
                break;
            }
        }
        root.addView(card);

        // footer with the website and phone, on every tab
        TextView websiteLink = UiViews.createCaption(this, getString(R.string.website_url));
        // The footer is built on every tab; codes 0 and 1 of SettingsClickListener are used for
        // the website and phone links.
        websiteLink.setOnClickListener(new SettingsClickListener(this, 0));
        root.addView(websiteLink);
        TextView phoneLink = UiViews.createCaption(this, getString(R.string.support_phone));
        phoneLink.setOnClickListener(new SettingsClickListener(this, 1));
        root.addView(phoneLink);

        // Runs after every view has been added to root.
        UiViews.applyFonts(root, this);
        setContentView(UiViews.createScrollView(root));
    }

    public final void openWebsite() {
        String url = getString(R.string.website_url);
        try {
            // The website address from resources is parsed as given and opened with ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Without a browser the address is shown instead.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    public final void dialPhone() {
        String phone = getString(R.string.support_phone);
        try {
            // The tel: prefix turns the number into a dial URI. ACTION_DIAL only fills in the
            // dialer and does not place the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (ActivityNotFoundException e) {
            // Without a dialer the number is shown instead.
            Toast.makeText(this, phone, Toast.LENGTH_LONG).show();
        }
    }
}
