package app.media.queue

import android.support.v4.media.MediaMetadataCompat

/**
 * A play queue: its songs as session metadata, and the state of its loading.
 */
abstract class QueueBase : Iterable<MediaMetadataCompat> {
    /**
     * Starts at 0 before any loading has set it.
     */
    var state: Int = 0
}
