package app.callbacks;

import com.belvatro.app.MainActivity;

/**
 * Periodic status poll. Re-schedules itself every 2.5s while the activity stays active.
 */
public final class ActivityPoller implements Runnable {

    public final MainActivity activity;

    public ActivityPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        activity.refreshStatus();
        // The same instance re-posts itself every 2500 ms. Once the activity is inactive the chain
        // stops and must be posted again to resume.
        if (activity.active) {
            activity.handler.postDelayed(this, 2500L);
        }
    }
}
