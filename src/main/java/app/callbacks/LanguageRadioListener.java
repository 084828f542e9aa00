/*
 * Maps the checked radio button back to a language code and saves it. radioButtons and languages
 * are parallel lists: the position of the button whose id equals checkedId picks the language at
 * the same position. When that differs from the stored language, it is saved under app_language, a
 * toast is shown and the activity recreates itself.
 */
package app.callbacks;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.SettingsActivity;

import app.postgres.ServerSettings;
import runtime.Checks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Applies the language selected in the settings radio group. */
public final class LanguageRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final ArrayList radioButtons;
    public final List languages;
    public final SettingsActivity activity;

    public LanguageRadioListener(ArrayList radioButtons, List languages, SettingsActivity activity) {
        this.radioButtons = radioButtons;
        this.languages = languages;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Linear search for the checked id. For example, with buttons for en and fa and the second
        // one checked, foundIndex becomes 1; no match leaves -1 and nothing happens.
        Iterator iterator = radioButtons.iterator();
        int index = 0;
        int foundIndex = -1;
        while (true) {
            if (!iterator.hasNext()) {
                foundIndex = -1;
                break;
            }
            Object next = iterator.next();
            if (((RadioButton) next).getId() == checkedId) {
                foundIndex = index;
                break;
            }
            index++;
        }
        if (foundIndex >= 0) {
            String language = (String) languages.get(foundIndex);
            SettingsActivity settingsActivity = this.activity;
            ServerSettings prefs = settingsActivity.prefs;
            if (prefs == null) {
                Checks.throwUninitialized("prefs");
                throw null;
            }
            // Choosing the language already stored does nothing, which avoids an unneeded
            // recreate.
            if (!Checks.areEqual(language, prefs.getLanguage())) {
                ServerSettings prefs2 = settingsActivity.prefs;
                if (prefs2 == null) {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
                Checks.checkParameter(language, "v");
                // SharedPreferences apply updates the in-memory values at once and writes to disk
                // in the background, so the recreated activity can already read the new language.
                prefs2.prefs.edit().putString("app_language", language).apply();
                Toast.makeText(settingsActivity, settingsActivity.getString(R.string.msg_language_changed), Toast.LENGTH_SHORT).show();
                settingsActivity.recreate();
            }
        }
    }
}
