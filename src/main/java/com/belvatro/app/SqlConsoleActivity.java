/*
 * Builds a one-screen SQL console with these parts: a toolbar with choose-connection and run
 * actions, a target label, horizontally scrolling chip strips of databases and tables, a monospace
 * SQL editor, and a scrollable results area with a paging bar. Listing databases, listing tables
 * and running the editor's SQL are each handed to one single-thread executor, so these tasks run
 * off the UI thread one at a time, in submission order. refreshDatabaseStrip, refreshTableStrip
 * and showResults rebuild their views from the shared fields databases, tables, results,
 * selectedResultIndex and pageIndex. The connection in use is the active stored connection,
 * switched to selectedDatabase when the two databases differ. onCreate must build the views before
 * any other method runs, because each method that touches a view field stops through
 * Checks.throwUninitialized while that field is still null.
 */
package com.belvatro.app;

import app.postgres.BackgroundTask;
import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import app.postgres.QueryResult;
import app.postgres.ServerUtil;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.ActionClickListener;
import app.callbacks.ButtonFactory;
import app.callbacks.ConnectionTask;
import app.callbacks.ConsoleActionCallable;
import app.callbacks.LocalizedActivity;
import app.callbacks.SchemaLoader;
import app.callbacks.SchemaSelector;
import app.callbacks.UiViews;

import com.drmasnavi.belvatro.R;

import core.EnvEntry;

import kotlin.collections.CollectionsKt;

import functions.Action;
import functions.ChipBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import runtime.Checks;

import text.StringUtils;

public final class SqlConsoleActivity extends LocalizedActivity {
    /**
     * Passed as the second argument to every ActionClickListener that makeActionButton creates.
     */
    public static final int DEFAULT_INDEX = 0;

    public EditText editor;
    public LinearLayout resultsLayout;
    public TextView statusView;
    public ScrollView resultsScroll;
    public TextView targetLabel;

    /**
     * Store built in onCreate with second argument 0; its getActive result becomes connection at
     * startup.
     */
    public ConnectionStore connections;
    /**
     * Base connection as stored; currentConnection derives the one actually used. It can be null,
     * and then loading the schema and running queries stop early.
     */
    public ConnectionConfig connection;
    /**
     * One worker thread, so schema loads and queries never overlap and run in the order they are
     * submitted; it is shut down in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Database the console targets. onCreate sets it to "postgres", and each database chip is
     * compared against it to pick the highlighted style.
     */
    public String selectedDatabase;

    /**
     * Schema-qualified "schema.table" key of the highlighted table chip; loadTables clears it
     * whenever a new table list is requested.
     */
    public String selectedTable;

    public LinearLayout dbStrip;

    public LinearLayout tableStrip;

    /**
     * Held as Object and cast to Iterable when drawn. databases is iterated as String names and
     * tables as EnvEntry pairs whose first is the schema and second the table name. Both start as
     * empty lists, so drawing before a load produces no chips.
     */
    public Object databases = CollectionsKt.emptyList();
    public Object tables = CollectionsKt.emptyList();

    /**
     * Second store, built in onCreate with argument 1.
     */
    public ConnectionStore psql;

    /**
     * Used only in the limit chip's label; the paging math uses PAGE_SIZE instead.
     */
    public int pageLimit = 100;

    /**
     * Zero-based page of the selected result. showResults passes it through ServerUtil.clampInt
     * with bounds 0 and pages-1 and stores the result back before drawing.
     */
    public int pageIndex;
    /**
     * QueryResult items, drawn in list order; when it is empty, a single OK line is shown.
     */
    public List results = CollectionsKt.emptyList();
    /**
     * Index into results of the paged result. At -1 getOrNull yields null, so changePage does
     * nothing and the page bar stays hidden.
     */
    public int selectedResultIndex = -1;
    public LinearLayout pageBar;
    public TextView prevChip;
    public TextView nextChip;
    public TextView pageLabel;
    public TextView limitChip;

    /**
     * Rows per page for the selected result, and the row cap for every other result that has
     * columns.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * A width of 0 with a weight makes the parent LinearLayout share its free space by weight, and
     * the height wraps the content. Params that already belong to a LinearLayout are reused
     * and overwritten.
     */
    public static void setColumnWeight(TextView view, float weight) {
        ViewGroup.LayoutParams current = view.getLayoutParams();
        LinearLayout.LayoutParams params = current instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) current
                : null;
        if (params == null) {
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.width = 0;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /**
     * Doubles each embedded double quote and wraps the result in double quotes, which is
     * PostgreSQL's quoted-identifier form; for example my"tab becomes "my""tab".
     */
    public static String quoteIdentifier(String identifier) {
        return "\"" + StringUtils.replace(identifier, "\"", "\"\"" ) + "\"";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both stores exist before any view is built, so the connections null check near the end
        // of onCreate passes.
        connections = new ConnectionStore(this, 0);
        psql = new ConnectionStore(this, 1);

        LinearLayout root = UiViews.createVerticalLayout(this, 12);
        root.setBackgroundColor(Color.parseColor("#F1F5F9"));
        // Forced left-to-right so the console layout is not mirrored under right-to-left locales.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // A focusable root can take the focus requested after setContentView, so the editor does
        // not start focused.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setLayoutParams(UiViews.createLayoutParams(0, 3));

        String title = getString(R.string.title_console);
        Checks.checkNotNullValue(title, "getString(...)");
        TextView titleView = UiViews.createTitle(this, title);
        // A zero width with equal weights gives the title, choose and run views a third of the row
        // each.
        setColumnWeight(titleView, 1.0f);
        titleRow.addView(titleView);

        String chooseText = getString(R.string.action_choose_connection);
        Checks.checkNotNullValue(chooseText, "getString(...)");
        // Each toolbar and results action is a ConsoleActionCallable bound to this activity with
        // its own index; indices 0 through 5 are used across the screen.
        TextView chooseButton = UiViews.createPrimaryButton(this, chooseText, new ConsoleActionCallable(this, 0));
        setColumnWeight(chooseButton, 1.0f);
        titleRow.addView(chooseButton);

        String runText = getString(R.string.action_run);
        Checks.checkNotNullValue(runText, "getString(...)");
        TextView runButton = UiViews.createPrimaryButton(this, runText, new ConsoleActionCallable(this, 1));
        setColumnWeight(runButton, 1.0f);
        titleRow.addView(runButton);

        root.addView(titleRow);

        targetLabel = UiViews.createMonospaceText(this, "");
        root.addView(targetLabel);

        String dbLabelText = getString(R.string.label_schema_databases);
        Checks.checkNotNullValue(dbLabelText, "getString(...)");
        root.addView(UiViews.createHeading(this, dbLabelText));
        // Both strips sit inside horizontal scroll views, so any number of chips fits on one line.
        dbStrip = new LinearLayout(this);
        dbStrip.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView dbScroll = new HorizontalScrollView(this);
        dbScroll.setHorizontalScrollBarEnabled(false);
        dbScroll.addView(dbStrip);
        root.addView(dbScroll);

        String tableLabelText = getString(R.string.label_schema_tables);
        Checks.checkNotNullValue(tableLabelText, "getString(...)");
        root.addView(UiViews.createHeading(this, tableLabelText));
        tableStrip = new LinearLayout(this);
        tableStrip.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView tableScroll = new HorizontalScrollView(this);
        tableScroll.setHorizontalScrollBarEnabled(false);
        tableScroll.addView(tableStrip);
        root.addView(tableScroll);

        String noneText = getString(R.string.schema_none);
        Checks.checkNotNullValue(noneText, "getString(...)");
        // Must come after tableStrip is created, since showTableMessage stops on a null strip; it
        // shows a placeholder until tables are drawn.
        showTableMessage(noneText);

        String editorLabelText = getString(R.string.label_editor);
        Checks.checkNotNullValue(editorLabelText, "getString(...)");
        root.addView(UiViews.createLabel(this, editorLabelText));
        EditText sqlEditor = new EditText(this);
        sqlEditor.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        sqlEditor.setTextDirection(View.TEXT_DIRECTION_LTR);
        sqlEditor.setGravity(Gravity.TOP | Gravity.START);
        sqlEditor.setTypeface(Typeface.MONOSPACE);
        sqlEditor.setTextSize(13.0f);
        sqlEditor.setHorizontallyScrolling(false);
        sqlEditor.setBackgroundResource(R.drawable.bg_code);
        sqlEditor.setTextColor(Color.parseColor("#E2E8F0"));
        sqlEditor.setHintTextColor(Color.parseColor("#64748B"));
        sqlEditor.setPadding(24, 24, 24, 24);
        // The VISIBLE_PASSWORD variation together with NO_SUGGESTIONS keeps keyboards from
        // suggesting or autocorrecting SQL while the text stays readable; MULTI_LINE allows line
        // breaks.
        sqlEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Default statement so that Run works right away.
        sqlEditor.setText("SELECT version();");
        LinearLayout.LayoutParams editorParams = UiViews.createLayoutParams(0, 1);
        // Weights of 0.38 here and 0.62 on the results scroll view split the root's weighted space
        // between the editor and the results.
        editorParams.weight = 0.38f;
        sqlEditor.setLayoutParams(editorParams);
        editor = sqlEditor;
        root.addView(sqlEditor);

        LinearLayout resultsTitleRow = new LinearLayout(this);
        resultsTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        resultsTitleRow.setLayoutParams(UiViews.createLayoutParams(0, 3));
        String resultsLabelText = getString(R.string.label_results);
        Checks.checkNotNullValue(resultsLabelText, "getString(...)");
        TextView resultsLabel = UiViews.createLabel(this, resultsLabelText);
        setColumnWeight(resultsLabel, 1.0f);
        resultsTitleRow.addView(resultsLabel);
        // The free space left after the wrap-content limit and clear buttons is split by weight:
        // two thirds to the status caption and one third to the label.
        statusView = UiViews.createCaption(this, "");
        setColumnWeight(statusView, 2.0f);
        resultsTitleRow.addView(statusView);
        // The label reads the localized limit text, a space, then pageLimit, for example "<limit
        // text> 100".
        limitChip = makeActionButton(getString(R.string.limit_label) + " " + pageLimit, new ConsoleActionCallable(this, 2));
        resultsTitleRow.addView(limitChip);

        String clearText = getString(R.string.action_clear);
        Checks.checkNotNullValue(clearText, "getString(...)");
        resultsTitleRow.addView(makeActionButton(clearText, new ConsoleActionCallable(this, 3)));
        root.addView(resultsTitleRow);

        pageBar = new LinearLayout(this);
        pageBar.setOrientation(LinearLayout.HORIZONTAL);
        pageBar.setLayoutParams(UiViews.createLayoutParams(0, 3));
        prevChip = makeActionButton("<", new ConsoleActionCallable(this, 4));
        nextChip = makeActionButton(">", new ConsoleActionCallable(this, 5));
        pageLabel = UiViews.createCaption(this, "");
        pageBar.addView(prevChip);
        setColumnWeight(pageLabel, 1.0f);
        pageBar.addView(pageLabel);
        pageBar.addView(nextChip);
        // Starts hidden; updatePageBar shows it only for a selected result that has columns and at
        // least one row.
        pageBar.setVisibility(View.GONE);
        root.addView(pageBar);

        resultsLayout = UiViews.createVerticalLayout(this, 0);
        ScrollView resultListScroll = new ScrollView(this);
        resultListScroll.addView(resultsLayout);
        resultListScroll.setVerticalScrollBarEnabled(true);
        LinearLayout.LayoutParams resultsScrollParams = UiViews.createLayoutParams(0, 1);
        resultsScrollParams.weight = 0.62f;
        resultListScroll.setLayoutParams(resultsScrollParams);
        resultsScroll = resultListScroll;
        root.addView(resultListScroll);
        UiViews.applyFonts(root, this);
        setContentView(root);

        // Keeps the initial focus off the editor.
        root.requestFocus();

        // connection may still be null after getActive; updateTargetLabel and loadDatabases then
        // return without doing anything.
        ConnectionStore store = connections;
        if (store == null) {
            Checks.throwUninitialized("connections");
            throw null;
        }
        connection = store.getActive();
        // Set before updateTargetLabel so the label already shows it. currentConnection returns a
        // ConnectionConfig.withDatabase config for "postgres" unless the stored connection's
        // database is already "postgres".
        selectedDatabase = "postgres";
        updateTargetLabel();
        loadDatabases();
    }

    @Override
    public final void onDestroy() {
        // shutdown stops new submissions but lets tasks already queued run to the end.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Keeps the base config when selectedDatabase is null, empty or equal to base.database;
     * otherwise it derives one. For example, a base on "app" with "sales" selected yields
     * withDatabase(base, "sales").
     */
    public final ConnectionConfig currentConnection() {
        ConnectionConfig base = connection;
        if (base == null) return null;
        String db = selectedDatabase;
        if (db == null || db.length() == 0 || db.equals(base.database)) {
            return base;
        }
        return ConnectionConfig.withDatabase(base, db);
    }

    public final void loadDatabases() {
        // Lists databases through the stored base connection, not through currentConnection.
        ConnectionConfig base = connection;
        if (base == null) return;
        LinearLayout linearLayout = dbStrip;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            LinearLayout linearLayout2 = dbStrip;
            if (linearLayout2 != null) {
                String string = getString(R.string.schema_loading);
                Checks.checkNotNullValue(string, "getString(...)");
                TextView loadingView = new TextView(this);
                loadingView.setText(string);
                loadingView.setTextSize(12.5f);
                loadingView.setTextColor(Color.parseColor("#64748B"));
                loadingView.setPadding(0, 0, 0, 8);
                linearLayout2.addView(loadingView);
                // The loading line stays in the strip until something redraws it; the task runs on
                // the executor after any task already queued.
                executor.execute(new SchemaLoader(this, base, 1));

                return;
            }
            Checks.throwUninitialized("dbStrip");
            throw null;
        }
        Checks.throwUninitialized("dbStrip");
        throw null;
    }

    public final void loadTables(String db) {
        ConnectionConfig base = connection;
        if (base == null) return;
        // Reuses base when db equals base.database; otherwise it derives a config for db, the same
        // rule currentConnection applies to selectedDatabase.
        ConnectionConfig cfg = Checks.areEqual(db, base.database) ? base : ConnectionConfig.withDatabase(base, db);
        // Cleared before the load so that no chip in the new list starts highlighted.
        selectedTable = null;
        LinearLayout linearLayout = tableStrip;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            LinearLayout linearLayout2 = tableStrip;
            if (linearLayout2 != null) {
                String string = getString(R.string.schema_loading);
                Checks.checkNotNullValue(string, "getString(...)");
                TextView loadingView = new TextView(this);
                loadingView.setText(string);
                loadingView.setTextSize(12.5f);
                loadingView.setTextColor(Color.parseColor("#64748B"));
                loadingView.setPadding(0, 0, 0, 8);
                linearLayout2.addView(loadingView);
                executor.execute(new SchemaLoader(this, cfg, 0));

                return;
            }
            Checks.throwUninitialized("tableStrip");
            throw null;
        }
        Checks.throwUninitialized("tableStrip");
        throw null;
    }

    public final void refreshDatabaseStrip() {
        LinearLayout linearLayout = dbStrip;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            // Each database name becomes one chip. The builder is chosen per item: selectedChip
            // for the name equal to selectedDatabase, chip for all others.
            Iterator iterator = ((Iterable) databases).iterator();
            while (iterator.hasNext()) {
                String database = (String) iterator.next();
                // The selected database gets the highlighted chip style.
                ChipBuilder chipBuilder = Checks.areEqual(database, selectedDatabase) ? new ButtonFactory(2, this, SqlConsoleActivity.class, "selectedChip", "selectedChip(Ljava/lang/CharSequence;Lkotlin/jvm/functions/Function0;)Landroid/widget/TextView;", 0) : new ButtonFactory(2, this, SqlConsoleActivity.class, "chip", "chip(Ljava/lang/CharSequence;Lkotlin/jvm/functions/Function0;)Landroid/widget/TextView;", 1);
                LinearLayout linearLayout2 = dbStrip;
                if (linearLayout2 != null) {
                    // The chip shows the database name, and its click action is a ConnectionTask
                    // built with that name and 3.
                    View view = (View) chipBuilder.create(new ConnectionTask(this, database, 3), database);
                    linearLayout2.addView(view);
                } else {
                    Checks.throwUninitialized("dbStrip");
                    throw null;
                }
            }
            return;
        }
        Checks.throwUninitialized("dbStrip");
        throw null;
    }

    public final void refreshTableStrip() {
        LinearLayout linearLayout = tableStrip;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            Iterator iterator = ((Iterable) tables).iterator();
            while (iterator.hasNext()) {
                EnvEntry entry = (EnvEntry) iterator.next();
                String schema = (String) entry.first;
                String table = (String) entry.second;
                // For schema "public" and table "users" the key is "public.users". The chip label
                // shows only "users", so tables with the same name in two schemas get chips with
                // equal labels but distinct keys.
                String qualified = schema + "." + table;
                ChipBuilder chipBuilder = Checks.areEqual(qualified, selectedTable) ? new ButtonFactory(2, this, SqlConsoleActivity.class, "selectedChip", "selectedChip(Ljava/lang/CharSequence;Lkotlin/jvm/functions/Function0;)Landroid/widget/TextView;", 2) : new ButtonFactory(2, this, SqlConsoleActivity.class, "chip", "chip(Ljava/lang/CharSequence;Lkotlin/jvm/functions/Function0;)Landroid/widget/TextView;", 3);
                LinearLayout linearLayout2 = tableStrip;
                if (linearLayout2 != null) {
                    // The SchemaSelector receives the qualified key plus the separate schema and
                    // table names.
                    View view = (View) chipBuilder.create(new SchemaSelector(this, qualified, schema, table), table);
                    linearLayout2.addView(view);
                } else {
                    Checks.throwUninitialized("tableStrip");
                    throw null;
                }
            }
            return;
        }
        Checks.throwUninitialized("tableStrip");
        throw null;
    }

    /**
     * Replaces the whole table strip with one grey line of text.
     */
    public final void showTableMessage(String text) {
        LinearLayout linearLayout = tableStrip;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            LinearLayout linearLayout2 = tableStrip;
            if (linearLayout2 != null) {
                TextView messageView = new TextView(this);
                messageView.setText(text);
                messageView.setTextSize(12.5f);
                messageView.setTextColor(Color.parseColor("#64748B"));
                messageView.setPadding(0, 0, 0, 8);
                linearLayout2.addView(messageView);
                return;
            }
            Checks.throwUninitialized("tableStrip");
            throw null;
        }
        Checks.throwUninitialized("tableStrip");
        throw null;
    }

    public final void updateTargetLabel() {
        ConnectionConfig cfg = currentConnection();
        if (cfg == null) return;
        TextView textView = targetLabel;
        if (textView != null) {
            // Built from currentConnection, so it reflects selectedDatabase; for example user
            // "admin", host "dbhost", port 5432 and database "sales" show as
            // admin@dbhost:5432/sales.
            textView.setText(cfg.user + "@" + cfg.host + ":" + cfg.port + "/" + cfg.database);
        } else {
            Checks.throwUninitialized("targetLabel");
            throw null;
        }
    }

    /**
     * Ghost-styled text button. The Action is wrapped in an ActionClickListener with
     * DEFAULT_INDEX, so a click runs that Action.
     */
    public final TextView makeActionButton(CharSequence label, final Action onClick) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(12.5f);
        button.setTextColor(Color.parseColor("#31648C"));
        button.setBackgroundResource(R.drawable.bg_button_ghost);
        button.setPadding(22, 12, 22, 12);
        button.setClickable(true);
        button.setOnClickListener(new ActionClickListener(onClick, DEFAULT_INDEX));
        // LinearLayout params with wrap-content size keep these buttons out of the weighted share.
        // The 8 px end margin follows the layout direction.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(8);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Rebuilds the whole results area from results on every call. The selected result shows the
     * rows of its current page, each other result with columns shows at most its first PAGE_SIZE
     * rows, and each result without columns shows one message line.
     */
    public final void showResults() {
        LinearLayout linearLayout = resultsLayout;
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            // An empty list still draws OK, so a finished run leaves visible feedback;
            // updatePageBar then hides the bar because no result exists at selectedResultIndex.
            if (results.isEmpty()) {
                LinearLayout linearLayout2 = resultsLayout;
                if (linearLayout2 != null) {
                    TextView createMonospaceText = UiViews.createMonospaceText(this, "OK");
                    linearLayout2.addView(createMonospaceText);
                    updatePageBar();
                } else {
                    Checks.throwUninitialized("results");
                    throw null;
                }
            } else {
                Iterator iterator = results.iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    int nextIndex = i + 1;
                    // i goes negative only if the counter wraps past Integer.MAX_VALUE, so this
                    // guards the index used to match selectedResultIndex.
                    if (i < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    QueryResult result = (QueryResult) next;
                    // A result without columns is treated as a command result: only its message is
                    // drawn, or OK when the message is null.
                    if (result.columns.isEmpty()) {
                        LinearLayout container = resultsLayout;
                        if (container != null) {
                            String message = result.message;
                            if (message == null) {
                                message = "OK";
                            }
                            container.addView(UiViews.createMonospaceText(this, message));
                        } else {
                            Checks.throwUninitialized("results");
                            throw null;
                        }
                    } else {
                        List columns = result.columns;
                        List rows = result.rows;
                        // Example: 250 rows give pages = (250 + 99) / 100 = 3. Page 2 then draws
                        // subList(200, 250), which is 50 rows; page 0 draws rows 0 to 99.
                        if (i == selectedResultIndex) {
                            int total = rows.size();
                            int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
                            int page = ServerUtil.clampInt(pageIndex, 0, pages - 1);
                            pageIndex = page;
                            int start = page * PAGE_SIZE;
                            int end = Math.min(start + PAGE_SIZE, total);
                            LinearLayout container2 = resultsLayout;
                            if (container2 != null) {
                                container2.addView(buildResultTable(columns, rows.subList(start, end)));
                            } else {
                                Checks.throwUninitialized("results");
                                throw null;
                            }
                        } else {
                            LinearLayout container3 = resultsLayout;
                            if (container3 != null) {
                                // Results that are not selected only show their first page of rows.
                                Checks.checkNotNullParameter(rows, "<this>");
                                List firstRows;
                                // Only lists longer than PAGE_SIZE are cut to their first
                                // PAGE_SIZE rows; shorter lists are drawn whole.
                                if (PAGE_SIZE < rows.size()) {
                                    ArrayList taken = new ArrayList(PAGE_SIZE);
                                    firstRows = taken;
                                    Iterator rowIterator = rows.iterator();
                                    int count = 0;
                                    while (rowIterator.hasNext()) {
                                        taken.add(rowIterator.next());
                                        if (++count == PAGE_SIZE) {
                                            break;
                                        }
                                    }
                                    int size = taken.size();
                                    if (size != 0) {
                                        if (size == 1) {
                                            firstRows = Collections.singletonList(taken.get(0));
                                            Checks.checkNotNullValue(firstRows, "singletonList(...)");
                                        }
                                    } else {
                                        firstRows = CollectionsKt.emptyList();
                                    }
                                } else {
                                    firstRows = CollectionsKt.toList(rows);
                                }
                                container3.addView(buildResultTable(columns, firstRows));
                            } else {
                                Checks.throwUninitialized("results");
                                throw null;
                            }
                        }
                    }
                    i = nextIndex;
                }
                // Runs after every result is drawn, so the bar sees the pageIndex value clamped
                // above.
                updatePageBar();
            }
        } else {
            Checks.throwUninitialized("results");
            throw null;
        }
    }

    /**
     * Draws a header row of column names, then one TableRow per row. Each row is read as a List of
     * String cells in column order.
     */
    public final HorizontalScrollView buildResultTable(List columns, List rows) {
        TableLayout table = new TableLayout(this);
        table.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Columns keep their content width instead of stretching, and the outer
        // HorizontalScrollView handles wide results.
        table.setStretchAllColumns(false);

        TableRow header = new TableRow(this);
        header.setBackgroundColor(Color.parseColor("#E2E8F0"));
        for (Object column : columns) {
            TextView cell = UiViews.createMonospaceText(this, (String) column);
            cell.setPadding(14, 10, 14, 10);
            cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
            header.addView(cell);
        }
        table.addView(header);

        for (Object row : rows) {
            TableRow line = new TableRow(this);
            for (Object item : (List) row) {
                String value = (String) item;
                // A SQL NULL arrives as a null cell and is shown as the text NULL.
                TextView cell = UiViews.createMonospaceText(this, value != null ? value : "NULL");
                cell.setPadding(14, 8, 14, 8);
                // Half alpha tells a real NULL apart from a cell whose text is the string "NULL".
                if (value == null) {
                    cell.setAlpha(0.5f);
                }
                line.addView(cell);
            }
            table.addView(line);
        }

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        scroll.addView(table);
        // Same row-style layout params as the toolbar rows, so each table stacks in resultsLayout.
        scroll.setLayoutParams(UiViews.createLayoutParams(0, 3));
        return scroll;
    }

    public final void updatePageBar() {
        int total;
        // getOrNull returns null for an index out of range, including -1, so no selection hides
        // the bar. So does a result without columns or with zero rows.
        QueryResult result = (QueryResult) CollectionsKt.getOrNull(results, selectedResultIndex);
        total = result != null && result.rows != null ? result.rows.size() : 0;
        if (result == null || result.columns.isEmpty() || total == 0) {
            pageBar.setVisibility(View.GONE);
            return;
        }
        pageBar.setVisibility(View.VISIBLE);
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);
        // Example: 250 rows on pageIndex 1 give start 100 and end 200. The label passes 101, 200
        // and 250 to page_of, followed by "2/3".
        String of = getString(R.string.page_of, start + 1, end, total);
        // The truncated note is added only when the result's truncated flag is set.
        String truncatedTag = result.truncated ? "  (" + getString(R.string.msg_truncated) + ")" : "";
        pageLabel.setText(of + truncatedTag + "   " + (pageIndex + 1) + "/" + pages);
        // At the first or last page the arrow is only dimmed, not disabled; changePage then finds
        // no change and does nothing.
        prevChip.setAlpha(pageIndex > 0 ? 1.0f : 0.4f);
        nextChip.setAlpha(pageIndex < pages - 1 ? 1.0f : 0.4f);
    }

    /**
     * Moves the selected result by direction pages. The target passes through clampInt with bounds
     * 0 and pages-1, so a step past either end leaves pageIndex as it is.
     */
    public final void changePage(int direction) {
        QueryResult result = (QueryResult) CollectionsKt.getOrNull(results, selectedResultIndex);
        if (result == null) return;
        int pages = Math.max(1, (result.rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int next = ServerUtil.clampInt(pageIndex + direction, 0, pages - 1);
        // Redraws only on a real page change, because showResults rebuilds every result table.
        if (next != pageIndex) {
            pageIndex = next;
            showResults();
            ScrollView scrollView = resultsScroll;
            if (scrollView != null) {
                // Returns to the top so the new page starts at its header row.
                scrollView.scrollTo(0, 0);
            } else {
                Checks.throwUninitialized("resultsScroll");
                throw null;
            }
        }
    }

    /**
     * Checks for a connection and non-blank SQL, clears the results area, shows the running
     * status, then queues the query on the executor.
     */
    public final void runQuery() {
        ConnectionConfig cfg = currentConnection();
        if (cfg == null) {
            String string = getString(R.string.msg_no_connection);
            // Without any connection only a short toast appears, and nothing is queued.
            Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText editText = editor;
        if (editText != null) {
            String sql = editText.getText().toString();
            // Blank or whitespace-only SQL returns without a message and leaves the current
            // results in place.
            if (StringUtils.isBlank(sql)) {
                return;
            }
            LinearLayout linearLayout = resultsLayout;
            if (linearLayout != null) {
                linearLayout.removeAllViews();
                TextView textView = statusView;
                if (textView != null) {
                    textView.setText(getString(R.string.msg_running));
                    // cfg and sql are taken now, so later edits or a database change do not alter
                    // a query already queued.
                    executor.execute(new BackgroundTask(this, cfg, sql, 3));
                    return;
                }
                Checks.throwUninitialized("statusView");
                throw null;
            }
            Checks.throwUninitialized("results");
            throw null;
        }
        Checks.throwUninitialized("editor");
        throw null;
    }
}
