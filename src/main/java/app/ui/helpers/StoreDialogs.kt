package app.ui.helpers

import androidx.appcompat.app.AlertDialog
import com.selnerio.app.musicdownloader.MainActivity
import com.selnerio.app.musicdownloader.R

/**
 * The app's store dialogs; the button of each opens appPackage's store listing through
 * UpdateAppListener.
 */
object StoreDialogs {
    /**
     * The removed-app dialog: it can't be dismissed, as this app is no longer served.
     */
    @JvmStatic
    fun showRemovedAppDialog(activity: MainActivity, appPackage: String) {
        // Passed as forced: there is no Cancel button, and back or an outside tap doesn't close
        // it.
        show(activity, R.string.title_app_removed, R.string.msg_app_removed, R.string.action_install, true, appPackage)
    }

    /**
     * The update dialog; a forced one has no Cancel button and can't be dismissed.
     */
    @JvmStatic
    fun showUpdateDialog(activity: MainActivity, forced: Boolean, appPackage: String) {
        show(activity, R.string.title_app_update, R.string.msg_app_update, R.string.action_update, forced, appPackage)
    }

    private fun show(activity: MainActivity, title: Int, message: Int, button: Int, forced: Boolean, appPackage: String) {
        // Showing a dialog on a finishing activity can fail for lack of a window, so nothing is
        // shown.
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(!forced)
            .setPositiveButton(button, UpdateAppListener(activity, appPackage))
        // A null listener still closes the dialog when Cancel is tapped.
        if (!forced) builder.setNegativeButton(R.string.action_cancel, null)
        builder.show()
    }
}
