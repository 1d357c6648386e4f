package app.media.session

import android.support.v4.media.session.PlaybackStateCompat

/**
 * The player's buttons on the media session: skipping, and cycling the repeat and shuffle modes.
 */
class PlaybackController(private val connection: MediaSessionConnection) {
    fun skipToPrevious() {
        connection.transportControls.skipToPrevious()
    }

    fun skipToNext() {
        connection.transportControls.skipToNext()
    }

    /**
     * None, then all, then one, then none again.
     */
    fun cycleRepeatMode() {
        // Decided from the last reported mode; anything but none or all, null included, goes back
        // to none.
        val next = when (connection.repeatMode.value) {
            PlaybackStateCompat.REPEAT_MODE_NONE -> PlaybackStateCompat.REPEAT_MODE_ALL
            PlaybackStateCompat.REPEAT_MODE_ALL -> PlaybackStateCompat.REPEAT_MODE_ONE
            else -> PlaybackStateCompat.REPEAT_MODE_NONE
        }
        connection.transportControls.setRepeatMode(next)
    }

    fun toggleShuffleMode() {
        // Any mode but none turns shuffle off; a missing value turns it on.
        val next = if (connection.shuffleMode.value == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            PlaybackStateCompat.SHUFFLE_MODE_ALL
        } else {
            PlaybackStateCompat.SHUFFLE_MODE_NONE
        }
        connection.transportControls.setShuffleMode(next)
    }
}
