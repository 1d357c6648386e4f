/*
 * Builds the music service's playback queue from one stored playlist, turning each database row
 * into a MediaMetadataCompat entry. loadQueue reads the last queue id from preferences and
 * registers a LiveData observer bound to the service's lifecycle. Each delivery rebuilds the list
 * in place and signals queueReady. iterator() walks that same list, so callers see whatever the
 * latest delivery left.
 */
package app.media.queue

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.database.AppDatabase
import com.selnerio.app.musicdownloader.media.MusicService
import com.selnerio.app.musicdownloader.model.PlaylistDetailSongs
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.selnerio.app.musicdownloader.model.songThumbUrl

class MediaQueue(val service: MusicService): QueueBase() {

    /**
     * Set to true after a delivery that yields at least one song; an empty playlist leaves it
     * untouched, and nothing here posts false.
     */
    val queueReady = MutableLiveData<Boolean>()
    var queue = ArrayList<MediaMetadataCompat>()

    init {
        state = 2
    }

    suspend fun loadQueue() {
        val ctx = App.application().applicationContext
        val db = AppDatabase.getInstance(ctx)
        val lastQueueId = AppPrefs.getInstance().get("PREF_QUEUE_ID", Long::class.javaPrimitiveType!!)
        var queueId = lastQueueId
        // Preferences return 0 when the key is absent, so a first run falls back to playlist id 1,
        // as does any negative stored id.
        if (lastQueueId <= 0) {
            queueId = 1L
        }
        val playlistDao = db.playlistDao()
        playlistDao.getPlaylistSongs(queueId).observe(service, object : Observer<List<PlaylistDetailSongs>> {
            override fun onChanged(songs: List<PlaylistDetailSongs>) {
                queue.clear()

                for (song in songs) {
                    val builder: MediaMetadataCompat.Builder = MediaMetadataCompat.Builder()
                    // Only the first entry of each row's songs list is read.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, song.songs[0].id.toString())
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.songs[0].title)
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.songs[0].artist)
                    // A downloaded copy wins: a non-blank offlinePath is played, otherwise the
                    // stream at onlinePath.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, if (!song.songs[0].offlinePath.isBlank()) song.songs[0].offlinePath else song.songs[0].onlinePath)
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.songs[0].duration.toLong())
                    builder.putLong("com.music.free.downloader.media.METADATA_KEY_UAMP_FLAGS", MediaItem.FLAG_PLAYABLE.toLong())
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.songs[0].songThumbUrl)
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song.songs[0].title)
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, song.songs[0].artist)
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, song.songs[0].artist)
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, song.songs[0].songThumbUrl)
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, 0L)

                    queue.add(builder.build())
                }

                if (queue.size > 0) queueReady.postValue(true)
            }
        })

        // Set as soon as the observer is registered, before any rows arrive; the list fills later
        // when LiveData delivers on the main thread.
        state = 3
    }

    override fun iterator(): Iterator<MediaMetadataCompat> {
        return queue.iterator()
    }
}
