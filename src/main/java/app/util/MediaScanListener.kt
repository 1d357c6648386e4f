/*
 * Completion callback for media scans; it ignores every result.
 */
package app.util

import android.media.MediaScannerConnection
import android.net.Uri

object MediaScanListener: MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {}
}
