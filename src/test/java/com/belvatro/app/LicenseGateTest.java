package com.belvatro.app;

import android.app.Activity;
import android.content.Intent;

import com.belvatro.Licence;
import com.belvatro.Screens;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LicenseServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {

    private HttpServer licenceServer;

    @Before
    public void startLicenceServer() throws Exception {
        licenceServer = LicenseServerStub.start(LicenseServerStub.PORT);
        Licence.pointAtStandIn();
    }

    @After
    public void stopLicenceServer() {
        licenceServer.stop(0);
    }

    @Test
    public void startWithoutLicenceEndsOnLicenceScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.await(main::isFinishing, 30_000));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getStringExtra("target_activity"));
    }
}
