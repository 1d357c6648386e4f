/*
 * Formats a millisecond duration as minutes and seconds through the duration_format string, or
 * returns duration_unknown when it is negative.
 */
package app.util

import android.content.Context
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.R

object DurationFormatter {

    @JvmStatic
    fun formatDuration(duration: Long): String {
        val context: Context = App.application().baseContext

        // Whole seconds, rounded down: 125400 ms gives 125 s, which becomes 2 minutes and 5
        // seconds.
        val totalSeconds = Math.floor(
                duration / 1E3).toInt()

        val minutes = totalSeconds / 60
        val remainingSeconds = totalSeconds - minutes * 60

        return if (duration < 0) {
            context.getString(R.string.duration_unknown)
        }
        else {
            String.format(context.getString(R.string.duration_format), minutes, remainingSeconds)
        }
    }
}
