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

/**
 * Builds a connection from the dialog fields and saves it when the dialog button is pressed.
 */
public final class ConnectionSaveListener implements DialogInterface.OnClickListener {

    public final ConnectionConfig config;
    public final EditText nameField;
    public final EditText hostField;
    public final EditText portField;
    public final EditText databaseField;
    public final EditText userField;
    public final EditText passwordField;
    public final ConnectionsActivity activity;
    
    public ConnectionSaveListener(ConnectionConfig connectionConfig, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, ConnectionsActivity connectionsActivity) {
        this.config = connectionConfig;
        this.nameField = editText;
        this.hostField = editText2;
        this.portField = editText3;
        this.databaseField = editText4;
        this.userField = editText5;
        this.passwordField = editText6;
        this.activity = connectionsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        ConnectionConfig connectionConfig = this.config;
        String insert;
        // A new connection gets a random UUID, while an edited one keeps its id.
        if (connectionConfig == null || (insert = connectionConfig.id) == null) {
            insert = UUID.randomUUID().toString();
            Checks.checkExpression(insert, "toString(...)");
        }
        String name = this.nameField.getText().toString();
        // A blank name falls back to the raw host text, which is not trimmed.
        if (StringUtils.isBlank(name)) {
            name = this.hostField.getText().toString();
        }
        String out = StringUtils.trim(this.hostField.getText().toString()).toString();
        Integer asInt = StringUtils.toIntOrNull(this.portField.getText().toString());
        // An empty or non-numeric port falls back to 5432. For example, "abc" gives 5432 and
        // "6543" gives 6543.
        int intValue = asInt != null ? asInt.intValue() : PostgresController.DEFAULT_PORT;
        String editable = this.databaseField.getText().toString();
        if (StringUtils.isBlank(editable)) {
            editable = "postgres";
        }
        String editable2 = this.userField.getText().toString();
        if (StringUtils.isBlank(editable2)) {
            editable2 = "postgres";
        }
        String editable3 = this.passwordField.getText().toString();
        // Only an empty password becomes null. A whitespace-only password is kept as typed.
        if (!(editable3.length() > 0)) {
            editable3 = null;
        }
        ConnectionConfig connectionConfig2 = new ConnectionConfig(insert, name, out, intValue, editable, editable2, editable3, false, false);
        ConnectionsActivity connectionsActivity = this.activity;
        ConnectionStore connectionStore = connectionsActivity.store;
        if (connectionStore == null) {
            Checks.throwUninitialized("store");
            throw null;
        }
        connectionStore.saveConnection(connectionConfig2);
        connectionsActivity.refreshList();
    }
}
