/*
 * Runs one backup or restore job at a time as a foreground service. onStartCommand routes each
 * action intent to startJob, which claims the busy flag and saves the job's first snapshot through
 * PostgresController. startJob then posts the foreground notification with id 1002 and hands a
 * BackupJob to the single-thread executor. Progress comes back through updateProgress, which
 * rewrites the saved snapshot and calls showProgress to refresh that same notification and
 * broadcast the state to the app's own package. The busy, cancelled, jobId and kind fields are
 * public, and the job is given the service instance itself; a cancel request only sets a flag.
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
import app.postgres.BackupJob
import app.postgres.DownloadSnapshot
import app.postgres.NamedThreadFactory
import app.postgres.NotificationHelper
import app.postgres.PostgresController
import app.postgres.ServerSettings
import app.postgres.ServiceHelper
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Background service that runs backup and restore jobs on a single-thread executor.
 *
 * Job progress is kept as a [DownloadSnapshot], shown in a notification and emitted as the
 * `com.belvatro.event.BACKUP_PROGRESS` broadcast.
 */
class BackupRestoreService : Service() {

    companion object {
        private const val TAG = "BackupRestoreService"
    }

    /**
     * A single worker thread means queued tasks run one after another and never overlap.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))

    /**
     * startJob claims this with compareAndSet, so a BACKUP or RESTORE that arrives while it is
     * true is logged and dropped.
     */
    @JvmField val busy = AtomicBoolean(false)
    /**
     * Cancellation only sets this flag. startJob resets it to false for each new job, so a CANCEL
     * left over from an earlier job does not stop the next one.
     */
    @JvmField val cancelled = AtomicBoolean(false)
    /**
     * Taken from the intent's job_id extra, or a random UUID when the extra is absent.
     */
    var jobId: String = ""
    /**
     * Holds "backup" or "restore", as passed from onStartCommand.
     */
    @JvmField var kind: String = ""

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O. The channel is created only when the
        // lookup finds none, so creating the service again does not rebuild it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (NotificationHelper.getBackupChannel(nm) == null) {
                NotificationHelper.noOp()
                val channel = NotificationHelper.newBackupChannel(getString(R.string.backup_channel_name))
                channel.description = getString(R.string.backup_channel_desc)
                NotificationHelper.hideBadge(channel)
                nm.createNotificationChannel(channel)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * shutdownNow interrupts the worker thread and drops queued tasks, so destroying the service
     * does not wait for a running job.
     */
    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without an intent there is no action to dispatch.
        if (intent == null) return START_NOT_STICKY
        try {
            when (intent.action) {
                "com.belvatro.action.BACKUP" -> startJob("backup", intent)
                "com.belvatro.action.RESTORE" -> startJob("restore", intent)
                "com.belvatro.action.CANCEL" -> {
                    // The running task is not interrupted here; it has to notice the flag itself.
                    cancelled.set(true)
                    Log.i(TAG, "cancel requested")
                }
                else -> Log.w(TAG, "unknown action: ${intent.action}")
            }
        } catch (t: Throwable) {
            // Any failure during dispatch, including one thrown by startJob, stops the service.
            // stopSelf is wrapped too, so this handler cannot throw.
            Log.e(TAG, "onStartCommand failed", t)
            try { stopSelf() } catch (_: Throwable) {}
        }
        return START_NOT_STICKY
    }

    fun startJob(kind: String, intent: Intent) {
        // The check and the claim happen in one atomic step, so two start intents arriving
        // together cannot both get past it.
        if (!busy.compareAndSet(false, true)) {
            Log.w(TAG, "a backup/restore job is already running; ignoring")
            return
        }
        // These fields are written before the job is queued, so the job sees this job's kind and
        // id.
        this.kind = kind
        jobId = intent.getStringExtra("job_id") ?: UUID.randomUUID().toString()
        cancelled.set(false)
        // Defaults: the database is "postgres", the user comes from the saved settings, the
        // password may stay null, and the options list is empty.
        val database = intent.getStringExtra("database") ?: "postgres"
        val superuser = intent.getStringExtra("user") ?: ServerSettings(this).getSuperuser()
        val password = intent.getStringExtra("password")
        val options = intent.getStringArrayListExtra("options") ?: arrayListOf()

        // Persist the initial job state, post the foreground notification,
        // then hand off to the executor.
        val controller = PostgresController(this)
        // The snapshot is saved first, so loadJobState returns this job's kind and database for
        // the title below and for later updateProgress calls.
        controller.saveJobState(DownloadSnapshot(jobId, kind, database, "", 0))

        // The title comes from reading back the saved state rather than the kind parameter.
        val title = if (controller.loadJobState().kind == "restore") {
            getString(R.string.backup_notif_restore)
        } else {
            getString(R.string.backup_notif_backup)
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.backupNotification(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // The bar is indeterminate (max 100, value 0, indeterminate true) because no size is known
        // while the job is queued.
        val notification = builder
            .setContentTitle(title)
            .setContentText(getString(R.string.backup_phase_queued))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .build()
        // This uses the same id 1002 as showProgress, so later updates replace this notification
        // instead of adding a second one.
        startForeground(1002, notification)

        // The password goes straight to the job and is not kept in a field of this service.
        executor.execute(BackupJob(this, intent, controller, database, superuser, options, password))
    }

    // ---- Notification + broadcast --------------------------------------------------

    fun showProgress(state: DownloadSnapshot) {
        // Builds the notification from a snapshot and then broadcasts every field of that
        // snapshot.
        val title = if (state.kind == "restore") {
            getString(R.string.backup_notif_restore)
        } else {
            getString(R.string.backup_notif_backup)
        }
        // A non-blank message is shown as it is. Otherwise the phase maps to a string followed by
        // " · " and the database, so "dumping" on database "shop" gives the dumping text plus " ·
        // shop". Unknown phases fall back to the queued text.
        val text = if (state.message.isBlank()) when (state.phase) {
            "queued" -> getString(R.string.backup_phase_queued)
            "dumping" -> getString(R.string.backup_phase_dumping)
            "copying" -> getString(R.string.backup_phase_copying)
            "restoring" -> getString(R.string.backup_phase_restoring)
            "done" -> getString(R.string.backup_phase_done)
            "error" -> getString(R.string.backup_phase_error)
            "cancelled" -> getString(R.string.backup_phase_cancelled)
            else -> getString(R.string.backup_phase_queued)
        } + " · ${state.database}" else state.message

        // Tapping the notification opens MainActivity by class name. FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and later.
        val pending = PendingIntent.getActivity(
            this, 0,
            Intent().setClassName(packageName, "com.belvatro.app.MainActivity"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.backupNotification(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // The notification is ongoing only while the job runs, so a finished job's notification
        // can be swiped away.
        builder
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(state.running)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
        // A negative percent is treated as unknown. For example, -1 gives value 0 with an
        // indeterminate bar, while 42 gives a determinate bar at 42. When not running, no bar is
        // set.
        if (state.running) {
            builder.setProgress(100, state.percent().takeIf { it >= 0 } ?: 0, state.percent() < 0)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notifying id 1002 replaces the notification posted by startForeground.
        nm.notify(1002, builder.build())

        sendBroadcast(Intent("com.belvatro.event.BACKUP_PROGRESS").apply {
            // Limiting the broadcast to this package keeps the progress extras, including the uri,
            // inside the app.
            setPackage(packageName)
            putExtra("job_id", state.id)
            putExtra("kind", state.kind)
            putExtra("database", state.database)
            putExtra("phase", state.phase)
            putExtra("bytes", state.bytes)
            putExtra("total", state.totalBytes)
            putExtra("percent", state.percent())
            putExtra("running", state.running)
            putExtra("done", state.done)
            putExtra("success", state.success)
            putExtra("message", state.message)
            putExtra("uri", state.uri)
        })
    }

    /**
     * Reads the current snapshot and saves a copy with the new phase and byte counts. It then
     * reloads the snapshot, so showProgress displays exactly what was persisted.
     */
    fun updateProgress(controller: PostgresController, phase: String, bytes: Long, totalBytes: Long) {
        val current = controller.loadJobState()
        // The message is blanked so the notification shows the phase text rather than an earlier
        // message.
        // Mask 128|256|512|1024 keeps uri, running, done and success.
        controller.saveJobState(DownloadSnapshot.copy(current, phase, bytes, totalBytes, "", current.uri, current.success, 0x780))
        showProgress(controller.loadJobState())
    }

    /**
     * On Android N and later this delegates to ServiceHelper. Older releases use the deprecated
     * boolean form, where true also removes the notification.
     */
    fun stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceHelper.stopBackupForeground(this)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }
}
