/*
 * Placeholder session values that MediaSessionConnection publishes before connecting and in place
 * of null: state NONE at position 0 and speed 0, and metadata with an empty id and zero duration.
 */
package app.media.session

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * What the session reports before anything plays.
 */
object MediaSessionDefaults {
    /**
     * JvmField makes these plain static fields for Java callers.
     */
    @JvmField
    val PLAYBACK_STATE_NONE: PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
        .build()

    @JvmField
    val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
        .build()
}
