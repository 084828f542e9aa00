/*
 * Runs on a background executor to turn a selected table into a ready-made query. It asks
 * information_schema for the table's column names in ordinal order and builds a SELECT listing
 * those columns, limited by the activity's current page limit. The query is then posted to
 * EditorUpdater, which puts it in the editor and runs it. Any failure while loading columns is
 * swallowed and the query falls back to SELECT *.
 */
package app.callbacks;

import com.belvatro.app.SqlConsoleActivity;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import app.postgres.QueryResult;
import kotlin.collections.CollectionsKt;
import runtime.Checks;
import text.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Loads a table's columns, builds a SELECT over them and runs it in the editor. */
public final class ColumnQueryRunnable implements Runnable {
    public final SqlConsoleActivity activity;
    public final ConnectionConfig connection;
    public final String schema;
    public final String table;

    public ColumnQueryRunnable(SqlConsoleActivity activity, ConnectionConfig connection, String schema, String table) {
        this.activity = activity;
        this.connection = connection;
        this.schema = schema;
        this.table = table;
    }

    @Override
    public final void run() {
        SqlConsoleActivity sqlConsoleActivity = this.activity;
        ConnectionConfig connectionConfig = this.connection;
        String schema = this.schema;
        String table = this.table;
        // Starts empty so that a failed or empty lookup yields SELECT * rather than a SELECT with
        // no columns.
        List list = CollectionsKt.emptyList();
        try {
            ConnectionStore connectionStore = sqlConsoleActivity.psql;
            if (connectionStore == null) {
                Checks.throwUninitialized("psql");
                throw null;
            }
            // Single quotes are doubled so the names stay inside the SQL string literals.
            StringBuilder sb = new StringBuilder("SELECT column_name FROM information_schema.columns WHERE table_schema = '");
            String quote = "'";
            String doubledQuote = "''";
            sb.append(StringUtils.replace(schema, quote, doubledQuote));
            sb.append("' AND table_name = '");
            sb.append(StringUtils.replace(table, quote, doubledQuote));
            sb.append("' ORDER BY ordinal_position");
            // Only the first result set is used, and only the first value of each row is read.
            // Rows whose first value is null are dropped.
            QueryResult queryResult = (QueryResult) CollectionsKt.firstOrNull(connectionStore.runQuery(connectionConfig, sb.toString(), 5000));
            if (queryResult != null) {
                Iterable iterable = queryResult.rows;
                if (iterable != null) {
                    ArrayList arrayList = new ArrayList();
                    Iterator it = iterable.iterator();
                    while (it.hasNext()) {
                        String column = (String) CollectionsKt.firstOrNull((List) it.next());
                        if (column != null) {
                            arrayList.add(column);
                        }
                    }
                    list = arrayList;
                }
            }
        } catch (Throwable unused) {
        }
        // Schema and table go through quoteIdentifier separately and are joined with a dot, unlike
        // the literal-escaped names used in the lookup above.
        String qualifiedName = SqlConsoleActivity.quoteIdentifier(schema) + "." + SqlConsoleActivity.quoteIdentifier(table);
        // joinToString puts SELECT before the comma-separated columns and FROM plus the qualified
        // name after them, with no truncation (-1). For example, columns id and name give SELECT
        // id, name FROM followed by the qualified name, each column passing through ResultCallback
        // mode 1 as the transform.
        String select = list.isEmpty() ? "SELECT * FROM " + qualifiedName : CollectionsKt.joinToString(list, ", ", "SELECT ", " FROM " + qualifiedName, -1, "...", new ResultCallback(sqlConsoleActivity, 1));
        // The current page limit is appended; with a limit of 100 the fallback becomes SELECT *
        // FROM followed by the name and LIMIT 100.
        String query = select + " LIMIT " + sqlConsoleActivity.pageLimit;
        EditorUpdater editorUpdater = new EditorUpdater(sqlConsoleActivity, query, 1);
        sqlConsoleActivity.runOnUiThread(editorUpdater);
    }
}
