/*
 * Each method passes its arguments straight through to one platform call and returns that call's
 * result. The calls are stopping a foreground service, registering a broadcast receiver with
 * flags, creating a notification channel, and creating a notification builder bound to a channel
 * id.
 */
package com.belvatro

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.belvatro.app.MainActivity

/**
 * Thin wrappers around platform calls. stopForeground(Int) needs API 24, and the other three need
 * API 26, so callers must check the SDK version first.
 */
internal object PlatformCalls {
    fun noOp() {
    }

    /**
     * The flags go unchanged to Service.stopForeground(int), which decides whether the
     * notification is removed.
     */
    fun stopForeground(
        service: PostgresService,
        flags: Int
    ) {
        service.stopForeground(flags)
    }

    /**
     * Returns whatever the platform returns, which is the sticky Intent matching the filter, or
     * null when there is none.
     */
    fun registerReceiver(
        activity: MainActivity,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int
    ): Intent? {
        return activity.registerReceiver(receiver, filter, flags)
    }

    fun newNotificationChannel(
        id: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    fun newNotificationBuilder(
        context: Context,
        channelId: String
    ): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    fun noOp1() {
    }
}
