/*
 * Runs one action on MainActivity, chosen by an integer code, and is used as the click callback
 * for the buttons of the main screen. Codes 0 to 3 open the other screens, 4 asks for a password
 * change, 5 refreshes the log, 7 starts the database, 9 sends a stop action and every other code
 * sends a restart. Code 6 builds the whole screen, giving each button a new MainActivityTask that
 * carries its own code. It stores the views it creates in the activity's fields, which updateLog
 * and later actions then use. Code 8 gathers a diagnostics report, copies it to the clipboard and
 * shows it in the log view.
 */
package app.callbacks

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.postgres.PostgresController
import com.drmasnavi.belvatro.R
import com.belvatro.app.BackupActivity
import com.belvatro.app.ConnectionsActivity
import com.belvatro.app.MainActivity
import com.belvatro.app.SettingsActivity
import com.belvatro.app.SqlConsoleActivity
import functions.Action

class MainActivityTask(val activity: MainActivity, val action: Int) : Action<Unit> {
    override fun invoke() {
        when (action) {
            0 -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            1 -> activity.startActivity(Intent(activity, SqlConsoleActivity::class.java))
            2 -> activity.startActivity(Intent(activity, ConnectionsActivity::class.java))
            3 -> activity.startActivity(Intent(activity, BackupActivity::class.java))
            // true marks this as a change requested by the user; the first-run prompt at the end
            // of the build step passes false.
            4 -> activity.promptInitialPassword(true)
            5 -> activity.updateLog()
            6 -> {
                // A finishing activity is left alone, so no views are built and the database is
                // not started.
                if (activity.isFinishing) return
                // The new layout replaces any earlier contentLayout, so running this code again
                // rebuilds the screen from scratch.
                activity.contentLayout = UiViews.createVerticalLayout(activity, 16)

                // header
                val title = activity.getString(R.string.app_name)
                activity.contentLayout.addView(UiViews.createTitle(activity, title))

                // status area
                val stateText = activity.getString(R.string.state_not_installed)
                val tv = UiViews.createLabel(activity, stateText)
                tv.textSize = 17f
                // The state label and the pill below are kept on the activity so that other code
                // can update them after the build.
                activity.stateTitleText = tv
                activity.contentLayout.addView(tv)
                activity.statePill = UiViews.createMonospaceText(activity, "").apply {
                    setPadding(0, 4, 0, 12)
                }
                activity.contentLayout.addView(activity.statePill)
                activity.messageView = TextView(activity).apply {
                    textSize = 14f
                    setPadding(22, 18, 22, 18)
                    // The message view starts hidden and takes no space until something makes it
                    // visible.
                    visibility = View.GONE
                    setTextIsSelectable(true)
                }
                activity.contentLayout.addView(activity.messageView)

                // lifecycle controls
                val statusButtons = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = UiViews.createLayoutParams(0, 3)
                }
                // Start uses code 7, stop code 9 and restart code 10, which falls through to the
                // else branch.
                statusButtons.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.action_start), MainActivityTask(activity, 7)).apply { MainActivity.applyWeightLayout(activity, this) })
                statusButtons.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.action_stop), MainActivityTask(activity, 9)).apply { MainActivity.applyWeightLayout(activity, this) })
                statusButtons.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.action_restart), MainActivityTask(activity, 10)).apply { MainActivity.applyWeightLayout(activity, this) })
                activity.contentLayout.addView(statusButtons)

                // primary screen launchers
                activity.contentLayout.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.title_settings), MainActivityTask(activity, 0)))
                activity.contentLayout.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.title_console), MainActivityTask(activity, 1)))
                activity.contentLayout.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.title_connections), MainActivityTask(activity, 2)))
                activity.contentLayout.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.title_backup), MainActivityTask(activity, 3)))
                activity.contentLayout.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.action_change_password), MainActivityTask(activity, 4)))

                // external allowance toggle
                val chkAllow = CheckBox(activity).apply {
                    text = activity.getString(R.string.opt_allow_external)
                    // When the preference has never been written, external control counts as
                    // allowed.
                    isChecked = activity.prefs.prefs.getBoolean("allow_external_control", true)
                    setPadding(0, 16, 0, 8)
                    // The listener is attached after isChecked is set, so loading the stored value
                    // does not fire it.
                    setOnCheckedChangeListener(ExternalControlToggleListener(activity))
                }
                activity.contentLayout.addView(chkAllow)
                val allowHint = activity.getString(R.string.hint_allow_external)
                activity.contentLayout.addView(UiViews.createLabel(activity, allowHint))

                // log section
                activity.contentLayout.addView(UiViews.createTitle(activity, ""))
                val logLabel = activity.getString(R.string.label_log)
                activity.contentLayout.addView(UiViews.createLabel(activity, logLabel))

                // The log view scrolls by itself through ScrollingMovementMethod inside the outer
                // ScrollView, and it is stored on the activity so updateLog and the diagnostics
                // action can replace its text.
                activity.logView = UiViews.createMonospaceText(activity, "").apply {
                    setPadding(12, 12, 12, 12)
                    movementMethod = ScrollingMovementMethod()
                    isVerticalScrollBarEnabled = true
                    layoutParams = UiViews.createLayoutParams(700, 1)
                }
                activity.contentLayout.addView(activity.logView)

                // log/diagnostics row
                val row3 = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = UiViews.createLayoutParams(0, 3)
                }
                row3.addView(UiViews.createPrimaryButton(activity, activity.getString(R.string.action_refresh_log), MainActivityTask(activity, 5)).apply { MainActivity.applyWeightLayout(activity, this) })
                row3.addView(UiViews.createGhostButton(activity, activity.getString(R.string.action_diagnostics), MainActivityTask(activity, 8)).apply { MainActivity.applyWeightLayout(activity, this) })
                activity.contentLayout.addView(row3)

                // Fonts are applied once every child view has been added, so each one of them is
                // covered.
                UiViews.applyFonts(activity.contentLayout, activity)

                val scroll = ScrollView(activity).apply { addView(activity.contentLayout) }
                activity.setContentView(scroll)
                // active is set and the log is loaded before the database step, so the screen is
                // complete before any start or prompt begins.
                activity.active = true
                activity.updateLog()
                // On first run, when no initial password has been stored, the user is asked for
                // one instead of the database being started.
                if (activity.prefs.prefs.getBoolean("initial_password_set", false)) activity.startDatabase() else activity.promptInitialPassword(false)
            }
            7 -> activity.startDatabase()
            8 -> {
                val controller = PostgresController(activity)
                // The status is read for the port held in prefs, and that port is shown in the
                // report.
                val status = controller.getStatus(activity.prefs.getPort())
                val diag = buildString {
                    appendLine("BelvaTro diagnostics")
                    appendLine("app          : ${activity.applicationContext.packageName}")
                    appendLine("postgresql   : ${PostgresController.BUILD_ID}")
                    appendLine("android sdk  : ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
                    appendLine("device       : ${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("abi          : ${Build.SUPPORTED_ABIS.joinToString()}")
                    appendLine("state        : ${status.state.name}")
                    // A null pid is printed as a dash.
                    appendLine("pid          : ${status.pid ?: "-"}")
                    appendLine("port         : ${status.port}")
                    appendLine("installed    : ${controller.hasBinaries()}")
                    appendLine("initialized  : ${controller.isInitialized()}")
                    appendLine("allow other  : ${activity.prefs.prefs.getBoolean("allow_external_control", true)}")
                    appendLine("initialised? : ${activity.prefs.prefs.getBoolean("initial_password_set", false)}")
                    appendLine("data dir     : ${controller.paths.dataDir.absolutePath}")
                    // The ?: "" fallback turns a null string from prefs into an empty one.
                    appendLine("last message : ${activity.prefs.prefs.getString("last_service_message", "") ?: ""}")
                    appendLine()
                    // The stored logs follow a blank line after the key and value lines, so the
                    // report keeps growing with the log.
                    append(controller.readLogs())
                }
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("BelvaTro diagnostics", diag))
                // The report replaces the log view's text until the next updateLog call.
                activity.logView.text = diag
                Toast.makeText(activity, activity.getString(R.string.msg_diagnostics_copied), Toast.LENGTH_LONG).show()
            }
            // Stop and restart are only passed on as action strings through sendServiceAction, and
            // this task does not check what happens after that.
            9 -> activity.sendServiceAction("com.belvatro.action.STOP")
            else -> activity.sendServiceAction("com.belvatro.action.RESTART")
        }
    }
}
