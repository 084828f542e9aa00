/*
 * Base activity that applies the language saved in ServerSettings before the activity uses its
 * context. It does this by swapping the base context for one configured with that locale and its
 * layout direction. An empty language, a locale that fails to build or a failed configuration
 * context each leave the original context in place.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import app.postgres.ServerSettings;

import java.util.Locale;

import runtime.Checks;

public abstract class LocalizedActivity extends Activity {

    public LocalizedActivity() {
    }

    @Override // android.content.ContextWrapper
    public final void attachBaseContext(Context context) {
        Checks.checkParameter(context, "newBase");
        String language = new ServerSettings(context).getLanguage();
        if (language.length() != 0) {
            Locale locale;
            try {
                locale = new Locale(language);
            } catch (Throwable th) {
                locale = null;
            }
            // Without a usable locale the original context is kept.
            if (locale != null) {
                // This also changes the process-wide default locale, which affects formatting done
                // outside this context.
                Locale.setDefault(locale);
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);
                try {
                    context = context.createConfigurationContext(configuration);
                } catch (Throwable th) {
                    // Keep the original context.
                }
            }
        }
        super.attachBaseContext(context);
    }
}
