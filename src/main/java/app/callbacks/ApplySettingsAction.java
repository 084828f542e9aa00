/*
 * Reads the port, listen mode, Unix-socket, connection-limit and shared-buffer fields, limits each
 * number to a fixed range or falls back to a default when the text is not an integer, and stores
 * every value in the activity's preferences with its own edit-and-apply. It then confirms with a
 * toast, asks PostgresService to restart, and switches the settings screen to tab 0. The
 * preference writes come before the restart request so the restarted service can read the new
 * values.
 */
package app.callbacks;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.drmasnavi.belvatro.R;
import com.belvatro.PostgresService;
import com.belvatro.app.SettingsActivity;

import kotlin.Unit;
import functions.Action;
import kotlin.text.StringsKt;

import app.postgres.PostgresController;
import app.postgres.ServerUtil;

/**
 * Applies the network/connection settings to prefs, shows a toast, restarts the service and returns to tab 0.
 */
public final class ApplySettingsAction implements Action {

    public final EditText portField;
    public final SettingsActivity activity;
    public final RadioButton listenModeField;
    public final CheckBox unixSocketField;
    public final EditText maxConnectionsField;
    public final EditText sharedBuffersField;

    public ApplySettingsAction(EditText portField, SettingsActivity activity, RadioButton listenModeField, CheckBox unixSocketField, EditText maxConnectionsField, EditText sharedBuffersField) {
        this.portField = portField;
        this.activity = activity;
        this.listenModeField = listenModeField;
        this.unixSocketField = unixSocketField;
        this.maxConnectionsField = maxConnectionsField;
        this.sharedBuffersField = sharedBuffersField;
    }

    @Override
    public final Object invoke() {

        Integer parseIntOrNull = StringsKt.toIntOrNull(this.portField.getText().toString());
        // Empty or non-numeric text gives PostgresController.DEFAULT_PORT; a parsed number is
        // limited to 1–65535 by ServerUtil.clampInt.
        int port = parseIntOrNull != null ? ServerUtil.clampInt(parseIntOrNull, 1, 65535) : PostgresController.DEFAULT_PORT;
        SettingsActivity settings = this.activity;
        settings.prefs.prefs.edit().putInt("port", port).apply();
        // Only these two strings are written: "lan" when the radio button is checked, "loopback"
        // otherwise.
        String nv = this.listenModeField.isChecked() ? "lan" : "loopback";
        settings.prefs.prefs.edit().putString("listen_mode", nv).apply();
        boolean v = this.unixSocketField.isChecked();
        settings.prefs.prefs.edit().putBoolean("unix_socket", v).apply();
        Integer conn = StringsKt.toIntOrNull(this.maxConnectionsField.getText().toString());
        // An unparsable count stores 20, not the previously saved value; a parsed one is limited
        // to 1–500.
        int maxConnections = conn != null ? ServerUtil.clampInt(conn, 1, 500) : 20;
        settings.prefs.prefs.edit().putInt("max_connections", maxConnections).apply();
        Integer sb = StringsKt.toIntOrNull(this.sharedBuffersField.getText().toString());
        int sharedBuffersMb;
        if (sb != null) {
            sharedBuffersMb = ServerUtil.clampInt(sb, 4, 512);
        } else {
            // Without an explicit value, size the buffers from the device's memory.
            int totalMemMb = settings.prefs.totalMemMb;
            // An unknown or non-positive size, or anything under 2048 MB, gives 32; 2048 to 4095
            // gives 64; 4096 or more gives 128, so a 3000 MB device gets 64 MB of shared buffers.
            sharedBuffersMb = totalMemMb <= 0 || totalMemMb < 2048 ? 32 : totalMemMb < 4096 ? 64 : 128;
        }
        settings.prefs.prefs.edit().putInt("shared_buffers_mb", sharedBuffersMb).apply();
        Toast.makeText(settings, settings.getString(R.string.msg_applied), Toast.LENGTH_SHORT).show();
        // The RESTART action makes the service pick up the settings just stored.
        settings.startService(new Intent(settings, PostgresService.class).setAction("com.belvatro.action.RESTART"));
        settings.showTab(0);
        return Unit.INSTANCE;
    }
}
