/*
 * Pads a view's top by the system status bar height on KitKat and later, setting the other three
 * paddings to zero.
 */
package app.util

import android.content.res.Resources
import android.os.Build
import android.view.View

object ToolbarStyler {

    fun addStatusBarPadding(view: View) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val resources = Resources.getSystem()
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            view.setPadding(0, resources.getDimensionPixelSize(resourceId), 0, 0)
        }
    }
}
