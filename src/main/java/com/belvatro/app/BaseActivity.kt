package com.belvatro.app

import android.app.Activity
import android.content.Context

// Base activity. attachBaseContext wraps the context so every screen shows in the
// user's chosen language.
open class BaseActivity : Activity() {
    /**
     * Runs before onCreate, so resources read by any screen already resolve in the chosen
     * language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }
}
