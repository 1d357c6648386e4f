/*
 * Adapts a session's MediaMetadataCompat to ISong so the song views can show what the session
 * plays. Each getter reads one metadata key and gives an empty string, or zero, when the key is
 * absent.
 */
package app.media.model

import android.support.v4.media.MediaMetadataCompat
import com.selnerio.app.musicdownloader.model.ISong

/**
 * The song that the session's metadata describes.
 */
class MediaItem(private val metadata: MediaMetadataCompat) : ISong() {
    override fun getSongTitle(): String = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: ""

    override fun getSongArtist(): String = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) ?: ""

    override fun getSongThumbUrl(): String = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI) ?: ""

    override fun getSongOnlineUrl(): String = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI) ?: ""

    /**
     * A media URI starting with "/" is taken as a local path, so the song counts as offline; an
     * http link gives "".
     */
    override fun getSongOfflineUrl(): String = if (getSongOnlineUrl().startsWith("/")) getSongOnlineUrl() else ""

    override fun getSongDownloadUrl(): String = getSongOnlineUrl()

    /**
     * A missing or non-numeric id gives 0; e.g. NOTHING_PLAYING's "" gives 0.
     */
    override fun getSongId(): Int = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)?.toIntOrNull() ?: 0

    override fun getSongDuration(): Int = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
}
