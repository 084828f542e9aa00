/*
 * Runs one of two service actions selected by kind: 0 stops the server and shuts the service down,
 * and any other value restarts it. Both read the service's runtime field, kind 0 also reads prefs,
 * and a null field throws through throwUninitialized.
 */
package app.postgres;

import android.os.Build;
import android.util.Log;

import com.drmasnavi.belvatro.R;
import com.belvatro.PostgresService;

import runtime.Checks;

public final class StopServiceTask implements Runnable {
    public final int kind;
    public final PostgresService service;

    public StopServiceTask(PostgresService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        final PostgresService service = this.service;
        switch (kind) {
            case 0:
                final PostgresController postgresController3 = service.runtime;
                if (postgresController3 == null) {
                    Checks.throwUninitialized("runtime");
                    throw null;
                }
                // The server is stopped before prefs is checked, so a missing prefs throws only
                // after the stop has already happened.
                final ExecResult stopServer = postgresController3.stopServer();
                final StringBuilder sb = new StringBuilder("stop: ");
                sb.append(stopServer.exitCode);
                Log.i("PostgresService", sb.toString());
                final PostgresController postgresController4 = service.runtime;
                if (postgresController4 == null) {
                    Checks.throwUninitialized("runtime");
                    throw null;
                }
                final ServerSettings prefs4 = service.prefs;
                if (prefs4 != null) {
                    // The published status is read back from the controller for the configured
                    // port and paired with the stopped label before the service leaves the
                    // foreground and stops itself.
                    service.publishState(postgresController4.getStatus(prefs4.getPort()), service.getString(R.string.state_stopped), false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ServiceHelper.stopServerForeground(service);
                    } else {
                        service.stopForeground(true);
                    }
                    service.stopSelf();
                    return;
                }
                Checks.throwUninitialized("prefs");
                throw null;
            default:
                // Restart path: nothing is done unless the runtime is installed, and the old
                // server is stopped before bringUp starts it again.
                if (!service.ensureInstalled()) {
                    return;
                }
                final PostgresController postgresController = service.runtime;
                if (postgresController != null) {
                    postgresController.stopServer();
                    service.bringUp();
                    return;
                }
                Checks.throwUninitialized("runtime");
                throw null;
        }
    }
}
