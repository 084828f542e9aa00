package com.belvatro

import android.content.Context
import android.content.SharedPreferences

/**
 * Key/value prefs (port, external control, LAN access and server settings).
 */
class Prefs(context: Context) {
    /**
     * All settings live in one private preferences file. Every setter uses apply(), so readers see
     * the new value at once, but it reaches disk asynchronously.
     */
    private val sp = context.getSharedPreferences("belvatro", Context.MODE_PRIVATE)

    var port: Int
        get() = sp.getInt("port", 5432)
        set(v) = sp.edit().putInt("port", v).apply()

    var initialPasswordSet: Boolean
        get() = sp.getBoolean("initial_password_set", false)
        set(v) = sp.edit().putBoolean("initial_password_set", v).apply()

    /** Whether external control is allowed. On by default. */
    var allowExternalControl: Boolean
        get() = sp.getBoolean("allow_external_control", true)
        set(v) = sp.edit().putBoolean("allow_external_control", v).apply()

    /** Expose the server on the LAN (otherwise loopback only). Off by default. */
    var allowLan: Boolean
        get() = sp.getBoolean("allow_lan", false)
        set(v) = sp.edit().putBoolean("allow_lan", v).apply()

    /** Also serve a Unix socket. */
    var unixSocket: Boolean
        get() = sp.getBoolean("unix_socket", true)
        set(v) = sp.edit().putBoolean("unix_socket", v).apply()

    /** UI language tag ("" by default). */
    var language: String
        get() = sp.getString("app_language", "") ?: ""
        set(v) = sp.edit().putString("app_language", v).apply()

    // ---- Server settings ----

    var superuserName: String
        get() = sp.getString("superuser", "postgres") ?: "postgres"
        set(v) = sp.edit().putString("superuser", v).apply()

    /**
     * The maxConnections and sharedBuffersMb defaults match the RuntimeConfig defaults, so an
     * untouched install produces the same config either way.
     */
    var maxConnections: Int
        get() = sp.getInt("max_connections", 20)
        set(v) = sp.edit().putInt("max_connections", v).apply()

    /**
     * This is stored as a bare number of megabytes, and runtimeConfig appends the unit, so 16
     * becomes "16MB".
     */
    var sharedBuffersMb: Int
        get() = sp.getInt("shared_buffers_mb", 16)
        set(v) = sp.edit().putInt("shared_buffers_mb", v).apply()

    /** "loopback" (default, localhost only) or "lan" (listen on all interfaces). */
    var listenMode: String
        get() = sp.getString("listen_mode", "loopback") ?: "loopback"
        set(v) = sp.edit().putString("listen_mode", v).apply()

    // ---- RuntimeConfig ----

    fun runtimeConfig(): RuntimeConfig = RuntimeConfig(
        port = port,
        unixSocket = unixSocket,
        listenAddresses = if (listenMode == "lan") "*" else "127.0.0.1",
        maxConnections = maxConnections,
        sharedBuffers = "${sharedBuffersMb}MB",
        logConnections = false
    )

}
