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
    public final String database;
    public final String schema;
    public final String table;

    public SchemaSelector(SqlConsoleActivity activity, String database, String schema, String table) {
        this.activity = activity;
        this.database = database;
        this.schema = schema;
        this.table = table;
    }

    @Override
    public final Object call() {
        SqlConsoleActivity sqlConsoleActivity = this.activity;
        String str = this.database;
        // The selection is recorded and the strip redrawn before the background load, so the
        // choice shows at once.
        sqlConsoleActivity.selectedTable = str;
        sqlConsoleActivity.refreshTableStrip();
        ConnectionConfig connectionConfigCurrentConnection = sqlConsoleActivity.currentConnection();
        // Without a current connection, nothing is loaded and the status is left unchanged.
        if (connectionConfigCurrentConnection != null) {
            TextView textView = sqlConsoleActivity.statusView;
            if (textView == null) {
                Checks.throwUninitialized("statusView");
                throw null;
            }
            textView.setText(sqlConsoleActivity.getString(R.string.schema_loading));
            ColumnQueryRunnable columnQueryRunnable = new ColumnQueryRunnable(sqlConsoleActivity, connectionConfigCurrentConnection, this.schema, this.table);
            // The column lookup runs on the executor, off the UI thread.
            sqlConsoleActivity.executor.execute(columnQueryRunnable);
        }
        return Unit.INSTANCE;
    }
}
