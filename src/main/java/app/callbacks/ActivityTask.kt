/*
 * Runs one click action picked by the integer kind. Kinds 0 to 2 cast the target to
 * LicenseActivity and either copy its software id or queue a LicenseTask on the activity's
 * executor. Any other kind casts the target to ConnectionsActivity and opens its edit dialog with
 * null.
 */
package app.callbacks

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.drmasnavi.belvatro.R
import com.belvatro.app.ConnectionsActivity
import com.belvatro.app.LicenseActivity
import functions.Action

class ActivityTask(val target: LocalizedActivity, val kind: Int) : Action<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                val activity = target as LicenseActivity
                // An empty id is skipped, so nothing is copied and no toast appears.
                if (activity.softwareId.isNotEmpty()) {
                    val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("software id", activity.softwareId))
                    Toast.makeText(activity, activity.getString(R.string.license_id_copied), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val activity = target as LicenseActivity
                // The click is ignored while busy is set or when checkPreconditions fails, so the
                // status line and the task are only touched when both checks pass.
                if (!activity.busy && activity.checkPreconditions()) {
                    activity.showStatus(activity.getString(R.string.license_requesting), true)
                    // The status is shown before the task is queued, and this branch hands
                    // LicenseTask code 2 while the next branch hands it code 1.
                    activity.executor.execute(LicenseTask(activity, 2))
                }
            }
            2 -> {
                val activity = target as LicenseActivity
                if (!activity.busy && activity.checkPreconditions()) {
                    activity.showStatus(activity.getString(R.string.license_verifying), true)
                    activity.executor.execute(LicenseTask(activity, 1))
                }
            }
            else -> (target as ConnectionsActivity).showEditDialog(null)
        }
    }
}
