/*
 * Keeps the embedded PostgreSQL server running as a foreground service. handleCommand turns START,
 * BOOTSTRAP, RESTART and STOP actions into tasks on a single-thread executor, and posts the
 * notification with id 1001 before queuing each one. bringUp guards itself with the busy flag. It
 * installs the distribution when needed, runs initdb on first run, starts the server with pg_ctl,
 * and retries once over TCP only when the Unix socket is refused. Every outcome goes through
 * publishState, which saves the latest message in preferences, refreshes the notification and
 * broadcasts a STATE event. The volatile state field is therefore written on the worker thread and
 * read on the main thread.
 */
package com.belvatro

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.drmasnavi.belvatro.R
import app.postgres.DiagnosisKind
import app.postgres.NamedThreadFactory
import app.postgres.NotificationHelper
import app.postgres.PgStatus
import app.postgres.PostgresController
import app.postgres.RuntimeManager
import app.postgres.ServerSettings
import app.postgres.ServerState
import app.postgres.ServerUtil
import app.postgres.ServiceHelper
import app.postgres.StopServiceTask
import app.postgres.TaskRunnable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that drives the embedded server and serialises start/stop through a
 * single-thread executor (so they never run concurrently).
 *
 * Start-up runs on the executor thread; failures are logged and written to the service log
 * (see [PostgresController.writeServiceLog]).
 */
class PostgresService : Service() {

    companion object {
        private const val TAG = "PostgresService"
    }

    lateinit var runtime: PostgresController
    lateinit var prefs: ServerSettings
    /**
     * One worker thread runs start and stop tasks strictly in the order they arrive.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))

    /**
     * Prevents bringUp from re-entering; its finally block sets this back to false.
     */
    val busy = AtomicBoolean(false)
    @Volatile var state: PgStatus = PgStatus(ServerState.NOT_INSTALLED)
    /**
     * Holds the password from the last start intent until bringUp uses it for initdb. It is
     * cleared when used and when the license check fails.
     */
    @Volatile var pendingPassword: String? = null

    override fun onCreate() {
        super.onCreate()
        // runtime and prefs are lateinit, so they must be set here before any command is handled.
        runtime = PostgresController(this)
        prefs = ServerSettings(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (NotificationHelper.getServerChannel(nm) == null) {
                NotificationHelper.noOp()
                val channel = NotificationHelper.newServerChannel(getString(R.string.channel_name))
                channel.description = getString(R.string.channel_desc)
                NotificationHelper.hideBadge(channel)
                nm.createNotificationChannel(channel)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any exception is logged and written to the service log, and the service stops. Returning
        // non-sticky means the system will not recreate it.
        return try {
            handleCommand(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "onStartCommand failed", t)
            appendLog("FAILED onStartCommand: ${t.message ?: t.toString()}")
            try { stopSelf() } catch (_: Throwable) {}
            START_NOT_STICKY
        }
    }

    fun handleCommand(intent: Intent?): Int {
        val action = intent?.action
        return when (action) {
            "com.belvatro.action.STOP" -> {
                // The notification changes right away, so the stopping text shows before the
                // queued task runs.
                updateNotification(ServerState.STOPPING, getString(R.string.state_stopping))
                executor.execute(StopServiceTask(this, 0))
                START_NOT_STICKY
            }
            "com.belvatro.action.RESTART" -> {
                updateNotification(ServerState.STARTING, getString(R.string.state_starting))
                executor.execute(StopServiceTask(this, 1))
                // RESTART and START return sticky so the system may recreate the service after
                // killing it; STOP and unknown actions do not.
                START_STICKY
            }
            "com.belvatro.action.START", "com.belvatro.action.BOOTSTRAP", null -> {
                // A missing action is treated as a start request.
                val password = intent?.getStringExtra("password")
                // Kept in the field for bringUp's initdb step and also passed to the task
                // directly.
                pendingPassword = password
                updateNotification(ServerState.STARTING, getString(R.string.state_starting))
                executor.execute(TaskRunnable(this, password, 0))
                START_STICKY
            }
            else -> {
                Log.w(TAG, "unknown action: $action")
                // An unknown action re-posts the current state with the default starting text.
                updateNotification(state.state, null)
                START_NOT_STICKY
            }
        }
    }

    // ---- Entry walk ----------------------------------------------------

    fun ensureInstalled(): Boolean {
        // Without a license, the pending password is discarded and the failure is reported. The
        // service stops itself only when no postmaster is alive, so a running server keeps its
        // foreground service. Returning false tells the caller to skip start-up.
        if (!RuntimeManager.INSTANCE.isLicensed(this)) {
            pendingPassword = null
            reportFailure(RuntimeManager.getLicenseRequiredMessage(this), null)
            if (!runtime.isPostmasterAlive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ServiceHelper.stopServerForeground(this)
                } else {
                    @Suppress("DEPRECATION") stopForeground(true)
                }
                stopSelf()
            }
            return false
        }
        return true
    }

    fun bringUp() {
        // A second concurrent call returns at once. The finally block clears the flag, so early
        // returns and exceptions both release it.
        if (!busy.compareAndSet(false, true)) {
            Log.i(TAG, "already busy; ignoring concurrent request")
            return
        }
        try {
            // 1. Ensure the embedded distribution is installed.
            if (!(runtime.hasBinaries() && RuntimeManager.isRuntimeInstalled(this, runtime.paths))) {
                // The current state object is republished, so only the message changes while
                // installing.
                publishState(state, getString(R.string.state_installing), error = false)
                val installed = runtime.installDistribution()
                runtime.writeServiceLog("ensureDistribution -> $installed")
                if (!installed) {
                    reportFailure(
                        getString(R.string.state_install_failed),
                        "could not extract assets/pg into ${runtime.paths.root.absolutePath}",
                    )
                    return
                }
            }
            // 2. Initialise the cluster on first run.
            if (!runtime.isInitialized()) {
                publishState(state, getString(R.string.state_initdb), error = false)
                val password = pendingPassword
                pendingPassword = null // clear from the holder as soon as it has been used
                val dataDir = runtime.paths.dataDir.absolutePath
                // The auth method here is used only for the log line: a null or empty password
                // logs trust, anything else logs scram-sha-256.
                val authMethod = if (password.isNullOrEmpty()) "trust" else "scram-sha-256"
                runtime.writeServiceLog("initdb -D $dataDir (auth=$authMethod, user=${prefs.getSuperuser()})")
                val initdb = runtime.initDatabase(password, prefs.getSuperuser())
                runtime.writeServiceLog("initdb exit=${initdb.exitCode}\n${initdb.combinedOutput()}")
                if (!initdb.isSuccess) {
                    Log.e(TAG, "initdb failed: ${initdb.combinedOutput()}")
                    reportFailure(
                        getString(R.string.state_initdb_failed), initdb.combinedOutput())
                    return
                }
            }
            // 3. Start the server.
            val config = prefs.createConfig()
            runtime.writeServiceLog("pg_ctl start (socket=${config.unixSocket}, listen=${config.listenAddresses})")
            val pgCtl = runtime.startServer(config)
            runtime.writeServiceLog("pg_ctl exit=${pgCtl.exitCode}\n${pgCtl.combinedOutput()}")
            if (!pgCtl.isSuccess) {
                // Diagnose from pg_ctl's output plus the tail of the server log.
                val serverLogTail = PostgresController.readLogTail(
                    runtime.paths.serverLogFile, 64 * 1024)
                val diagnosis = ServerUtil.diagnose(pgCtl, serverLogTail)
                Log.e(TAG, "start failed: ${diagnosis.kind}")
                // The retry runs only while unix_socket is still true. It is saved as false before
                // retrying, so a second SOCKET_DENIED falls through to a plain failure instead of
                // looping, and later starts go straight to TCP.
                if (diagnosis.kind == DiagnosisKind.SOCKET_DENIED &&
                        prefs.prefs.getBoolean("unix_socket", true)) {
                    // Unix socket denied: retry once with TCP only.
                    Log.w(TAG, "Unix socket denied; retrying with TCP only")
                    prefs.prefs.edit().putBoolean("unix_socket", false).apply()
                    runtime.writeServiceLog("retry pg_ctl start with TCP only")
                    // createConfig is called again so the new config picks up the unix_socket
                    // change just saved.
                    val retry = runtime.startServer(prefs.createConfig())
                    runtime.writeServiceLog(
                        "pg_ctl retry exit=${retry.exitCode}\n${retry.combinedOutput()}")
                    if (retry.isSuccess) {
                        publishState(runtime.getStatus(prefs.getPort()), null, error = false)
                        return
                    }
                    reportFailure(getString(R.string.state_start_failed), retry.combinedOutput())
                    return
                }
                reportFailure(getString(R.string.state_start_failed), diagnosis.raw)
                return
            }
            run {
                // The readiness result is only logged; the status below is published whatever it
                // returns.
                val ready = PostgresController.isServerReady(runtime, config.port)
                runtime.writeServiceLog("pg_isready -> $ready")
            }
            // The status is queried with prefs.getPort() rather than config.port.
            publishState(runtime.getStatus(prefs.getPort()), null, error = false)
        } catch (t: Throwable) {
            Log.e(TAG, "bringUp failed", t)
            // Any unexpected exception is reported as a start failure with its message, or with
            // the exception text when the message is null.
            reportFailure(getString(R.string.state_start_failed), t.message ?: t.toString())
        } finally {
            busy.set(false)
        }
    }

    fun reportFailure(headline: String, detail: String?) {
        // Headline "Start failed" with detail "  port in use\n" gives "Start failed\nport in use".
        // A null or blank detail leaves only the headline. The state object is kept and only
        // flagged as an error.
        var msg = headline
        if (!detail.isNullOrBlank()) msg += "\n" + detail.trim()
        appendLog("FAILED $msg")
        publishState(state, msg, error = true)
    }

    // ---- State broadcasting --------------------------------------------

    fun publishState(status: PgStatus, message: String?, error: Boolean) {
        // The state is stored first, so later failure reports republish this status.
        state = status
        // An explicit message overrides the default text. The RUNNING text takes the port as its
        // format argument.
        val msg = message ?: when (status.state) {
            ServerState.NOT_INSTALLED -> getString(R.string.state_not_installed)
            ServerState.NOT_INITIALIZED -> getString(R.string.state_not_initialized)
            ServerState.STOPPED -> getString(R.string.state_stopped)
            ServerState.STARTING -> getString(R.string.state_starting)
            ServerState.RUNNING -> getString(R.string.state_running, status.port)
            ServerState.STOPPING -> getString(R.string.state_stopping)
            ServerState.CRASHED -> getString(R.string.state_crashed)
        }
        // Both values are written with apply, which saves asynchronously.
        prefs.prefs.edit().putString("last_service_message", msg).apply()
        prefs.prefs.edit().putBoolean("last_service_message_error", error).apply()
        updateNotification(status.state, msg)
        sendBroadcast(Intent("com.belvatro.event.STATE").apply {
            setPackage(packageName)
            putExtra("status", status.state.name)
            putExtra("message", msg)
            // The pid is sent as -1 when the status has none.
            putExtra("pid", status.pid ?: -1)
            putExtra("port", status.port)
            putExtra("error", error)
        })
    }

    fun appendLog(line: String) {
        Log.e(TAG, line)
        // Failures while writing the service log are ignored, so error reporting itself cannot
        // throw.
        try { runtime.writeServiceLog(line) } catch (_: Throwable) {}
    }

    fun updateNotification(status: ServerState, message: String?) {
        val text = message ?: getString(R.string.state_starting)
        val pending = PendingIntent.getActivity(
            this, 0,
            Intent().setClassName(packageName, "com.belvatro.app.MainActivity"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The Stop button sends a STOP intent back to this service.
        val stopPending = PendingIntent.getService(
            this, 1,
            Intent(this, PostgresService::class.java).setAction("com.belvatro.action.STOP"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.serverNotification(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        builder
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(status == ServerState.RUNNING || status == ServerState.STARTING)
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
        if (status == ServerState.RUNNING || status == ServerState.STARTING) {
            builder.addAction(Notification.Action.Builder(
                null, getString(R.string.action_stop), stopPending,
            ).build())
        }
        // Every update goes through startForeground with id 1001, which both replaces the
        // notification and keeps the service in the foreground.
        val notif = builder.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1001, notif)
        } else {
            startForeground(1001, notif)
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // Unlike shutdownNow, shutdown lets tasks already queued finish instead of interrupting
        // them.
        executor.shutdown()
        super.onDestroy()
    }
}
