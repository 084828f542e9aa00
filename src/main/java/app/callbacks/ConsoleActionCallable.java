/*
 * Backs the SQL console's toolbar actions, picked by mode: choosing a connection, running the
 * query, cycling the row limit, clearing results, and paging back or forward. Every mode acts
 * directly on the shared SqlConsoleActivity state and views and returns Unit. The connection
 * picker builds a list that DialogClickListener mode 2 later indexes by the tapped position, so
 * the dialog labels and that list must stay in the same order.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.SqlConsoleActivity;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import collections.CollectionUtils;
import kotlin.collections.CollectionsKt;
import functions.Action;
import kotlin.Unit;
import runtime.Checks;

import java.util.ArrayList;
import java.util.Iterator;

/** Runs one of the SQL console actions, chosen by mode. */
public final class ConsoleActionCallable implements Action {
    public final int mode;
    public final SqlConsoleActivity activity;

    public ConsoleActionCallable(SqlConsoleActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object call() {
        Unit unit = Unit.INSTANCE;
        SqlConsoleActivity sqlConsoleActivity = this.activity;
        switch (mode) {
            case 0: {
                ConnectionStore connectionStore = sqlConsoleActivity.connections;
                if (connectionStore == null) {
                    Checks.throwUninitialized("connections");
                    throw null;
                }
                Iterable iterableListConnections = connectionStore.listConnections();
                ArrayList arrayList = new ArrayList();
                // Stored connections whose id is local are left out here because the local
                // connection is appended separately from localConnection, giving it one entry at
                // the end.
                for (Object obj : iterableListConnections) {
                    if (!((ConnectionConfig) obj).id.equals("local")) {
                        arrayList.add(obj);
                    }
                }
                ConnectionStore connectionStore2 = sqlConsoleActivity.connections;
                if (connectionStore2 == null) {
                    Checks.throwUninitialized("connections");
                    throw null;
                }
                ConnectionConfig localConnection = connectionStore2.localConnection();
                // The combined list ends with the local connection, so it always takes the last
                // dialog position.
                ArrayList collection = new ArrayList(arrayList.size() + 1);
                collection.addAll(arrayList);
                collection.add(localConnection);
                if (collection.isEmpty()) {
                    Toast.makeText(sqlConsoleActivity, sqlConsoleActivity.getString(R.string.msg_no_connection), Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList arrayList2 = new ArrayList(CollectionUtils.sizeOrDefault(collection));
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        ConnectionConfig connectionConfig = (ConnectionConfig) it.next();
                        // Each label reads name, two spaces, then host:port/database in
                        // parentheses, for example Main  (myhost:5432/app).
                        arrayList2.add(connectionConfig.name + "  (" + connectionConfig.host + ":" + connectionConfig.port + "/" + connectionConfig.database + ")");
                    }
                    String[] strArr = (String[]) arrayList2.toArray(new String[0]);
                    // The same collection is handed to the listener, so the tapped index maps
                    // straight to the ConnectionConfig whose label was shown.
                    new AlertDialog.Builder(sqlConsoleActivity).setTitle(sqlConsoleActivity.getString(R.string.action_choose_connection)).setItems(strArr, new DialogClickListener(sqlConsoleActivity, collection, 2)).show();
                }
                return unit;
            }
            case 1: {
                sqlConsoleActivity.runQuery();
                return unit;
            }
            case 2: {
                int i = sqlConsoleActivity.pageLimit;
                // Cycles the limit. Any value below 1000 becomes 1000, below 5000 becomes 5000,
                // and 5000 or more wraps to 100. So 100 goes to 1000, 1000 to 5000, and 5000 back
                // to 100.
                sqlConsoleActivity.pageLimit = i < 1000 ? 1000 : i < 5000 ? 5000 : 100;
                TextView textView = sqlConsoleActivity.limitChip;
                if (textView == null) {
                    Checks.throwUninitialized("limitChip");
                    throw null;
                }
                textView.setText(sqlConsoleActivity.getString(R.string.limit_label) + " " + sqlConsoleActivity.pageLimit);
                return unit;
            }
            case 3: {
                // State is reset before the views are touched: no results, selected index -1 and
                // page 0. This means updatePageBar below sees an empty result set.
                sqlConsoleActivity.results = CollectionsKt.emptyList();
                sqlConsoleActivity.selectedResultIndex = -1;
                sqlConsoleActivity.pageIndex = 0;
                ViewGroup viewGroup = sqlConsoleActivity.resultsLayout;
                if (viewGroup == null) {
                    Checks.throwUninitialized("results");
                    throw null;
                }
                viewGroup.removeAllViews();
                sqlConsoleActivity.updatePageBar();
                TextView textView2 = sqlConsoleActivity.statusView;
                if (textView2 == null) {
                    Checks.throwUninitialized("statusView");
                    throw null;
                }
                textView2.setText("");
                return unit;
            }
            case 4: {
                // Mode 4 steps one page back; every mode not matched above steps one page forward
                // through changePage.
                sqlConsoleActivity.changePage(-1);
                return unit;
            }
            default: {
                sqlConsoleActivity.changePage(1);
                return unit;
            }
        }
    }
}
