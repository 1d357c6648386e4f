/*
 * Opens the given package's store page when a dialog button is pressed, first through the market:
 * scheme and, if no app handles that, through the web store page.
 */
package app.ui.helpers

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.selnerio.app.musicdownloader.MainActivity

class RateAppListener(
    private val activity: MainActivity,
    private val appPackage: String
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackage")
                )
            )
        } catch (ex: ActivityNotFoundException) {
            // The web link is tried only after the market intent found no activity to handle it.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackage")
                )
            )
        }

    }
}
