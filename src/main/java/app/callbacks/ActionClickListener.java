/*
 * Wraps an Action as a click listener, so each click calls the stored action once. The stored mode
 * is kept, but both branches run the same call.
 */
package app.callbacks;

import android.view.View;

import functions.Action;

/** Runs an action when the view is clicked. */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Action callable;

    public ActionClickListener(Action callable, int mode) {
        this.mode = mode;
        this.callable = callable;
    }

    @Override
    public final void onClick(View view) {
        Action callable = this.callable;
        if (mode != 0) {
            callable.call();
            return;
        }
        callable.call();
    }
}
