/*
 * Posted to the UI thread to apply a background result to the SQL console. Mode 0 clears the
 * results area, sets the error status and shows the text in a monospace view. Any other mode puts
 * the text into the editor with a trailing semicolon and runs it right away.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.SqlConsoleActivity;

import runtime.Checks;

/** Shows an error text (mode 0) or puts a query into the editor and runs it. */
public final class EditorUpdater implements Runnable {
    public final int mode;
    public final SqlConsoleActivity activity;
    public final String text;

    public EditorUpdater(SqlConsoleActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        SqlConsoleActivity sqlConsoleActivity = this.activity;
        switch (mode) {
            case 0:
            {
                ViewGroup viewGroup = sqlConsoleActivity.resultsLayout;
                if (viewGroup == null) {
                    Checks.throwUninitialized("results");
                    throw null;
                }
                // Old results are removed first, so the error text is the only child left in the
                // results area.
                viewGroup.removeAllViews();
                TextView textView = sqlConsoleActivity.statusView;
                if (textView == null) {
                    Checks.throwUninitialized("statusView");
                    throw null;
                }
                textView.setText(sqlConsoleActivity.getString(R.string.msg_error));
                ViewGroup resultsContainer = sqlConsoleActivity.resultsLayout;
                if (resultsContainer == null) {
                    Checks.throwUninitialized("results");
                    throw null;
                }
                View monospaceTextView = UiViews.createMonospaceText(sqlConsoleActivity, this.text);
                resultsContainer.addView(monospaceTextView);
                return;
            }
            default: {
                TextView textView2 = sqlConsoleActivity.editor;
                if (textView2 == null) {
                    Checks.throwUninitialized("editor");
                    throw null;
                }
                // A semicolon is appended, so SELECT * FROM t LIMIT 100 becomes SELECT * FROM t
                // LIMIT 100; and runQuery is called at once without further input.
                textView2.setText(this.text + ";");
                sqlConsoleActivity.runQuery();
                return;
            }
        }
    }
}
