/*
 * Runs on the UI thread with a list loaded by SchemaLoader and stores it on the SQL console. Mode
 * 0 takes the table list and either shows a no-tables message or redraws the table strip. Any
 * other mode takes the database list, keeps or replaces the selected database, redraws the
 * database strip and target label, then starts loading that database's tables. An empty database
 * list instead puts a note in the strip and shows the no-tables message.
 */
package app.callbacks;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.SqlConsoleActivity;

import kotlin.collections.CollectionsKt;
import runtime.Checks;

import java.util.Collection;
import java.util.List;

/** Applies a loaded table list (mode 0) or database list to the SQL console. */
public final class ListUpdater implements Runnable {
    public final int mode;
    public final SqlConsoleActivity activity;
    public final Object value;

    /**
     * value is stored as Object, but both modes read it back as a List: tables in mode 0 and
     * database names otherwise.
     */
    public ListUpdater(SqlConsoleActivity activity, List value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        SqlConsoleActivity sqlConsoleActivity = this.activity;
        switch (mode) {
            case 0: {
                // The list is stored even when empty, so tables from an earlier load do not
                // linger.
                sqlConsoleActivity.tables = this.value;
                if (((List) this.value).isEmpty()) {
                    String string = sqlConsoleActivity.getString(R.string.schema_none);
                    Checks.checkExpression(string, "getString(...)");
                    sqlConsoleActivity.showTableMessage(string);
                } else {
                    sqlConsoleActivity.refreshTableStrip();
                }
                break;
            }
            default: {
                sqlConsoleActivity.databases = this.value;
                if (((List) this.value).isEmpty()) {
                    // The strip is emptied and a single text note is added, so no earlier database
                    // entries remain on screen.
                    ViewGroup viewGroup = sqlConsoleActivity.dbStrip;
                    if (viewGroup == null) {
                        Checks.throwUninitialized("dbStrip");
                        throw null;
                    }
                    viewGroup.removeAllViews();
                    ViewGroup viewGroup2 = sqlConsoleActivity.dbStrip;
                    if (viewGroup2 == null) {
                        Checks.throwUninitialized("dbStrip");
                        throw null;
                    }
                    String string2 = sqlConsoleActivity.getString(R.string.backup_db_none);
                    Checks.checkExpression(string2, "getString(...)");
                    TextView textView = new TextView(sqlConsoleActivity);
                    textView.setText(string2);
                    textView.setTextSize(12.5f);
                    textView.setTextColor(Color.parseColor("#64748B"));
                    textView.setPadding(0, 0, 0, 8);
                    viewGroup2.addView(textView);
                    String string3 = sqlConsoleActivity.getString(R.string.schema_none);
                    Checks.checkExpression(string3, "getString(...)");
                    sqlConsoleActivity.showTableMessage(string3);
                } else {
                    String selected = sqlConsoleActivity.selectedDatabase;
                    // A selection that is unset or no longer in the list falls back to the first
                    // database. For example, a selection of app with the list [postgres, shop]
                    // becomes postgres.
                    if (selected == null || !((Collection) this.value).contains(selected)) {
                        sqlConsoleActivity.selectedDatabase = (String) CollectionsKt.first((List) this.value);
                    }
                    sqlConsoleActivity.refreshDatabaseStrip();
                    sqlConsoleActivity.updateTargetLabel();
                    // If selectedDatabase is null here, the first database is used, so loadTables
                    // receives a name.
                    String database = sqlConsoleActivity.selectedDatabase;
                    if (database == null) {
                        database = (String) CollectionsKt.first((List) this.value);
                    }
                    // Tables are loaded only from this non-empty branch, which chains each
                    // database-list load into a table load.
                    sqlConsoleActivity.loadTables(database);
                }
                break;
            }
        }
        return;
    }
}
