package app.playback.viewmodel

import android.app.Application
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.data.LoadCallback
import app.data.SongsLoader
import app.media.session.MediaSessionConnection
import app.playlist.dao.SongDao
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.PlaylistDetail
import com.selnerio.app.musicdownloader.model.Song
import com.selnerio.app.musicdownloader.model.ThirdSong
import com.android.volley.VolleyError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Activity-wide actions on songs: playing them through the media session, downloading and
 * deleting them.
 */
class MainActivityViewModel(
    application: Application,
    private val mediaSessionConnection: MediaSessionConnection,
    private val songDao: SongDao
) : AndroidViewModel(application) {

    /**
     * The last search query, searched again when the error view is tapped.
     */
    var currentQuery: String = ""

    /**
     * The song waiting for the storage permission before its download starts.
     */
    val downloadedSong = MutableLiveData<ISong?>()

    /**
     * Empty while nothing plays, from the default metadata.
     */
    fun getPlayingMediaId(): String? =
        mediaSessionConnection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

    /**
     * Replaces the queue playlist's rows with [songs]; the service then plays the pending one. A
     * third server's song first gets its link for [songMid]; a sixth server's song brings
     * [songOnlineUrl].
     */
    fun addSongsToQueue(songs: List<Song>, songMid: String, songOnlineUrl: String) {
        // Read now, before the link request, so later changes to the pref don't change which song
        // gets the link.
        val pendingId = AppPrefs.getInstance().get("PREF_PENDING_MEDIA_ID", String::class.java)
        if (songMid.isEmpty()) {
            replaceQueue(songs, pendingId, songOnlineUrl)
            return
        }
        // A third-server song needs this round trip for its link before the queue is rewritten.
        SongsLoader().loadSongUrl(songMid, object : LoadCallback<String> {
            override fun onSuccess(data: String) {
                replaceQueue(songs, pendingId, data)
            }

            // Without its link the song can't be played, so the queue stays as it was.
            override fun onError(error: VolleyError) {}
        })
    }

    private fun replaceQueue(songs: List<Song>, pendingId: String, url: String) {
        // Only the pending song gets the link, and none does when url is empty. The ids are
        // compared as text because the pref holds a string.
        val linked = if (url.isEmpty()) null else songs.find { it.id.toString() == pendingId }?.apply { onlinePath = url }
        val queueId = queueId()
        // Taken once, on the calling thread: three songs at now = 1000 get 1000, 1001 and 1002.
        val now = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            // The old entries go first, so the queue holds exactly the new list.
            songDao.deleteDetailsByPlaylistId(queueId)
            songs.forEachIndexed { index, song ->
                songDao.insertSong(song)
                // A song stored before keeps its row on insert, so the new link is written over it.
                if (song === linked) songDao.updateSong(song)
                // One millisecond apart, so the playlist keeps the list's order.
                songDao.insertPlaylistDetail(PlaylistDetail(queueId, song.id, now + index))
            }
        }
    }

    /**
     * Only the queue entry goes; the song's row and any file stay.
     */
    fun removeSongFromQueue(song: ISong) {
        val queueId = queueId()
        viewModelScope.launch(Dispatchers.IO) {
            songDao.deletePlaylistDetail(queueId, song.getSongId())
        }
    }

    /**
     * As MediaQueue reads it: an id of 0 or below falls back to playlist 1.
     */
    private fun queueId(): Long =
        AppPrefs.getInstance().get("PREF_QUEUE_ID", Long::class.javaPrimitiveType!!).let { if (it <= 0) 1L else it }

    /**
     * Pauses or resumes the playing song, or plays [mediaId] when another song is playing.
     */
    fun playOrPause(mediaId: String) {
        // This throws if the session isn't connected yet.
        val transportControls = mediaSessionConnection.transportControls
        // A different id always starts that song, even if the current one is paused.
        if (mediaId != getPlayingMediaId()) {
            transportControls.playFromMediaId(mediaId, null)
        } else if (mediaSessionConnection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING) {
            transportControls.pause()
        } else {
            transportControls.play()
        }
    }

    fun seekTo(position: Int) {
        // Position in milliseconds, as the session's seekTo takes it.
        mediaSessionConnection.transportControls.seekTo(position.toLong())
    }

    /**
     * Posts the song to downloadedSong once its link is known. A third-server song's link comes
     * from the song-info answer for its songMid; a sixth-server song already downloads from its
     * online URL, as every other song from its own link.
     */
    fun downloadSong(song: ISong, songMid: String, songOnlineUrl: String) {
        if (songMid.isEmpty()) {
            downloadedSong.postValue(song)
            return
        }
        SongsLoader().loadSongUrl(songMid, object : LoadCallback<String> {
            override fun onSuccess(data: String) {
                // Other ISong types are posted without the new link.
                when (song) {
                    is ThirdSong -> song.streamUrl = data
                    is Song -> song.onlinePath = data
                }
                downloadedSong.postValue(song)
            }

            override fun onError(error: VolleyError) {
                // A failed link request posts nothing, so downloadedSong keeps its previous value.
                error.printStackTrace()
            }
        })
    }

    /**
     * Removes the song's row (its playlist entries go with it by the cascade) and, when it has a
     * file, the file and the media store's row for it; the lists showing it follow by themselves.
     */
    fun deleteSong(song: ISong) {
        val path = song.getSongOfflineUrl()
        viewModelScope.launch(Dispatchers.IO) {
            songDao.deleteSongById(song.getSongId())
            if (path.isNotEmpty()) {
                // Its result isn't checked; the media store row is removed either way.
                File(path).delete()
                // The media store row is matched by its DATA column, the file's absolute path.
                getApplication<Application>().contentResolver.delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + " = ?",
                    arrayOf(path)
                )
            }
        }
    }

    class ViewModelFactory(
        private val application: Application,
        private val mediaSessionConnection: MediaSessionConnection,
        private val songDao: SongDao
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * The cast holds only because this factory builds a MainActivityViewModel whatever
         * modelClass asks for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return MainActivityViewModel(application, mediaSessionConnection, songDao) as T
        }
    }
}
