package app.playback.viewmodel

import android.app.Application
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.data.LoadCallback
import app.data.SongsLoader
import app.media.session.MediaSessionConnection
import app.playlist.dao.SongDao
import com.selnerio.app.musicdownloader.model.ISong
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
    var currentMediaId: String = ""

    /**
     * The song waiting for the storage permission before its download starts.
     */
    val downloadedSong = MutableLiveData<ISong?>()

    fun getPlayingMediaId(): String? {
        throw NotImplementedError("issue 5")
    }

    fun addSongsToQueue(songs: List<Song>, songMid: String, songOnlineUrl: String) {
        throw NotImplementedError("issue 5")
    }

    fun removeSongFromQueue(song: ISong) {
        throw NotImplementedError("issue 5")
    }

    fun playOrPause(mediaId: String) {
        throw NotImplementedError("issue 5")
    }

    fun seekTo(position: Int) {
        throw NotImplementedError("issue 5")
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
                when (song) {
                    is ThirdSong -> song.streamUrl = data
                    is Song -> song.onlinePath = data
                }
                downloadedSong.postValue(song)
            }

            override fun onError(error: VolleyError) {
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
                File(path).delete()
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
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return MainActivityViewModel(application, mediaSessionConnection, songDao) as T
        }
    }
}
