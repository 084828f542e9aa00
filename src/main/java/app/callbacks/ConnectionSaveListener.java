/*
 * Handles the connection form dialog's button by building a new ConnectionConfig from the form
 * fields, saving it through the activity's store and refreshing the list. An existing config
 * supplies its id, so saving an edit keeps that id. Without one, a random UUID is used. Blank
 * fields fall back to defaults before saving, so the stored entry never has an empty database or
 * user.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import app.postgres.PostgresController;

import com.belvatro.app.ConnectionsActivity;

import java.util.UUID;

import runtime.Checks;
import text.StringUtils;

public final class ConnectionSaveListener implements DialogInterface.OnClickListener {

    public final ConnectionConfig config;
    public final EditText nameField;
    public final EditText hostField;
    public final EditText portField;
    public final EditText databaseField;
    public final EditText userField;
    public final EditText passwordField;
    public final ConnectionsActivity activity;
    
    public ConnectionSaveListener(ConnectionConfig config, EditText nameField, EditText hostField, EditText portField, EditText databaseField, EditText userField, EditText passwordField, ConnectionsActivity activity) {
        this.config = config;
        this.nameField = nameField;
        this.hostField = hostField;
        this.portField = portField;
        this.databaseField = databaseField;
        this.userField = userField;
        this.passwordField = passwordField;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        ConnectionConfig connectionConfig = this.config;
        String id;
        // A null config and a config whose id is null both get a fresh UUID.
        if (connectionConfig == null || (id = connectionConfig.id) == null) {
            id = UUID.randomUUID().toString();
            Checks.checkExpression(id, "toString(...)");
        }
        String name = this.nameField.getText().toString();
        // A blank name falls back to the raw host text, which is not trimmed, while the host value
        // itself is trimmed below.
        if (StringUtils.isBlank(name)) {
            name = this.hostField.getText().toString();
        }
        String host = StringUtils.trim(this.hostField.getText().toString()).toString();
        // Empty or unparseable port text, such as "" or "54x", gives DEFAULT_PORT.
        Integer parsedPort = StringUtils.toIntOrNull(this.portField.getText().toString());
        int port = parsedPort != null ? parsedPort.intValue() : PostgresController.DEFAULT_PORT;
        String database = this.databaseField.getText().toString();
        if (StringUtils.isBlank(database)) {
            database = "postgres";
        }
        String user = this.userField.getText().toString();
        if (StringUtils.isBlank(user)) {
            user = "postgres";
        }
        String password = this.passwordField.getText().toString();
        // The password is not checked for blanks: "  " is kept, and only an empty field becomes
        // null.
        if (!(password.length() > 0)) {
            password = null;
        }
        // The last two flags, ssl and local, are passed as false whatever the edited config held.
        ConnectionConfig saved = new ConnectionConfig(id, name, host, port, database, user, password, false, false);
        ConnectionsActivity connectionsActivity = this.activity;
        ConnectionStore connectionStore = connectionsActivity.store;
        if (connectionStore == null) {
            Checks.throwUninitialized("store");
            throw null;
        }
        // store must be set before the dialog can be confirmed; otherwise throwUninitialized
        // raises an error here and nothing is saved.
        connectionStore.saveConnection(saved);
        connectionsActivity.refreshList();
    }
}
