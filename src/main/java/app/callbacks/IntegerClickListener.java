package app.callbacks;

import android.view.View;

/** Passes a fixed index to a callback when the view is clicked. */
public final class IntegerClickListener implements View.OnClickListener {
    public final ResultCallback target;
    public final int index;

    public IntegerClickListener(ResultCallback target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The index is fixed at construction, so each view always reports its own position.
        target.invoke(index);
    }
}
