/*
 * Runs one step for the connection list or the SQL console, with kind choosing the step and data
 * carrying its argument. Kind 0 shows a testing toast and queues a connection test on the
 * activity's executor. Kind 1 opens the edit dialog. Kind 2 deletes a connection by rewriting the
 * stored list without it. Any other kind selects a database in the SQL console and reloads its
 * label, strip and tables. Each branch returns Unit, and anything thrown, checked or not,
 * propagates unchanged through rethrow.
 */
package app.callbacks;

import android.content.Context;
import android.widget.Toast;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import app.postgres.TaskRunnable;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.ConnectionsActivity;
import com.belvatro.app.SqlConsoleActivity;

import kotlin.Unit;
import functions.Action;
import runtime.Checks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionTask implements Action {

    public final Object data;
    public final int kind;
    public final LocalizedActivity activity;
    
    public ConnectionTask(LocalizedActivity activity, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override // functions.Action
    public final Object call() {
        try {
            Unit unit = Unit.INSTANCE;
            switch (this.kind) {
                case 0: {
                    ConnectionsActivity connectionsActivity = (ConnectionsActivity) this.activity;
                    // The test itself runs on the activity's executor, not on this thread.
                    Toast.makeText(connectionsActivity, connectionsActivity.getString(R.string.msg_testing), Toast.LENGTH_SHORT).show();
                    // TaskRunnable kind 3 carries the connection to test, and the work reports
                    // back later on its own.
                    TaskRunnable testTask = new TaskRunnable(connectionsActivity, (ConnectionConfig) this.data, 3);
                    connectionsActivity.executor.execute(testTask);
                    return unit;
                }
                case 1:
                    ((ConnectionsActivity) this.activity).showEditDialog((ConnectionConfig) this.data);
                    return unit;
                case 2: {
                    ConnectionsActivity connectionsActivity2 = (ConnectionsActivity) this.activity;
                    ConnectionStore connectionStore = connectionsActivity2.store;
                    if (connectionStore == null) {
                        Checks.throwUninitialized("store");
                        throw null;
                    }
                    // Entries are matched by id, so every stored entry with that id is removed and
                    // the rest keep their order.
                    String deletedId = ((ConnectionConfig) this.data).id;
                    Iterable<ConnectionConfig> connections = connectionStore.listConnections();
                    ArrayList<ConnectionConfig> arrayList = new ArrayList<>();
                    for (ConnectionConfig connectionConfig2 : connections) {
                        if (!connectionConfig2.id.equals(deletedId)) {
                            arrayList.add(connectionConfig2);
                        }
                    }
                    // The whole list is serialized again and replaces the "connections" value in
                    // the private "belvatro.connections" preferences; apply() writes
                    // asynchronously.
                    JSONArray jSONArray = new JSONArray();
                    for (ConnectionConfig connectionConfig3 : arrayList) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("id", connectionConfig3.id);
                        jSONObject.put("name", connectionConfig3.name);
                        jSONObject.put("host", connectionConfig3.host);
                        jSONObject.put("port", connectionConfig3.port);
                        jSONObject.put("database", connectionConfig3.database);
                        jSONObject.put("user", connectionConfig3.user);
                        String password = connectionConfig3.password;
                        String encrypted;
                        // Passwords are stored encrypted under "pw"; a null, empty or
                        // unencryptable password is stored as "".
                        if (password != null && password.length() > 0) {
                            encrypted = ConnectionStore.encryptPassword(password);
                            if (encrypted == null) {
                                encrypted = "";
                            }
                        } else {
                            encrypted = "";
                        }
                        jSONObject.put("pw", encrypted);
                        // ssl and local are copied from each remaining entry, so deleting one
                        // connection leaves the others' flags unchanged.
                        jSONObject.put("ssl", connectionConfig3.ssl);
                        jSONObject.put("local", connectionConfig3.local);
                        jSONArray.put(jSONObject);
                    }
                    ((Context) connectionStore.context).getSharedPreferences("belvatro.connections", Context.MODE_PRIVATE).edit()
                            .putString("connections", jSONArray.toString()).apply();
                    // apply() has already updated the in-memory preferences, so a refresh that
                    // reads them sees the shortened list.
                    connectionsActivity2.refreshList();
                    return unit;
                }
                default: {
                    SqlConsoleActivity sqlConsoleActivity = (SqlConsoleActivity) this.activity;
                    // The selection is stored on the activity before the label, strip and table
                    // reloads run, so each of them can read the new database.
                    String databaseName = sqlConsoleActivity.selectedDatabase = (String) this.data;
                    sqlConsoleActivity.updateTargetLabel();
                    sqlConsoleActivity.refreshDatabaseStrip();
                    sqlConsoleActivity.loadTables(databaseName);
                    return unit;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Passes checked exceptions (such as JSONException) on unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is and this
        // method never returns normally.
        throw (T) thrown;
    }
}
