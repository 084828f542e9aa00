/*
 * Adapts one-argument callbacks to two screens: kind 0 treats the argument as a tab index for a
 * SettingsActivity, and any other kind treats it as a name and returns it quoted by
 * SqlConsoleActivity.quoteIdentifier.
 */
package app.callbacks;

import com.belvatro.app.SettingsActivity;
import com.belvatro.app.SqlConsoleActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One-argument callback dispatching to the settings screen or the SQL console, chosen by {@code kind}.
 */
public final class ResultCallback implements Function1 {

    public final int kind;
    public final LocalizedActivity target;

    public ResultCallback(LocalizedActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p0) {

        switch (kind) {
            case 0: {
                // The casts assume the caller pairs kind 0 with a SettingsActivity and an Integer;
                // a mismatch throws ClassCastException.
                int it = (Integer) p0;
                ((SettingsActivity) target).showTab(it);
                return Unit.INSTANCE;
            }

            default: {
                String it = (String) p0;
                // Unlike kind 0, this branch returns a value, the quoted identifier, rather than
                // Unit.
                return SqlConsoleActivity.quoteIdentifier(it);
            }
        }
    }
}
