package com.belvatro;

import android.app.Activity;

import com.belvatro.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LicenseServerStub;

/**
 * The README's start: launches MainActivity as the phone would, lets its work run, and prints
 * what the screen then in front shows. The licence server is the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer licenceServer = LicenseServerStub.start(LicenseServerStub.PORT);
        try {
            Licence.pointAtStandIn();
            stubs.AndroidKeyStoreStub.install();
            Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
            Activity main = front;
            Screens.await(() -> main.isFinishing(), 30_000);
            Activity next = Screens.follow(main);
            if (next != null) front = next;
            Screens.await(() -> false, 2_000);
            System.out.println("=== screen in front: " + front.getClass().getName() + " ===");
            System.out.println(Screens.text(front));
        } finally {
            licenceServer.stop(0);
        }
    }
}
