/*
 * Gathers static wrappers for notification builders and channels, plus a few Android calls made
 * for the activities and services. Channels use one of two fixed ids, one for backup work and one
 * for the server, and both are created with low importance. The get methods return null until a
 * channel with that id has been registered with the NotificationManager, so it must first be made
 * with the matching new method and then registered.
 */
package app.postgres;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belvatro.BackupRestoreService;
import com.belvatro.PostgresService;
import com.belvatro.app.MainActivity;
import com.belvatro.control.ControlActivity;

public abstract class NotificationHelper
{
    public static Notification.Builder backupNotification(final BackupRestoreService service) {

        // The builder is tied to the backup channel id, so that channel should exist before the
        // notification is posted.
        return new Notification.Builder(service, "belvatro.backup");
    }

    public static Notification.Builder serverNotification(final PostgresService service) {

        return new Notification.Builder(service, "belvatro.server");
    }

    public static NotificationChannel getBackupChannel(final NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("belvatro.backup");
    }

    public static NotificationChannel newBackupChannel(final String name) {
        return new NotificationChannel("belvatro.backup", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void noOp() {
    }

    public static void hideBadge(final NotificationChannel notificationChannel) {
        // Stops the channel's notifications from showing a launcher badge.
        notificationChannel.setShowBadge(false);
    }

    public static void registerReceiver(final MainActivity activity, final BroadcastReceiver receiver, final IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundService(final ControlActivity activity, final Intent intent) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        activity.startForegroundService(intent);
    }

    public static void destroyForcibly(final Process process) {
        // Kills the process without waiting for it to exit.
        process.destroyForcibly();
    }

    public static NotificationChannel getServerChannel(final NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("belvatro.server");
    }

    public static NotificationChannel newServerChannel(final String name) {
        return new NotificationChannel("belvatro.server", name, NotificationManager.IMPORTANCE_LOW);
    }
}
