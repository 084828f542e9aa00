package app.postgres

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences

/** Server settings stored in the "belvatro" preferences. */
class ServerSettings(context: Context) {
    @JvmField val prefs: SharedPreferences = context.getSharedPreferences("belvatro", Context.MODE_PRIVATE)

    init {
        // One-time migration: drop a stored shared_buffers_mb of 16 so the
        // computed default applies again.
        if (!prefs.getBoolean("tuning_v2", false)) {
            if (prefs.getInt("shared_buffers_mb", -1) == 16) {
                prefs.edit().remove("shared_buffers_mb").apply()
            }
            prefs.edit().putBoolean("tuning_v2", true).apply()
        }
    }

    /** Stored app language, or "" if none is set. */
    fun getLanguage(): String = prefs.getString("app_language", "") ?: ""

    fun getPort(): Int = prefs.getInt("port", PostgresController.DEFAULT_PORT)

    // ---- Resource tuning ----

    /** Total device RAM in MB (read from ActivityManager); 0 if unknown. */
    @JvmField val totalMemMb: Int = try {
        val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        (mi.totalMem / (1024L * 1024L)).toInt()
    } catch (_: Throwable) {
        0
    }

    private val defaultSharedBuffersMb: Int = when {
        totalMemMb in 1..2047 -> 32
        totalMemMb in 2048..4095 -> 64
        totalMemMb >= 4096 -> 128
        else -> 32
    }

    /** PostgreSQL shared_buffers in MB; the default scales with device RAM. */
    fun getSharedBuffersMb(): Int = prefs.getInt("shared_buffers_mb", defaultSharedBuffersMb)

    fun getSuperuser(): String = prefs.getString("superuser", "postgres") ?: "postgres"

    fun createConfig(): RuntimeConfig =
        RuntimeConfig(
            getPort(),
            prefs.getBoolean("unix_socket", true),
            if (prefs.getString("listen_mode", "loopback") ?: "loopback" == "lan") {
                "*"
            } else {
                "127.0.0.1"
            },
            prefs.getInt("max_connections", 20),
            "${getSharedBuffersMb()}MB",
            totalMemMb,
            // Defaults mask: nothing defaulted (logConnections is always off).
            32,
        )
}
