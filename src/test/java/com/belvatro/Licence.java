package com.belvatro;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/** Points the app's licence-server setting at the stand-in on this machine. */
public final class Licence {

    private Licence() {
    }

    public static void pointAtStandIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("belvatro", Context.MODE_PRIVATE).edit()
                .putString("license_server_url", "http://127.0.0.1:" + stubs.LicenseServerStub.PORT)
                .commit();
    }
}
