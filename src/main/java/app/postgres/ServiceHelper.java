/*
 * Static helpers that look up a package uid and take either service out of the foreground.
 */
package app.postgres;

import android.app.Service;
import android.content.pm.PackageManager;

import com.belvatro.BackupRestoreService;
import com.belvatro.PostgresService;

public abstract class ServiceHelper
{
    /**
     * Returns the uid for pkg. A checked lookup failure is rethrown unchanged through the generic
     * cast in rethrow, so callers need no throws clause.
     */
    public static int getUid(PackageManager pm, String pkg)
    {
        try
        { return pm.getPackageUid(pkg, 0); }
        catch (Throwable e)
        { throw rethrow(e); }
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the service's ongoing notification.
     */
    public static void stopServerForeground(PostgresService s)
    { s.stopForeground(Service.STOP_FOREGROUND_REMOVE); }

    public static void stopBackupForeground(BackupRestoreService s)
    { s.stopForeground(Service.STOP_FOREGROUND_REMOVE); }

    /** Rethrows any throwable unchanged without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    { throw (T) thrown; }
}
