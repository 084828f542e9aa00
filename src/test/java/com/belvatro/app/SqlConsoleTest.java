/*
 * Runs the SQL console against a real local PostgreSQL server shared across the class through
 * SharedServer. The call that starts the server also creates a shop database holding a 150-row
 * items table. Each test builds a fresh console, drives it by setting the editor text and pressing
 * labelled buttons, and calls settle() until the console's executor and the main looper are both
 * quiet. Assertions then read the target label, the database and table chips, the status and page
 * labels, and the result cells in view-tree order. The server is stopped once, after every test in
 * the class.
 */
package com.belvatro.app;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.postgres.ConnectionConfig;
import app.postgres.ConnectionStore;
import app.postgres.QueryResult;

import com.belvatro.Screens;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SqlConsoleTest {

    private SqlConsoleActivity console;
    private int port;

    @Before
    public void openConsole() {
        // Setup runs only in the test that started the server; later tests reuse the shop database
        // and its table.
        if (SharedServer.attach()) {
            ConnectionStore psql = new ConnectionStore(RuntimeEnvironment.getApplication(), 1);
            ConnectionConfig local = new ConnectionStore(RuntimeEnvironment.getApplication(), 0).localConnection();
            psql.runQuery(local, "CREATE DATABASE shop", 10);
            // The column names are quoted so the mixed-case "Name" keeps its case; every note
            // value is NULL.
            psql.runQuery(ConnectionConfig.withDatabase(local, "shop"), "CREATE TABLE items (id int, \"Name\" text, note text); "
                    + "INSERT INTO items SELECT g, 'item ' || g, NULL FROM generate_series(1, 150) g", 10);
        }
        port = SharedServer.port();
        console = Robolectric.buildActivity(SqlConsoleActivity.class).setup().get();
        settle();
    }

    @AfterClass
    public static void stopServer() {
        SharedServer.stop();
    }

    @Test
    public void opensOnTheLocalConnection() {
        assertEquals("postgres@127.0.0.1:" + port + "/postgres", console.targetLabel.getText().toString());
        assertEquals(Arrays.asList("postgres", "shop"), texts(console.dbStrip));
        // On the postgres database the table strip holds a single "(none)" chip.
        assertEquals(Arrays.asList("(none)"), texts(console.tableStrip));
    }

    @Test
    public void choosingAConnectionRetargets() {
        new ConnectionStore(console, 0).saveConnection(new ConnectionConfig("s", "shop", "127.0.0.1", port, "shop", "postgres", SharedServer.PASSWORD, false, false));
        Screens.click(console, "Connection");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The saved connection is listed before the local server, each shown with its host, port
        // and database.
        assertEquals(Arrays.asList("shop  (127.0.0.1:" + port + "/shop)", "Local server  (127.0.0.1:" + port + "/postgres)"),
                texts(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        settle();
        assertEquals("postgres@127.0.0.1:" + port + "/shop", console.targetLabel.getText().toString());
        // Picking item 0 retargets the console to shop, and the table strip then lists items.
        assertEquals(Arrays.asList("items"), texts(console.tableStrip));
    }

    @Test
    public void pickingChipsBrowsesTheSchema() {
        Screens.click(console, "shop");
        settle();
        assertEquals("postgres@127.0.0.1:" + port + "/shop", console.targetLabel.getText().toString());
        Screens.click(console, "items");
        settle();
        // Choosing a table chip writes a SELECT with quoted identifiers in the public schema,
        // limited by the current page limit of 100. That is why the status shows 100 rows although
        // the table holds 150.
        assertEquals("SELECT \"id\", \"Name\", \"note\" FROM \"public\".\"items\" LIMIT 100;", console.editor.getText().toString());
        assertEquals("100 row(s)", console.statusView.getText().toString());
        assertEquals(Arrays.asList("id", "Name", "note", "1", "item 1", "NULL"), texts(console.resultsLayout).subList(0, 6));
    }

    @Test
    public void runShowsRowsAndCommandTags() {
        run("SELECT 1 AS one, NULL AS nothing, 'NULL' AS word");
        assertEquals(Arrays.asList("one", "nothing", "word", "1", "NULL", "NULL"), texts(console.resultsLayout));
        assertEquals("1 row(s)", console.statusView.getText().toString());
        // A real NULL is drawn at half alpha, while the string 'NULL' stays fully opaque; the two
        // texts are otherwise identical.
        assertEquals(0.5f, cell(4).getAlpha(), 0f);
        assertEquals(1f, cell(5).getAlpha(), 0f);

        run("CREATE TEMP TABLE scratch (a int)");
        assertEquals(Arrays.asList("CREATE TABLE"), texts(console.resultsLayout));
        assertEquals("CREATE TABLE", console.statusView.getText().toString());

        // several statements, one result each; a semicolon inside quotes or a comment splits nothing
        run("SELECT 'a;b' AS q; -- one;\nCREATE TEMP TABLE more (a int); SELECT $x$;$x$ AS d /* ; */");
        assertEquals(3, console.results.size());
        assertEquals(Arrays.asList(Arrays.asList("a;b")), ((QueryResult) console.results.get(0)).rows);
        assertEquals("CREATE TABLE", ((QueryResult) console.results.get(1)).message);
        // The dollar-quoted $x$;$x$ returns the single value ";".
        assertEquals(Arrays.asList(Arrays.asList(";")), ((QueryResult) console.results.get(2)).rows);

        // no rows still shows the columns; a value holding line breaks stays one cell
        run("SELECT 1 AS a, 2 AS b WHERE false");
        assertEquals(Arrays.asList("a", "b"), texts(console.resultsLayout));
        run("SELECT E'one\n\nthree' AS v, 2 AS n");
        assertEquals(Arrays.asList("v", "n", "one\n\nthree", "2"), texts(console.resultsLayout));
    }

    @Test
    public void errorsShowInTheResultsAndBlankSqlDoesNothing() {
        run("SELECT * FROM missing_table");
        String shown = String.join("\n", texts(console.resultsLayout));
        assertTrue(shown, shown.startsWith("ERROR:  relation \"missing_table\" does not exist"));

        run("  \n ");
        // Blank SQL leaves the previous results untouched.
        assertEquals(shown, String.join("\n", texts(console.resultsLayout)));

        // a later statement's error undoes the earlier ones of the same run
        run("CREATE TABLE undone (a int); SELECT 1/0");
        assertEquals(Arrays.asList("ERROR:  division by zero"), texts(console.resultsLayout));
        run("SELECT to_regclass('undone') IS NULL AS gone");
        // A NULL from to_regclass confirms the table was rolled back; booleans are shown as "t".
        assertEquals(Arrays.asList("gone", "t"), texts(console.resultsLayout));
    }

    @Test
    public void pagingAndLimit() {
        Screens.click(console, "Limit 100");
        // Each press of the limit chip moves to the next limit: 100 → 1000 → 5000 → 100.
        assertEquals(1000, console.pageLimit);
        run("SELECT g FROM generate_series(1, 250) g");
        assertEquals("250 row(s)", console.statusView.getText().toString());
        // Pages hold 100 rows, so 250 rows make 3 pages.
        assertEquals("rows 1–100 of 250   1/3", console.pageLabel.getText().toString());
        Screens.click(console, ">");
        Screens.click(console, ">");
        Screens.click(console, ">");
        // Three presses of ">" from page 1 reach page 3 on the second press; the third press stays
        // at the last page.
        assertEquals("rows 201–250 of 250   3/3", console.pageLabel.getText().toString());
        // Index 1 is used because index 0 is the header cell "g".
        assertEquals("201", texts(console.resultsLayout).get(1));
        Screens.click(console, "<");
        assertEquals("rows 101–200 of 250   2/3", console.pageLabel.getText().toString());

        Screens.click(console, "Limit 1000");
        Screens.click(console, "Limit 5000");
        // The chip wraps from 5000 back to 100.
        assertEquals("Limit 100", console.limitChip.getText().toString());

        Screens.click(console, "Clear");
        assertEquals(0, console.resultsLayout.getChildCount());
        assertEquals(View.GONE, console.pageBar.getVisibility());
        assertEquals("", console.statusView.getText().toString());
    }

    @Test
    public void resultsOverTheLimitSayTheyAreTruncated() {
        run("SELECT g FROM generate_series(1, 101) g");
        // With a limit of 100, the 101-row result keeps 100 rows and is marked truncated.
        assertEquals("100 row(s) + truncated", console.statusView.getText().toString());
        assertEquals("rows 1–100 of 100  (truncated)   1/1", console.pageLabel.getText().toString());

        // output cut at the capture limit marks the last result, the one that was cut
        run("SELECT 1 AS a; SELECT repeat('x', 9000000) AS big");
        assertFalse(((QueryResult) console.results.get(0)).truncated);
        // Only the second result is marked truncated, because its nine-million-character value is
        // the one that is cut off.
        assertTrue(((QueryResult) console.results.get(1)).truncated);
    }

    private void run(String sql) {
        console.editor.setText(sql);
        Screens.click(console, "Run");
        settle();
    }

    /** Lets the console's background work and what it posts to the main looper run until both are quiet. */
    private void settle() {
        while (true) {
            try {
                // Waiting on an empty task blocks until the executor reaches it, for up to 30
                // seconds; a timeout or failure ends the test as an AssertionError.
                console.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            // Running posted main-thread work may queue more background work, so the loop repeats
            // until the looper is already idle after a wait.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private TextView cell(int index) {
        List<TextView> cells = new ArrayList<>();
        // Cells are counted in tree order with the header cells first; for three columns, index 4
        // is the first row's second value.
        collect(console.resultsLayout, cells);
        return cells.get(index);
    }

    /**
     * Collects the text of every TextView under the view, nested ones included, in depth-first
     * order.
     */
    private static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, views);
        List<String> texts = new ArrayList<>();
        for (TextView text : views) texts.add(text.getText().toString());
        return texts;
    }

    private static List<String> texts(CharSequence[] items) {
        List<String> texts = new ArrayList<>();
        for (CharSequence item : items) texts.add(item.toString());
        return texts;
    }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
