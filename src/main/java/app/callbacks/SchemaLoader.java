/*
 * Queries the server off the UI thread for the SQL console's navigation lists and passes the
 * result to ListUpdater with the same mode. Mode 0 lists user tables as schema and table pairs,
 * leaving out pg_catalog and information_schema. Any other mode lists non-template databases by
 * name. Each branch starts from an empty list and swallows every error, so a failed query reaches
 * the UI as an empty list rather than an exception.
 */
package app.callbacks;

import com.belvatro.app.SqlConsoleActivity;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import app.postgres.QueryResult;
import kotlin.collections.CollectionsKt;
import core.EnvEntry;
import runtime.Checks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Loads the table list (mode 0) or the database list in the background. */
public final class SchemaLoader implements Runnable {
    public final int mode;
    public final SqlConsoleActivity activity;
    public final ConnectionConfig connection;

    public SchemaLoader(SqlConsoleActivity activity, ConnectionConfig connection, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.connection = connection;
    }

    @Override
    public final void run() {
        // The empty default is what the UI receives when the store is unset, the query throws, or
        // no result set comes back.
        List list = CollectionsKt.emptyList();
        ConnectionConfig connectionConfig = this.connection;
        SqlConsoleActivity sqlConsoleActivity = this.activity;
        switch (mode) {
            case 0: {
                try {
                    ConnectionStore connectionStore = sqlConsoleActivity.psql;
                    if (connectionStore == null) {
                        Checks.throwUninitialized("psql");
                        throw null;
                    }
                    // Only the first result set is used. Rows are ordered by schema, then table,
                    // so public.a comes before public.b and both before sales.a.
                    QueryResult queryResult = (QueryResult) CollectionsKt.firstOrNull(connectionStore.runQuery(connectionConfig, "SELECT schemaname, tablename FROM pg_tables WHERE schemaname NOT IN ('pg_catalog', 'information_schema') ORDER BY schemaname, tablename", 5000));
                    if (queryResult != null) {
                        Iterable iterable = queryResult.rows;
                        if (iterable != null) {
                            ArrayList arrayList = new ArrayList();
                            Iterator it = iterable.iterator();
                            while (it.hasNext()) {
                                List row = (List) it.next();
                                String schema = (String) CollectionsKt.getOrNull(row, 0);
                                String table = (String) CollectionsKt.getOrNull(row, 1);
                                // A row becomes an entry only when both its first and second
                                // values are present; a row lacking either is skipped rather than
                                // kept half-filled.
                                EnvEntry entry = schema != null && table != null ? new EnvEntry(schema, table) : null;
                                if (entry != null) {
                                    arrayList.add(entry);
                                }
                            }
                            list = arrayList;
                        }
                    }
                } catch (Throwable unused) {
                }
                // Posted after the try block, so the UI update happens whether or not the query
                // succeeded.
                sqlConsoleActivity.runOnUiThread(new ListUpdater(sqlConsoleActivity, list, 0));
                return;
            }
            default: {
                try {
                    ConnectionStore connectionStore2 = sqlConsoleActivity.psql;
                    if (connectionStore2 == null) {
                        Checks.throwUninitialized("psql");
                        throw null;
                    }
                    // Filtering on datistemplate = false leaves template databases out of the
                    // list; names are sorted by the first column.
                    QueryResult queryResult2 = (QueryResult) CollectionsKt.firstOrNull(connectionStore2.runQuery(connectionConfig, "SELECT datname FROM pg_database WHERE datistemplate = false ORDER BY 1", 5000));
                    if (queryResult2 != null) {
                        Iterable iterable2 = queryResult2.rows;
                        if (iterable2 != null) {
                            ArrayList arrayList2 = new ArrayList();
                            Iterator it2 = iterable2.iterator();
                            while (it2.hasNext()) {
                                // Only the first column of each row is read, and null names are
                                // skipped.
                                String database = (String) CollectionsKt.firstOrNull((List) it2.next());
                                if (database != null) {
                                    arrayList2.add(database);
                                }
                            }
                            list = arrayList2;
                        }
                    }
                } catch (Throwable unused2) {
                }
                // Mode 1 makes ListUpdater treat the list as database names and then load tables
                // for the selected one.
                sqlConsoleActivity.runOnUiThread(new ListUpdater(sqlConsoleActivity, list, 1));
                return;
            }
        }
    }
}
