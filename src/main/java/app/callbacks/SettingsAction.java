/*
 * Maps an action number to one settings-screen operation: 0 redraws the currently selected tab, 1
 * asks PostgresService to restart and shows a toast, 2 opens the website, and any other number
 * dials the phone. Each case returns Unit.
 */
package app.callbacks;

import android.content.Intent;
import android.widget.Toast;

import com.drmasnavi.belvatro.R;
import com.belvatro.PostgresService;
import com.belvatro.app.SettingsActivity;

import kotlin.Unit;
import functions.Action;

/**
 * Runs one of the settings screen's actions, chosen by {@code action}.
 */
public final class SettingsAction implements Action {

    public final int action;
    public final SettingsActivity activity;

    public SettingsAction(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {

        Unit unit = Unit.INSTANCE;
        SettingsActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                // Passing selectedTab back to showTab redisplays the current tab rather than
                // switching.
                activity.showTab(activity.selectedTab);
                return unit;
            }

            case 1: {
                // The toast follows the restart request, so it appears even though the restart
                // itself runs asynchronously in the service.
                activity.startService(new Intent(activity, PostgresService.class).setAction("com.belvatro.action.RESTART"));
                Toast.makeText(activity, activity.getString(R.string.msg_restarting), Toast.LENGTH_SHORT).show();
                return unit;
            }

            case 2: {
                activity.openWebsite();
                return unit;
            }

            // Every value other than 0, 1 or 2 lands here, not just 3.
            default: {
                activity.dialPhone();
                return unit;
            }
        }
    }
}
