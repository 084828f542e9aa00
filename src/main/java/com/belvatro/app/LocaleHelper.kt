package com.belvatro.app

import android.content.Context
import android.content.res.Configuration
import com.belvatro.Prefs
import java.util.Locale

object LocaleHelper {
    // The languages the app offers: Persian, English, Arabic.
    val SUPPORTED = listOf("fa", "en", "ar")

    // Wrap a context with the user's chosen locale (empty pref = leave untouched). Also sets the
    // default locale and the layout direction. Called from BaseActivity.attachBaseContext.
    fun wrap(base: Context): Context {
        val lang = Prefs(base).language
        if (lang.isEmpty()) return base
        // A language the constructor rejects leaves the context unchanged.
        val locale = try { Locale(lang) } catch (t: Throwable) { return base }
        // Changes the process default, so formatting outside this context follows the chosen
        // language too.
        Locale.setDefault(locale)
        // Copied, so the base context's configuration is not modified.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Makes fa and ar lay out right-to-left.
        config.setLayoutDirection(locale)
        return try { base.createConfigurationContext(config) } catch (t: Throwable) { base }
    }
}
