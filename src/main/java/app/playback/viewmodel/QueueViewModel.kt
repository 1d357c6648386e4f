/*
 * Exposes the songs of the saved queue playlist as LiveData, plus the media session's now-playing
 * metadata. The playlist id is read from prefs once, at construction. switchMap then turns each
 * emission of the DAO's playlist rows into a flat song list.
 */
package app.playback.viewmodel

import android.app.Application
import android.support.v4.media.MediaMetadataCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.playlist.dao.SongDao
import app.media.session.MediaSessionConnection
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.model.PlaylistDetailSongs
import com.selnerio.app.musicdownloader.model.Song

class QueueViewModel(
    application: Application,
    playlistDao: SongDao,
    private val mediaSessionConnection: MediaSessionConnection
) : AndroidViewModel(application) {

    private val mutableQueue = MutableLiveData<List<Song>>()

    val queue: LiveData<List<Song>>

    val nowPlayingMetadata: LiveData<MediaMetadataCompat>
        get() = mediaSessionConnection.nowPlaying

    init {
        var queueId: Long = AppPrefs.getInstance().get("PREF_QUEUE_ID", Long::class.java)
        // An id of 0 or less falls back to playlist 1.
        if (queueId <= 0) {
            queueId = 1
        }
        queue = Transformations.switchMap(playlistDao.getPlaylistSongs(queueId)) {
            parseSongs(it)
        }
    }

    fun parseSongs(list: List<PlaylistDetailSongs>): LiveData<List<Song>> {
        val songs = arrayListOf<Song>()
        list.forEach {
            // Only the first song of each row is taken, and a row with an empty songs list throws
            // IndexOutOfBoundsException.
            songs.add(it.songs[0])
        }
        mutableQueue.value = songs
        // The same LiveData is returned every time, so switchMap keeps one source and observers
        // receive the value set just above.
        return mutableQueue
    }

    class Factory(
        private val application: Application,
        private val playlistDao: SongDao,
        private val mediaSessionConnection: MediaSessionConnection
    )
        : ViewModelProvider.AndroidViewModelFactory(application) {
        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = QueueViewModel(application, playlistDao, mediaSessionConnection) as T
    }
}
