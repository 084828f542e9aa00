package com.belvatro.app;

import android.content.Context;

import app.postgres.ConnectionStore;
import app.postgres.PostgresController;
import app.postgres.ServerSettings;

import com.belvatro.LocalServer;
import com.belvatro.PostgresService;

import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

/**
 * One local server (with a password) for the tests of a class. Robolectric gives each test a fresh
 * app, so each later test's app is put back where the program leaves it after its first start:
 * distribution installed, port setting, and the local connection's password saved as
 * TaskRunnable 0 saves it (sealed by the key store stand-in). The class stops it in @AfterClass.
 */
final class SharedServer {
    static final String PASSWORD = "s3cret-pw";
    private static PostgresService service;
    private static int port;

    private SharedServer() {
    }

    /** Returns true when this call started the server. */
    static boolean attach() {
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        boolean started = service == null;
        if (started) {
            service = LocalServer.start(PASSWORD);
            port = new ServerSettings(context).getPort();
        } else {
            new ServerSettings(context).prefs.edit().putInt("port", port).commit();
            new PostgresController(context).installDistribution();
        }
        new ConnectionStore(context, 0).saveLocalPassword(PASSWORD);
        return started;
    }

    static int port() {
        return port;
    }

    static void stop() {
        if (service != null) service.runtime.stopServer();
        service = null;
    }
}
