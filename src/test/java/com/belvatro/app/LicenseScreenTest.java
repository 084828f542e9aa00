/*
 * Drives the licence screen under Robolectric against an HTTP stub that is started fresh before
 * each test and stopped after it. Each test opens the screen through open(), which waits until the
 * software id is loaded. It then presses labelled buttons through Screens.click and reads the
 * message text, the owner field and the busy flag. The id's persistence is checked both in a file
 * under the app's files directory and in shared preferences. The network paths are checked against
 * the request the stub last recorded, or against a server that has already been stopped.
 */
package com.belvatro.app;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belvatro.Licence;
import com.belvatro.Screens;
import com.drmasnavi.belvatro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.LicenseServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenseScreenTest {

    /**
     * Matches a lowercase 8-4-4-4-12 hex id; String.matches requires the whole id to fit, not just
     * a part of it.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private HttpServer licenceServer;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The id file and the pgdSoftwareId preference are the two copies of the id; the tests read
     * and edit both directly.
     */
    private final File idFile = new File(app.getFilesDir(), ".pgd_software_id");
    private final SharedPreferences prefs = app.getSharedPreferences("belvatro", Context.MODE_PRIVATE);

    @Before
    public void startLicenceServer() throws Exception {
        // Each test gets its own stub and a cleared lastRequest, so a request assertion can only
        // see traffic from that test.
        licenceServer = LicenseServerStub.start(LicenseServerStub.PORT);
        LicenseServerStub.lastRequest = null;
        Licence.pointAtStandIn();
    }

    @After
    public void stopLicenceServer() {
        // The null check is needed because serverDownShowsItIsUnavailable stops the server itself
        // and clears this field.
        if (licenceServer != null) licenceServer.stop(0);
    }

    private LicenseActivity open() {
        // The target_activity extra carries MainActivity's class name as a string.
        Intent intent = new Intent(app, LicenseActivity.class).putExtra("target_activity", MainActivity.class.getName());
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        // The id may arrive after setup returns, so open() polls for up to 10 seconds until it is
        // non-empty and fails the test otherwise.
        assertTrue(Screens.await(() -> !screen.softwareId.isEmpty(), 10_000));
        return screen;
    }

    private static void type(LicenseActivity screen, String keys) {
        // Each character is pressed as the keypad button with that label; in these tests "<" acts
        // as the delete key.
        for (char key : keys.toCharArray()) Screens.click(screen, String.valueOf(key));
    }

    private static String message(LicenseActivity screen) {
        return screen.messageView.getText().toString();
    }

    private static String owner(LicenseActivity screen) {
        return screen.ownerField.getText().toString();
    }

    @Test
    public void softwareIdIsCreatedOnceKeptAndShown() throws Exception {
        LicenseActivity first = open();
        String id = first.softwareId;
        assertTrue(id.matches(UUID));
        assertTrue(Screens.text(first).contains(id));
        // The file must hold exactly the id, with no trailing newline, because readString has to
        // equal it.
        assertEquals(id, Files.readString(idFile.toPath()));
        assertEquals(id, prefs.getString("pgdSoftwareId", null));
        // A second open must reuse the stored id rather than generate a new UUID.
        assertEquals(id, open().softwareId);
    }

    @Test
    public void theFileWinsAndPrefsRestoreALostFile() throws Exception {
        String id = open().softwareId;
        String other = "00000000-0000-4000-8000-000000000001";
        prefs.edit().putString("pgdSoftwareId", other).commit();
        // While the file exists, its id wins over a different value placed in the preferences.
        assertEquals(id, open().softwareId);
        assertTrue(idFile.delete());
        // With the file deleted, the preference value is used and written back to a new file.
        assertEquals(other, open().softwareId);
        assertEquals(other, Files.readString(idFile.toPath()));
    }

    @Test
    public void copyPutsTheIdOnTheClipboard() {
        LicenseActivity screen = open();
        Screens.click(screen, app.getString(R.string.action_copy_id));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(screen.softwareId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.license_id_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keypadTakesElevenDigitsAndDeletes() {
        LicenseActivity screen = open();
        // Delete on an empty field does nothing, and typing 12 digits keeps only the first 11:
        // "091234567890" becomes "09123456789".
        type(screen, "<");
        assertEquals("", owner(screen));
        type(screen, "091234567890");
        assertEquals("09123456789", owner(screen));
        type(screen, "<<");
        // Two deletes remove one character each, taking 11 characters down to 9.
        assertEquals("091234567", owner(screen));
    }

    @Test
    public void requestSendsIdAndOwnerShowsTheRefusalAndIsBusyMeanwhile() {
        LicenseActivity screen = open();
        type(screen, "0912");
        Screens.click(screen, app.getString(R.string.action_request_license));
        assertTrue(screen.busy);
        assertEquals(app.getString(R.string.license_requesting), message(screen));
        type(screen, "5<");
        Screens.click(screen, app.getString(R.string.action_verify_license));
        // While busy, the keypad presses "5<" and the verify button are all ignored, so the owner
        // stays "0912" and the message is unchanged.
        assertEquals("0912", owner(screen));
        assertEquals(app.getString(R.string.license_requesting), message(screen));

        assertTrue(Screens.await(() -> !screen.busy, 30_000));
        // The stub refuses with status 403, and the screen shows that exact text.
        assertEquals("درخواست مجوز ناموفق بود (403).", message(screen));
        String sent = LicenseServerStub.lastRequest;
        // The request line must name RequestLicense, and the JSON body must carry the id as
        // serialNumber and the typed digits as owner.
        assertTrue(sent, sent.contains("/RequestLicense ") && sent.contains("\"serialNumber\":\"" + screen.softwareId + "\"") && sent.contains("\"owner\":\"0912\""));
        type(screen, "5");
        // Typing after the request has finished clears the message.
        assertEquals("", message(screen));
    }

    @Test
    public void verifyShowsNotValidWithTheOwner() {
        LicenseActivity screen = open();
        Screens.click(screen, app.getString(R.string.action_verify_license));
        assertEquals(app.getString(R.string.license_verifying), message(screen));
        assertTrue(Screens.await(() -> !screen.busy, 30_000));
        // The not-valid message is formatted with this fixed text as its argument.
        assertEquals(app.getString(R.string.license_not_valid, "نامشخص"), message(screen));
        assertTrue(LicenseServerStub.lastRequest.contains("VerifyOnlineSerial?input=" + screen.softwareId));
        // A not-valid answer leaves the licence screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void serverDownShowsItIsUnavailable() {
        // The server is stopped before the screen opens, so both actions meet a closed port.
        licenceServer.stop(0);
        licenceServer = null;
        LicenseActivity screen = open();
        for (int action : new int[]{R.string.action_request_license, R.string.action_verify_license}) {
            Screens.click(screen, app.getString(action));
            assertTrue(Screens.await(() -> !screen.busy, 30_000));
            assertEquals("127.0.0.1 در دسترس نیست.", message(screen));
            // The message is cleared between the two actions, so the second assertion cannot pass
            // on text left by the first.
            screen.messageView.setText("");
        }
    }
}
