package com.belvatro;

import android.content.Context;

import app.postgres.ServerSettings;
import app.postgres.StopServiceTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A local server for tests, started the way PostgresService starts it once past its licence
 * check (bringUp on the service), on a free port.
 */
public final class LocalServer {

    private LocalServer() {
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service with the port setting on a free port, without starting anything. */
    public static PostgresService service() {
        Context context = RuntimeEnvironment.getApplication();
        new ServerSettings(context).prefs.edit().putInt("port", freePort()).commit();
        return Robolectric.buildService(PostgresService.class).create().get();
    }

    /** Installs, initialises (with the password, or trust without one) and starts the server. */
    public static PostgresService start(String password) {
        PostgresService service = service();
        service.setPendingPassword(password);
        service.bringUp();
        return service;
    }

    public static void stop(PostgresService service) {
        new StopServiceTask(service, 0).run();
    }
}
