/*
 * Runs when a table is picked in the SQL console. It records the qualified name as the selected
 * table and redraws the table strip to show the choice. If a current connection exists, it sets a
 * loading status and queues ColumnQueryRunnable on the activity's executor. Without a connection
 * only the selection changes.
 */
package app.callbacks;

import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.SqlConsoleActivity;

import app.postgres.ConnectionConfig;
import functions.Action;
import kotlin.Unit;
import runtime.Checks;

/** Selects a table and loads its columns in the background. */
public final class SchemaSelector implements Action {
    public final SqlConsoleActivity activity;
    public final String qualifiedName;
    public final String schema;
    public final String table;

    public SchemaSelector(SqlConsoleActivity activity, String qualifiedName, String schema, String table) {
        this.activity = activity;
        this.qualifiedName = qualifiedName;
        this.schema = schema;
        this.table = table;
    }

    @Override
    public final Object call() {
        SqlConsoleActivity sqlConsoleActivity = this.activity;
        sqlConsoleActivity.selectedTable = this.qualifiedName;
        sqlConsoleActivity.refreshTableStrip();
        ConnectionConfig connection = sqlConsoleActivity.currentConnection();
        if (connection != null) {
            TextView textView = sqlConsoleActivity.statusView;
            if (textView == null) {
                Checks.throwUninitialized("statusView");
                throw null;
            }
            textView.setText(sqlConsoleActivity.getString(R.string.schema_loading));
            ColumnQueryRunnable columnQueryRunnable = new ColumnQueryRunnable(sqlConsoleActivity, connection, this.schema, this.table);
            // The column lookup queries the server, so it runs on the executor instead of here.
            // Its query comes back to the UI thread through EditorUpdater.
            sqlConsoleActivity.executor.execute(columnQueryRunnable);
        }
        return Unit.INSTANCE;
    }
}
