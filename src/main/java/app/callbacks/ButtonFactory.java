/*
 * Creates action buttons for the SQL console by delegating to makeActionButton on the
 * SqlConsoleActivity held as the function reference's receiver. The mode only controls styling.
 * The label is checked as a non-null parameter before any view is made, and the caller's Action
 * becomes the button's click action.
 */
package app.callbacks;

import android.graphics.Color;
import android.widget.TextView;

import com.drmasnavi.belvatro.R;
import com.belvatro.app.SqlConsoleActivity;

import functions.Action;
import functions.ChipBuilder;
import runtime.Checks;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Builds SQL console action buttons; modes 0 and 2 give the primary style. */
public final class ButtonFactory extends FunctionReferenceImpl implements ChipBuilder {
    public final int mode;

    /**
     * The last superclass argument is passed as 0 regardless of mode; mode is kept in its own
     * field so create can choose the style.
     */
    public ButtonFactory(int arity, Object receiver, Class owner, String name, String signature, int mode) {
        super(arity, receiver, owner, name, signature, 0);
        this.mode = mode;
    }

    @Override
    public final Object create(Object obj, String label) {
        // The first argument must be an Action and the receiver a SqlConsoleActivity, or the casts
        // below throw ClassCastException.
        Action action = (Action) obj;
        Checks.checkParameter(label, "p0");
        SqlConsoleActivity sqlConsoleActivity = (SqlConsoleActivity) receiver;
        switch (mode) {
            case 0: {
                // Modes 0 and 2 restyle the button with white text on the primary
                // background; other modes keep the default look.
                TextView view = sqlConsoleActivity.makeActionButton(label, action);
                view.setTextColor(Color.WHITE);
                view.setBackgroundResource(R.drawable.bg_button_primary);
                return view;
            }
            case 1:
                return sqlConsoleActivity.makeActionButton(label, action);
            case 2: {
                TextView view = sqlConsoleActivity.makeActionButton(label, action);
                view.setTextColor(Color.WHITE);
                view.setBackgroundResource(R.drawable.bg_button_primary);
                return view;
            }
            default:
                return sqlConsoleActivity.makeActionButton(label, action);
        }
    }
}
